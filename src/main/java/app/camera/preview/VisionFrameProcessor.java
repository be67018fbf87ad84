/*
 * Runs detection on camera frames one at a time, keeping only the newest frame that arrives while
 * a detection is in flight. submitFrame stores the frame as pending and, when idle, calls
 * processPending, which moves it into the processing fields and hands it to processFrame.
 * processFrame builds a bitmap and an NV21 InputImage from the buffer and metadata, runs the
 * subclass's task, and routes its result to onSuccess or onError. Completion calls processPending
 * again, so the next pending frame starts.
 */
package app.camera.preview;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

import frame.FrameMetadata;
import vision.FrameProcessor;

public abstract class VisionFrameProcessor<T> implements FrameProcessor {
    public final ActivityManager activityManager;
    /**
     * Result and completion callbacks run on the main thread through this wrapper, so callbacks
     * that have not started by stop are dropped.
     */
    public final ShutdownAwareExecutor executor;
    public boolean stopped;
    public ByteBuffer pendingBuffer;
    public FrameMetadata pendingMetadata;
    public ByteBuffer processingBuffer;
    public FrameMetadata processingMetadata;

    public VisionFrameProcessor(Context context) {
        this.activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        executor = new ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD);
    }

    /**
     * Called when detection succeeds. It accepts the detection results and a Bitmap
     * representation of the frame.
     */
    public abstract void onSuccess(T results, Bitmap bitmap);

    /**
     * Called when the frame processor encounters an error.
     */
    public abstract void onError(Exception e);

    @Override
    public synchronized void submitFrame(ByteBuffer data, FrameMetadata frameMetadata) {
        // A newer frame overwrites one still pending, so at most one frame waits; work starts here
        // only when both processing fields are null, meaning nothing is in flight.
        pendingBuffer = data;
        pendingMetadata = frameMetadata;
        if (processingBuffer == null && processingMetadata == null) {
            processPending();
        }
    }

    public abstract Task<T> createTask(InputImage img);

    public final void processFrame(ByteBuffer buf, final FrameMetadata meta) {

        long startTime = SystemClock.elapsedRealtime();
        Bitmap bitmap = BitmapUtils.toBitmap(buf, meta);
        // The next frame is taken once detection ends, successful or not. That listener is
        // registered after the result listeners, so onSuccess or onError runs first.
        analyze(InputImage.fromByteBuffer(buf,
                meta.width(),
                meta.height(),
                meta.rotationDegrees(),
                ImageFormat.NV21), bitmap, false, startTime)
                .addOnCompleteListener(executor,
                        this::onProcessingDone);
    }

    public final synchronized void processPending() {
        // Runs after each detection completes: with no pending frame both processing fields become
        // null, which lets the next submitFrame start work directly.
        processingBuffer = pendingBuffer;
        processingMetadata = pendingMetadata;
        pendingBuffer = null;
        pendingMetadata = null;
        if (processingBuffer != null && processingMetadata != null && !stopped) {
            processFrame(processingBuffer, processingMetadata);
        }
    }

    private void onProcessingDone(Object ignored) {
        processPending();
    }

    private void onResult(Bitmap bitmap, T data) {
        onSuccess(data, bitmap);
    }

    private void onFailure(Exception e) {
        onError(e);
    }


    public final Task<T> analyze(InputImage frame, Bitmap bitmap, boolean legacy, long startTime) {
        return attachListeners(createTask(frame),bitmap);
    }

    public final Task<T> attachListeners(Task<T> detector, Bitmap bitmap) {
        long startTime = SystemClock.elapsedRealtime();
        return detector.addOnSuccessListener(executor, data -> onResult(bitmap, data))
                .addOnFailureListener(executor, this::onFailure);
    }

    @Override
    public void stop() {
        // The executor is shut first so callbacks not yet run are dropped, and the stopped flag
        // keeps processPending from starting another frame.
        executor.shutdown();
        stopped = true;
    }
}
