/*
 * A process-wide singleton holding one listener. Setting a listener replaces the previous one, and
 * getListener returns null until one is set.
 */
package result;

/**
 * Holds the listener that the scan fragments report their result to.
 */
public class ScanResultManager {
    private static final ScanResultManager INSTANCE = new ScanResultManager();
    private ScanResultListener listener;

    public static ScanResultManager getInstance() {
        return INSTANCE;
    }

    public ScanResultListener getListener() {
        return listener;
    }

    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }
}
