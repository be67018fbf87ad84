package share;

/** Stand-in for the share SDK (stubs/): the platform of a name. */
public class Platforms {
    public static SharePlatform getPlatform(String name) {
        return new SharePlatform(name);
    }
}
