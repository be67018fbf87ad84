/*
 * Implementations receive each NV21 buffer with its FrameMetadata, and stop ends processing.
 */
package vision;

import java.nio.ByteBuffer;

import frame.FrameMetadata;

/** Takes the camera's preview frames (NV21) for detection. */
public interface FrameProcessor {

    void submitFrame(ByteBuffer data, FrameMetadata frameMetadata);

    void stop();
}
