/*
 * An immutable value passed with each NV21 buffer to FrameProcessor.submitFrame. Nothing is
 * checked, so rotationDegrees is whatever the caller gave.
 */
package frame;

/** A preview frame's size and how far it is turned from upright. */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotationDegrees;

    public FrameMetadata(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int rotationDegrees() {
        return rotationDegrees;
    }
}
