package weibo;

/** Stand-in for the share SDK (stubs/): the name of this platform. */
public class WeiboPlatformId {
    public static final String NAME = "SinaWeibo";
}
