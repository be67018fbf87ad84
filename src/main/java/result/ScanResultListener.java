/*
 * The single callback that receives a scanned code's text, registered through ScanResultManager.
 */
package result;

/**
 * The text of a scanned code.
 */
public interface ScanResultListener {
    void onResult(String result);
}
