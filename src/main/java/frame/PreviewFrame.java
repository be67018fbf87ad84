/*
 * An immutable holder that keeps the caller's byte array as is, with no copy. The camera, this
 * object and every reader share one buffer, and any change to it shows through.
 */
package frame;

/** One preview frame's luminance data and its size, as the camera delivered it. */
public class PreviewFrame {
    private final byte[] sourceData;
    private final int sourceWidth;
    private final int sourceHeight;

    public PreviewFrame(byte[] sourceData, int sourceWidth, int sourceHeight) {
        this.sourceData = sourceData;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    public byte[] getSourceData() {
        return sourceData;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }
}
