/*
 * Scans QR, CODE_39 and CODE_128 codes from the back camera through Camera2 and shows matches in a
 * CodeHintView. Once the TextureView is ready, openCamera sizes the preview, creates the
 * ImageReader and opens the camera on a background thread; the session then runs a repeating
 * preview request. Each completed preview frame whose focus state qualifies triggers lockFocus, a
 * one-shot capture that also targets the ImageReader. Those frames are copied as luminance,
 * rotated a quarter turn, cropped and decoded. The first hit sets hasResult, so later frames are
 * dropped. onPause closes the camera; onResume reopens it.
 */
package com.brivatia.scanqr.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.brivatia.common.utils.BuildConfig;
import app.util.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;
import com.brivatia.scanqr.widget.CodeHintView;

import dispose.DisposeHelper;

import io.reactivex.disposables.Disposable;

import frame.PreviewFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import androidx.core.content.ContextCompat;

import io.reactivex.Emitter;
import io.reactivex.Observable;

public class Camera2Activity extends AppCompatActivity {

    public TextureView textureView;
    public CodeHintView codeHintView;
    public QRCodeMultiReader qrReader = new QRCodeMultiReader();
    /**
     * Built lazily by getBarcodeReader and reused for every decode pass.
     */
    public GenericMultipleBarcodeReader barcodeReader;
    public CameraDevice cameraDevice;
    /**
     * Set when the session is configured and again on each completed capture. lockFocus and
     * unlockFocus do nothing while it is null.
     */
    public CameraCaptureSession captureSession;
    /**
     * One builder is shared by the repeating preview request and the focus captures. Its targets
     * and trigger at build time decide what each request does, and unlockFocus edits it after
     * every capture.
     */
    public CaptureRequest.Builder requestBuilder;
    public Handler backgroundHandler;
    public ImageReader imageReader;
    /**
     * Subscription of the debounced decode pipeline built in onCreate. handleResults disposes it
     * once results arrive.
     */
    public Disposable scanDisposable;
    /**
     * Set on the background thread after results are posted. From then on imageListener closes and
     * drops every frame.
     */
    public boolean hasResult;
    /**
     * The emitter of the onCreate pipeline, stored by onScanSourceCreated.
     */
    public Emitter<PreviewFrame> scanSource;
    /**
     * Starts as the view size in sensor orientation and is then replaced by the chosen camera
     * output size. It sizes the preview buffer and the ImageReader and is passed with the results
     * to the hint view.
     */
    public Size previewSize;

    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The surface exists only from this point, and createCameraSession needs it. This is
            // the path onResume takes when the view was not yet available.
            Camera2Activity.this.openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
    public CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device exists only from this callback, so the session that needs it is created
            // here, on the background handler's thread.
            cameraDevice = camera;
            createCameraSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };

    public CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            // These modes are set only after createCameraSession added the preview surface. The
            // repeating request built next therefore targets the preview surface alone and does
            // not feed the ImageReader.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            try {
                // The handler is null, so captureCallback runs on the calling thread's looper,
                // which here is the background thread. It is called for every preview frame.
                session.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    };

    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            captureSession = session;
            Integer afMode = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // && binds tighter than ||. Focus is locked when autofocus reports passive focus, or
            // when it is inactive and auto-exposure has converged. A missing AF state skips the
            // frame. This runs per preview frame, so every qualifying frame can start a capture.
            if (afMode != null && (afMode == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    || afMode == CameraMetadata.CONTROL_AF_STATE_INACTIVE
                    && aeState != null && aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED)) {
                lockFocus();
            }
        }
    };

    public ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage skips older queued frames. The reader holds at most two images,
            // so each acquired image is closed on both paths below to free its slot.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (hasResult) {
                image.close();
                return;
            }
            Log.e("Camera2", "current thread name = " + Thread.currentThread().getName());
            // Plane 0 of YUV_420_888 is the luminance plane, which is all the decoder uses.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            Log.e("Camera2", "image width = " + imgWidth + " and height = " + imgHeight);
            Log.e("Camera2", "tv preview width = " + textureView.getMeasuredWidth() + " and height = " + textureView.getMeasuredHeight());
            // Rows may be padded (row stride above the width): only each row's pixels are copied.
            int rowStride = image.getPlanes()[0].getRowStride();
            // Example: width 640 with row stride 704 copies 640 bytes from offsets 0, 704, 1408
            // and so on, giving a packed array 640 wide.
            byte[] data = new byte[imgWidth * imgHeight];
            for (int row = 0; row < imgHeight; row++) {
                buffer.position(row * rowStride);
                buffer.get(data, row * imgWidth, imgWidth);
            }
            // The image is closed before the slow decode so the reader slot is free for the next
            // frame.
            image.close();
            decodePreviewFrame(data, imgWidth, imgHeight);
        }
    };

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        StatusBarUtil.setColorNoTranslucent(this, Color.TRANSPARENT);
        if (BuildConfig.hasM())
            StatusBarUtil.setDarkMode(this);
        textureView = findViewById(R.id.tv_camera);
        codeHintView = findViewById(R.id.code_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Camera callbacks, the ImageReader listener and therefore decodePreviewFrame all run on
        // this thread, not on the main thread.
        HandlerThread handlerThread = new HandlerThread("camera");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        // A frame pushed into scanSource reaches decodeFrame only after 1000 ms pass with no newer
        // frame, so a burst collapses to its last frame. An error thrown by decoding ends the
        // stream in onDecodeError.
        scanDisposable = Observable
                .<PreviewFrame>create(emitter -> onScanSourceCreated(emitter))
                .debounce(1000, TimeUnit.MILLISECONDS)
                .map(frame -> decodeFrame(frame))
                .subscribe(results -> handleResults(results), error -> onDecodeError(error));
    }

    //扫码识别
    private Result[] decodeFrame(PreviewFrame frame) throws Exception {
        // Rotates the luminance bytes a quarter turn clockwise, so the output is H wide and W
        // tall. Source (row, col) lands at row col, column H-1-row. Example: with W=4 and H=2,
        // pixel (0,0) goes to index 1 and pixel (1,0) to index 0, so the top source row becomes
        // the right column.
        byte[] wrapData = new byte[frame.getSourceData().length];
        for (int row = 0; row < frame.getSourceHeight(); row++) {
            for (int col = 0; col < frame.getSourceWidth(); col++) {
                wrapData[col * frame.getSourceHeight() + frame.getSourceHeight() - 1 - row] = frame.getSourceData()[row * frame.getSourceWidth() + col];
            }
        }
        // The whole rotated frame is used, with width and height swapped and no crop or mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(wrapData, frame.getSourceHeight(),
                frame.getSourceWidth(), 0, 0,
                frame.getSourceHeight(), frame.getSourceWidth(), false);
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Log.e("Camera2", "bitmap width = " + binaryBitmap.getWidth() + " and bitmap height = " + binaryBitmap.getHeight());
            Map<String, Result> tempMap = new HashMap<>();
            // Three passes over the same bitmap are merged by text. A code found more than once is
            // kept once, with the first Result seen for it. The output order follows the HashMap
            // and is unspecified.
            for (int i = 0; i < 3; i++) {
                Result ss[] = getBarcodeReader().decodeMultiple(binaryBitmap);
                if (ss != null && ss.length > 0) {
                    for (Result temp : ss) {
                        if (!tempMap.containsKey(temp.getText())) {
                            tempMap.put(temp.getText(), temp);
                        }
                    }
                }
            }
            LogUtils.logErrorTagged("Camera2", "3 times scan result size = " + tempMap.size());
            if (tempMap.size() > 0) {
                Result ss[] = new Result[tempMap.size()];
                int lastIndex = 0;
                for (Map.Entry<String, Result> entry : tempMap.entrySet()) {
                    ss[lastIndex] = entry.getValue();
                    lastIndex++;
                }
                return ss;
            }
            return new Result[]{};
        } catch (NotFoundException e) {
            e.printStackTrace();
            return new Result[]{};
        }
    }

    //通知界面校验 结果
    private void handleResults(Result[] rs) throws Exception {
        // A non-empty result ends scanning: the subscription is disposed and the repeating preview
        // is stopped before the codes are shown.
        if (rs != null && rs.length > 0) {
            DisposeHelper.dispose(scanDisposable);
            if (captureSession != null)
                captureSession.stopRepeating();
            codeHintView.showResults(rs, previewSize);
        } else {
            resumeScanning();
        }
    }

    public final void resumeScanning() {
    }

    private void onScanSourceCreated(Emitter<PreviewFrame> source) throws Exception {
        // Keeps the emitter so that frames can be pushed into the pipeline built in onCreate.
        this.scanSource = source;
    }

    public static void onDecodeError(Throwable throwable) throws Exception {
        LogUtils.logErrorTagged("Camera2", "parse bitmap failure for " + throwable.getMessage());
    }

    public final void openCamera() {
        // Without camera permission, it only requests it with request code 10001. Below API 23
        // nothing happens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10001);
            }
        } else {
            CameraManager manager = getCameraManager();
            String cameraId = getBackCameraId();
            // With no back camera the id is null and nothing is opened.
            if (!TextUtils.isEmpty(cameraId)) {
                // configurePreviewSize must run first. It sets previewSize and creates
                // imageReader, and createCameraSession uses both once onOpened fires.
                configurePreviewSize();
                try {
                    manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void configurePreviewSize() {
        int tvWidth = textureView.getMeasuredWidth();
        int tvHeight = textureView.getMeasuredHeight();
        int targetWidth;
        int targetHeight;
        try {
            CameraManager manager = getCameraManager();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(getBackCameraId());
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] options = configurationMap.getOutputSizes(SurfaceTexture.class);
            // The view size follows the display, while output sizes follow the sensor. When one is
            // portrait and the other landscape, width and height are swapped. Example: ROTATION_0
            // with sensor orientation 90 and a 1080x1920 view gives a 1920x1080 target.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean isNeedSwap = false;
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        isNeedSwap = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        isNeedSwap = true;
                    }
                    break;
            }
            if (isNeedSwap) {
                targetWidth = tvHeight;
                targetHeight = tvWidth;
            } else {
                targetWidth = tvWidth;
                targetHeight = tvHeight;
            }
            Log.e("Camera2", "target width = " + targetWidth + " and height = " + targetHeight);
            // Stays as the target size if no candidate passes the area test below.
            previewSize = new Size(targetWidth, targetHeight);
            float screenRatio = targetWidth * 1.0f / targetHeight;
            // minDis starts at the target ratio, and each accepted option lowers it. tempSize
            // therefore holds a chain of ever closer matches, ties included. Example: with a
            // target of 1.778, a 4:3 option (distance 0.444) is added, then 16:9 (distance 0), and
            // a later 1:1 (distance 0.778) is skipped.
            float minDis = screenRatio;
            List<Size> tempSize = new ArrayList<>();
            for (Size option : options) {
                float sizeRation = option.getWidth() * 1.0f / option.getHeight();
                Log.e("---", "option width = " + option.getWidth() + " and option height = " + option.getHeight() + " and sizeRation = " + sizeRation);
                float dis = Math.abs(screenRatio - sizeRation);
                if (dis <= minDis) {
                    tempSize.add(option);
                    minDis = dis;
                }
            }
            if (tempSize.size() > 0) {
                LogUtils.logErrorTagged("Camera2", "tempSize = " + tempSize.size());
                // The threshold starts at the view area, so only candidates smaller than twice the
                // view area qualify. Because a constant is subtracted, the smallest area among all
                // of tempSize wins, even one below the view size.
                long tvSize = tvWidth * tvHeight;
                long minSize = tvSize;
                for (Size tempValue : tempSize) {
                    long areaOverView = tempValue.getHeight() * tempValue.getWidth() - tvSize;
                    if (areaOverView < minSize) {
                        previewSize = tempValue;
                        minSize = areaOverView;
                    }
                }
            }
            Log.e("Camera2", "last dis = " + minDis + " and width = " + previewSize.getWidth() + " and height = " + previewSize.getHeight());
            // The reader uses YUV_420_888 at the preview size and holds at most two images. Its
            // frames reach imageListener on the background thread.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void decodePreviewFrame(byte[] data, int width, int height) {
        // Uses the same quarter-turn clockwise rotation as decodeFrame, so the rotated frame is
        // height wide and width tall.
        byte[] wrapData = new byte[data.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                wrapData[col * height + height - 1 - row] = data[row * width + col];
            }
        }
        // Receives the unrotated frame size. The view is updated on the main thread, as are the
        // results below.
        runOnUiThread(() -> codeHintView.setPreviewSize(width, height));
        // Only a central window is decoded: left at 1/8 and width 3/4 of the rotated width, top at
        // 1/4 and height 1/2 of the rotated height. Example: a 640x480 frame rotates to 480x640,
        // giving a 360x320 window at (60, 160).
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(wrapData, height,
                width, (int) (height * 0.125f), (int) (width * 0.25f),
                (int) (height * 0.75), (int) (width * 0.5), false);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Log.e("Camera2", "bitmap width = " + binaryBitmap.getWidth() + " and bitmap height = " + binaryBitmap.getHeight());
        try {
            Map<String, Result> tempMap = new HashMap<>();
            // Three passes are merged by text, keeping the first Result for each code.
            for (int i = 0; i < 3; i++) {
                Result ss[] = getBarcodeReader().decodeMultiple(binaryBitmap);
                if (ss != null && ss.length > 0) {
                    for (Result temp : ss) {
                        if (!tempMap.containsKey(temp.getText())) {
                            tempMap.put(temp.getText(), temp);
                        }
                    }
                }
            }
            if (tempMap.size() > 0) {
                Result ss[] = new Result[tempMap.size()];
                int lastIndex = 0;
                for (Map.Entry<String, Result> entry : tempMap.entrySet()) {
                    ss[lastIndex] = entry.getValue();
                    lastIndex++;
                }
                Log.e("Camera2", "result length = " + ss.length);
                // The results are drawn on the main thread. hasResult is set right after posting,
                // so imageListener drops later frames.
                runOnUiThread(() -> codeHintView.showResults(ss, previewSize));
                hasResult = true;
            }
        } catch (NotFoundException e) {
            e.printStackTrace();
            resumeScanning();
        }
    }

    /**
     * Requires cameraDevice, the TextureView's SurfaceTexture, previewSize and imageReader. Both
     * surfaces are declared now because a capture can only target surfaces configured with the
     * session. The request itself targets only the preview surface; lockFocus adds the reader
     * later.
     */
    public final void createCameraSession() {
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // Sizes the preview buffer to the chosen output size so the camera can stream to it at
            // that size.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), sessionCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one capture with the autofocus trigger started and the ImageReader added as a target,
     * so this capture delivers a frame to imageListener. Its completion calls unlockFocus. The
     * edits change the shared builder, not the running repeating request.
     */
    public final void lockFocus() {
        if (captureSession == null) return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            requestBuilder.addTarget(imageReader.getSurface());
            captureSession.capture(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    unlockFocus();
                }
            }, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only resets the builder, setting the trigger to cancel and removing the reader target.
     * Nothing is submitted, so the reset applies to the next request built from it.
     */
    public final void unlockFocus() {
        if (captureSession == null || imageReader == null) return;
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        requestBuilder.removeTarget(imageReader.getSurface());
    }

    /**
     * Each resource is closed only if present and is then nulled, so repeated calls do nothing
     * more. A null captureSession makes lockFocus and unlockFocus return early.
     */
    public final void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Created on first use, with hints that limit decoding to QR_CODE, CODE_39 and CODE_128.
     * GenericMultipleBarcodeReader wraps the MultiFormatReader so one bitmap can yield several
     * codes.
     */
    public final GenericMultipleBarcodeReader getBarcodeReader() {
        if (barcodeReader == null) {
            MultiFormatReader reader = new MultiFormatReader();
            Map<DecodeHintType, Object> decodingConfig = new Hashtable<>();
            Vector<BarcodeFormat> formatList = new Vector<>();
            formatList.add(BarcodeFormat.QR_CODE);
            formatList.add(BarcodeFormat.CODE_39);
            formatList.add(BarcodeFormat.CODE_128);
            decodingConfig.put(DecodeHintType.POSSIBLE_FORMATS, formatList);
            reader.setHints(decodingConfig);
            barcodeReader = new GenericMultipleBarcodeReader(reader);
        }
        return barcodeReader;
    }

    public final CameraManager getCameraManager() {
        return (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Returns the first back-facing camera in the system list, or null when there is none or the
     * list can't be read.
     */
    public final String getBackCameraId() {
        CameraManager manager = getCameraManager();
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground and reopened in
        // onResume.
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface already exists, the camera reopens directly. Otherwise surfaceListener
        // opens it once the surface becomes available.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
    }
}
