package qq;

/** Stand-in for the share SDK (stubs/): the name of this platform. */
public class QqPlatformId {
    public static final String NAME = "QQ";
}
