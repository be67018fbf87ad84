/*
 * Shows the back camera in a PreviewView and feeds its frames to a BarcodeAnalyzer, which passes
 * found barcodes and the frame bitmap to a BarcodeScanCallback. The constructor builds the
 * analyzer and touch handling at once. startCamera binds preview and analysis asynchronously and
 * stores the resulting Camera. Pinch and double-tap gestures drive zoom through that Camera, so
 * zoom does nothing until a bind succeeds, and release unbinds and shuts the analysis thread.
 */
package app.camera.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scan.BarcodeScanCallback;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ZoomState;
import androidx.core.content.ContextCompat;

public class PreviewCameraController {

    public Context context;
    public PreviewView previewView;
    public BarcodeAnalyzer analyzer;
    /**
     * Null until startCamera binds successfully; every zoom method checks it and does nothing
     * while it is null.
     */
    public Camera camera;
    public LifecycleOwner lifecycleOwner;
    public BarcodeScanCallback resultListener;
    public ListenableFuture<ProcessCameraProvider> cameraFuture;
    /** One analysis thread for every start, ended by release. */
    private ExecutorService analysisExecutor;

    /**
     * Tracks which way the next double tap goes; a pinch sets it to true, so the double tap after
     * a pinch returns to 1x.
     */
    public boolean zoomedIn;

    /**
     * Runs setup after the fields are assigned, so previewView must be non-null and the context
     * must be a LifecycleOwner, or the cast in setup throws ClassCastException.
     */
    public PreviewCameraController(Context context, PreviewView previewView, BarcodeScanCallback resultListener) {
        this.context = context;
        this.previewView = previewView;
        this.resultListener = resultListener;
        setup();
    }

    /**
     * Forwards analyzer output to resultListener, with results first and then the bitmap; a null
     * listener drops the results.
     */
    public BarcodeAnalyzer.AnalysisListener analysisListener = new BarcodeAnalyzer.AnalysisListener() {
        @Override
        public void onBarcodes(Bitmap bitmap,
                                              List<Barcode> results) {
            if (resultListener != null) {
                resultListener.onBarcodesDetected(results, bitmap);
            }
        }
    };

    /**
     * The factor is relative to the previous scale event, so it multiplies the current ratio: at
     * 2.0x a factor of 1.1 asks for 2.2x, which setZoomRatio then clamps.
     */
    public ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = detector.getScaleFactor();
                    scaleZoom(scale);
                    return true;
                }
            };

    public GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    toggleZoom();
                    return true;
                }
            };

    public final void setup() {
        lifecycleOwner = (LifecycleOwner) context;

        setupAnalyzer();
        setupGestures();
    }

    public final void setupAnalyzer() {
        analyzer = new BarcodeAnalyzer();
        analyzer.setActive(true);
        analyzer.attachTo(previewView);
        analyzer.setListener(analysisListener);
    }

    public final void setupGestures() {
        final ScaleGestureDetector scaleDetector =
                new ScaleGestureDetector(context, scaleListener);
        final GestureDetector gestureDetector =
                new GestureDetector(context, gestureListener);

        // Both detectors see every event so a double tap and a pinch come from the same stream;
        // only the scale detector's result decides whether the event is consumed.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return scaleDetector.onTouchEvent(event);
            }
        });
    }

    public final void scaleZoom(float factor) {
        if (camera != null) {
            zoomedIn = true;
            ZoomState state = camera.getCameraInfo()
                    .getZoomState().getValue();
            float ratio = state.getZoomRatio();
            ratio *= factor;
            setZoomRatio(ratio);
        }
    }
    public final void toggleZoom() {
        if (camera != null) {
            ZoomState state = camera.getCameraInfo()
                    .getZoomState().getValue();
            float maxZoom = state.getMaxZoomRatio();
            // a quarter of the maximum zoom when zooming in, back to 1x when zooming out
            float ratio = !zoomedIn ? maxZoom / 4.0f : 1.0f;
            camera.getCameraControl().setZoomRatio(ratio);
            zoomedIn = !zoomedIn;
        }
    }
    /**
     * Keeps the ratio within 1.0 and the maximum zoom; a request of 0.8 becomes 1.0.
     */
    public final void setZoomRatio(float ratio) {
        if (camera != null) {
            ZoomState state = camera.getCameraInfo()
                    .getZoomState().getValue();
            float minZoom = 1.0f;
            // A request of 10.0 with a maximum of 8.0 becomes 8.0; the lower bound is fixed at
            // 1.0, not read from the ZoomState minimum.
            float ratioClamped = Math.max(Math.min(ratio, state.getMaxZoomRatio()), minZoom);
            camera.getCameraControl().setZoomRatio(ratioClamped);
        }
    }
    /**
     * The shorter screen side, capped at 1080, fixes one side, and the other follows 4:3 when
     * short/long exceeds 0.7, else 16:9. A 1080x2400 portrait screen (0.45) gives 1080x1920;
     * 1200x1600 (0.75) gives 1080x1440.
     */
    public final Size getTargetSize() {
        Size targetSize;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSize = 1080;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        //portrait
        if (width < height) {
            int targetWidth = Math.min(width, maxSize);
            float ratio = (float) width / (float) height;
            if (ratio > 0.7f) {
                // The int cast truncates: a width of 700 gives 700 / 3 * 4 = 933.33, so 933.
                int targetHeight = (int) ((targetWidth / 3.0f) * 4.0f);
                targetSize = new Size(targetWidth, targetHeight);
            } else {
                int targetHeight = (int) ((targetWidth / 9.0f) * 16.0f);
                targetSize = new Size(targetWidth, targetHeight);
            }
        } else {
            //landscape
            int targetHeight = Math.min(height, maxSize);
            // Mirrors the portrait branch with the short side as height: a 2400x1080 screen gives
            // 1920x1080.
            float ratio = (float) height / (float) width;
            if (ratio > 0.7f) {
                int targetWidth = (int) ((targetHeight / 3.0f) * 4.0f);
                targetSize = new Size(targetWidth, targetHeight);
            } else {
                int targetWidth = (int) ((targetHeight / 9.0f) * 16.0f);
                targetSize = new Size(targetWidth, targetHeight);
            }
        }
        return targetSize;
    }

    /**
     * Returns before binding happens; the work runs on the main thread once the process-wide
     * camera provider is ready.
     */
    public void startCamera() {
        cameraFuture = ProcessCameraProvider.getInstance(context);
        cameraFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraFuture.get();
                    CameraSelector cameraSelector =
                            new CameraSelector.Builder()
                                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                                    .build();
                    Preview preview =
                            new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is
                    // still busy, so analysis does not queue behind the camera; the target size is
                    // a request CameraX may adjust.
                    ImageAnalysis imageAnalysis =
                            new ImageAnalysis.Builder()

                                    .setTargetResolution(getTargetSize())

                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build();
                    if (analysisExecutor == null) {
                        analysisExecutor = Executors.newSingleThreadExecutor();
                    }
                    imageAnalysis.setAnalyzer(analysisExecutor, analyzer);
                    // unbind the use cases of an earlier start before binding again
                    if(camera != null)
                        cameraFuture.get().unbindAll();
                    // Binding returns the Camera the zoom methods use; if any step throws, the
                    // exception is only printed and camera keeps its earlier value.
                    camera = cameraProvider.bindToLifecycle(lifecycleOwner,
                            cameraSelector, imageAnalysis, preview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * get blocks until the provider is ready; nothing happens if startCamera was never called.
     */
    public void stopCamera() {
        try {
            if (cameraFuture != null) {
                cameraFuture.get().unbindAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view and owner are cleared before unbinding; shutdown lets a frame already on the
     * analysis thread finish but accepts no new ones.
     */
    public void release() {
        try {
            previewView = null;
            lifecycleOwner = null;
            stopCamera();
            if (analysisExecutor != null) {
                analysisExecutor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
