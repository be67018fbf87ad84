package moments;

/** Stand-in for the share SDK (stubs/): the name of this platform. */
public class MomentsPlatformId {
    public static final String NAME = "WechatMoments";
}
