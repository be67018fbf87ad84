/*
 * Drives the app's QR and barcode scanners under Robolectric, where neither a camera nor a
 * detector runs. Each test hands a scanner what its camera or analyzer would have produced: ML Kit
 * Barcode objects built by barcode(), NV21 preview frames from frameShowing(), bitmaps from
 * picture(), or a bare luminance plane. The test then checks where the result went: an event sent
 * to the main web page, a login confirmation screen, a dialog, an external intent or a list of
 * results on screen. Every test shares one AppHost and a StubServer started before it, and the
 * camera permission is granted up front.
 */
package com.brivatia.pgymanager;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.NewScanQRCodeActivity;
import com.brivatia.pgymanager.activity.ScanLoginActivity;
import com.brivatia.pgymanager.activity.ScanQRCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brivatia.scanqr.ui.HWCustomScanViewFragment;
import com.brivatia.scanqr.ui.HWMultiScanFragment;
import com.brivatia.scanqr.ui.HWScanActivity;
import com.brivatia.scanqr.ui.ScanActivity;
import com.brivatia.scanqr.ui.MLScanCameraXFragment;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.util.TokenManager;
import stubserver.StubServer;

import static com.brivatia.pgymanager.WebPageTest.events;
import static com.brivatia.pgymanager.WebPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning from the main page. The camera and ML Kit's detector can't run here: the codes they
 * would find are handed in where the analyzer delivers them (the fragment's BarcodeScanCallback),
 * as ML Kit's own Barcode objects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class ScanTest {
    // One host per test; it starts screens, runs the main looper (settle, await, run) and records
    // the screens opened and the intents sent outside the app.
    private final AppHost host = new AppHost();
    // Started fresh before each test; the login tests ask it for scan-login codes and read back
    // which account confirmed each one.
    private StubServer server;
    // Set by openScanner so that tests can read the events the main page received after a scan.
    private MainWebViewActivity main;

    // Granting the camera permission here means no scanner stops to ask for it.
    @Before
    public void startServer() {
        server = StubServer.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    }

    // Reaches the scanner the way a user does: the main page's bridge call scanQrcode opens it,
    // and settle returns the screen then on top.
    private NewScanQRCodeActivity openScanner() {
        main = host.openMainPage();
        page(main.mainWebView).scanQrcode("");
        return (NewScanQRCodeActivity) host.settle();
    }

    // Builds a real ML Kit Barcode from an anonymous BarcodeSource. Only the format (QR), the
    // value type (text), the value and the bounding box are filled in; corners are an empty array
    // and every structured field is null. The raw bytes use the platform's default charset.
    static Barcode barcode(String value, Rect box) {
        return new Barcode(new BarcodeSource() {
            public int getFormat() { return Barcode.FORMAT_QR_CODE; }
            public int getValueType() { return Barcode.TYPE_TEXT; }
            public Rect getBoundingBox() { return box; }
            public Barcode.CalendarEvent getCalendarEvent() { return null; }
            public Barcode.ContactInfo getContactInfo() { return null; }
            public Barcode.DriverLicense getDriverLicense() { return null; }
            public Barcode.Email getEmail() { return null; }
            public Barcode.GeoPoint getGeoPoint() { return null; }
            public Barcode.Phone getPhone() { return null; }
            public Barcode.Sms getSms() { return null; }
            public Barcode.UrlBookmark getUrl() { return null; }
            public Barcode.WiFi getWifi() { return null; }
            public String getDisplayValue() { return value; }
            public String getRawValue() { return value; }
            public byte[] getRawBytes() { return value.getBytes(); }
            public Point[] getCornerPoints() { return new Point[0]; }
        });
    }

    /** The analyzer's part: the same codes in view for the frames the fragment collects. */
    private void inView(NewScanQRCodeActivity scanner, String... values) {
        // Code i gets a 200x200 box shifted 300 px right per index: i=0 is (100,100)-(300,300) and
        // i=1 is (400,100)-(600,300), so the boxes never overlap.
        List<Barcode> codes = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            codes.add(barcode(values[i], new Rect(100 + 300 * i, 100, 300 + 300 * i, 300)));
        }
        // One blank 720x1280 bitmap serves as the frame for every call; only the codes matter to
        // the fragment.
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        MLScanCameraXFragment camera = (MLScanCameraXFragment) scanner.scanFragment;
        // The same codes are delivered six times, as for six consecutive frames, so that the
        // fragment's collection over frames has enough to act on.
        for (int frameNo = 0; frameNo < 6; frameNo++) {
            camera.onBarcodesDetected(codes, frame);
        }
        // Lets the main looper run whatever the detection posted: dialogs, screens or page events.
        host.settle();
    }

    // A device code is URL-encoded before it reaches the page: "sn:A1B2C3D4" arrives as
    // "sn%3AA1B2C3D4", with the colon as %3A. The scanner closes after delivering it.
    @Test
    public void aDeviceCodeGoesToThePageAsBindRouter() {
        NewScanQRCodeActivity scanner = openScanner();
        inView(scanner, "sn:A1B2C3D4");
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"bindRouter\", [\"sn%3AA1B2C3D4\"])"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aLoginCodeIsConfirmedForTheOtherDevice() {
        // A login code that the stub server will accept; it ends in the key the server files the
        // confirmation under.
        String loginUrl = server.newScanLogin();
        NewScanQRCodeActivity scanner = openScanner();
        inView(scanner, loginUrl);
        ScanLoginActivity confirm = (ScanLoginActivity) host.await(() -> host.top() instanceof ScanLoginActivity, 5);
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The key is everything after the last slash of the login URL; the server maps it to the
        // account that confirmed.
        String key = loginUrl.substring(loginUrl.lastIndexOf('/') + 1);
        // The confirm request runs off the main thread, so the test waits up to five seconds for
        // the server to record "demo" before checking the screen and the toast.
        host.await(() -> "demo".equals(server.scanLogins.get(key)), 5);
        host.await(() -> confirm.isFinishing(), 5);
        assertEquals(confirm.getString(R.string.scan_login_suc), ShadowToast.getTextOfLatestToast());
    }

    // First a code the server doesn't know, which gets an error dialog whose positive button says
    // scan_continue. Pressing it resumes scanning in the same scanner, so a second, valid code
    // reaches the confirmation screen, and cancel finishes that screen at once.
    @Test
    public void aLoginCodeThatRanOutOffersARescanAndCancelClosesTheConfirmation() {
        NewScanQRCodeActivity scanner = openScanner();
        inView(scanner, "https://login.vendor.example/qr/unknown");
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.scan_continue), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Scanning again: a code that is still valid, then the user cancels.
        inView(scanner, server.newScanLogin());
        ScanLoginActivity confirm = (ScanLoginActivity) host.await(() -> host.top() instanceof ScanLoginActivity, 5);
        confirm.findViewById(R.id.tv_cancel).performClick();
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void aLoginCodeWithoutALoginOffersTheLoginScreen() {
        NewScanQRCodeActivity scanner = openScanner();
        // The tokens are cleared only after the main page has opened with them, so the scanner
        // meets a login code with no signed-in user.
        TokenManager.getInstance().clearTokens();
        TokenManager.getInstance().clearLocalAuthToken();
        inView(scanner, server.newScanLogin());
        // The dialog's positive button leads to the login screen and closes the scanner:
        // LoginActivity must be the last screen in the host's history.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("LoginActivity", host.history.get(host.history.size() - 1));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aLinkIsOpenedAndIllegalTextIsRefused() {
        NewScanQRCodeActivity scanner = openScanner();
        // Text that is neither a device code nor a link is refused with the
        // scan_unrecognized_message dialog; dismissing it lets the same scanner read the next
        // code.
        inView(scanner, "<script>alert(1)</script>");
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.scan_unrecognized_message), ((android.widget.TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        inView(scanner, "https://example.org/manual");
        // The link leaves the app as an ACTION_VIEW intent carrying the URL unchanged, and the
        // scanner finishes.
        Intent view = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/manual", view.getDataString());
        assertTrue(scanner.isFinishing());
    }

    // With two codes in view, nothing is sent until one is picked. The result container holds the
    // frozen frame at index 0 and one icon per code in delivery order, so index 2 is the second
    // code, "112233445566", which then reaches the page as bindRouter.
    @Test
    public void severalCodesInViewWaitForATapOnOne() {
        NewScanQRCodeActivity scanner = openScanner();
        inView(scanner, "https://example.org/a", "112233445566");
        MLScanCameraXFragment camera = (MLScanCameraXFragment) scanner.scanFragment;
        RelativeLayout results = camera.resultContainer;
        assertEquals("the frozen frame and one icon per code", 3, results.getChildCount());
        assertTrue(events(main.mainWebView).stream().noneMatch(e -> e.contains("bindRouter")));
        results.getChildAt(2).performClick();
        host.settle();
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"bindRouter\", [\"112233445566\"])"));
    }

    /** The camera's part: a preview frame (NV21) showing the text as a QR code. */
    static byte[] frameShowing(String text, int size) throws Exception {
        // ZXing encodes the text as a size-by-size module matrix; the test uses it as the camera
        // image.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds size*size luminance bytes followed by half as many chroma bytes. For size 300
        // that is 90000 + 45000 = 135000 bytes.
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 is neutral chroma, giving a grey-scale image; the loop below then writes only the
        // luminance plane.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules become luminance 0 and light ones 255, in row-major order (y*size +
                // x).
                frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void theCameraScannerDecodesAFrameAndRoutesALoginCode() throws Exception {
        // A back-facing camera registered at id 0 is what lets the activity and Camera.open(0)
        // find a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        String loginUrl = server.newScanLogin();
        host.openMainPage();
        ScanQRCodeActivity scanner = (ScanQRCodeActivity) host.start(new Intent(host.app, ScanQRCodeActivity.class));
        assertTrue("the preview's surface is up", scanner.cameraPreview.getChildCount() > 0);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size has to match the 300x300 frame passed in, because the decoder reads the
        // frame's dimensions from the camera's parameters.
        parameters.setPreviewSize(300, 300);
        camera.setParameters(parameters);
        // The frame goes straight to the preview's decoder callback; a decoded login URL leads to
        // the confirmation screen and the scanner finishes.
        scanner.cameraPreview.decoder.onPreviewFrame(frameShowing(loginUrl, 300), camera);
        host.await(() -> host.top() instanceof ScanLoginActivity, 5);
        assertTrue(scanner.isFinishing());
    }

    // Turns a ZXing matrix into an opaque black-and-white ARGB bitmap, one pixel per module, for
    // scanners that take bitmaps.
    private static Bitmap picture(BitMatrix code) {
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return picture;
    }

    @Test
    public void theScanKitScreenReturnsTheBarcodesItWasAskedFor() throws Exception {
        // The tv_scan button on this screen opens Scan Kit's scanning screen, which settle returns
        // as the top activity.
        HWScanActivity scan = (HWScanActivity) host.start(new Intent(host.app, HWScanActivity.class));
        scan.findViewById(com.brivatia.scanqr.R.id.tv_scan).performClick();
        ScanKitActivity kit = (ScanKitActivity) host.settle();
        // Only Code 128, 93 and 39 were asked for: a QR code in view is not a result.
        kit.onFrame(picture(new QRCodeWriter().encode("https://example.org/qr", BarcodeFormat.QR_CODE, 300, 300)));
        assertTrue(!kit.isFinishing());
        // A Code 128 barcode is among the formats asked for, so it is accepted and its value is
        // shown as a toast.
        kit.onFrame(picture(new com.google.zxing.oned.Code128Writer().encode("PGY-123456", BarcodeFormat.CODE_128, 400, 120)));
        host.settle();
        assertEquals("PGY-123456", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMultiCodeScannerShowsEveryCodeInAFrame() throws Exception {
        // A camera registered at id 0, so that the fragment's camera and Camera.open(0) find one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity scan = (ScanActivity) host.start(new Intent(host.app, ScanActivity.class));
        HWMultiScanFragment multi = (HWMultiScanFragment) scan.getSupportFragmentManager().findFragmentById(com.brivatia.scanqr.R.id.container);
        // Android's part: the preview surface is ready.
        multi.surfaceCallback.surfaceCreated(multi.surfaceHolder);
        // The camera's part: a frame with two codes side by side.
        byte[] left = frameShowing("router-A", 200);
        byte[] right = frameShowing("router-B", 200);
        // A 400x200 NV21 frame: 80000 luminance bytes plus 40000 neutral chroma bytes.
        byte[] frame = new byte[400 * 200 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 200; y++) {
            // Row y of each 200x200 code goes into row y of the wide frame: the left code starts
            // at y*400 and the right at y*400+200, so the two sit side by side.
            System.arraycopy(left, y * 200, frame, y * 400, 200);
            System.arraycopy(right, y * 200, frame, y * 400 + 200, 200);
        }
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Must match the 400x200 frame so that the decoder reads its rows at the right width.
        parameters.setPreviewSize(400, 200);
        camera.setParameters(parameters);
        multi.decoder.onPreviewFrame(frame, camera);
        // Decoding finishes off the main thread; the test waits until both codes are in the result
        // view.
        host.await(() -> multi.resultView.results.length == 2, 5);
        List<String> codes = new ArrayList<>();
        for (com.huawei.hms.ml.scan.HmsScan code : multi.resultView.results) {
            codes.add(code.originalValue);
        }
        // Sorted because the order in which the codes are found is not fixed.
        java.util.Collections.sort(codes);
        assertEquals(List.of("router-A", "router-B"), codes);
    }

    @Test
    public void theEmbeddedScanViewCollectsTheCodesItSees() throws Exception {
        // Nothing hosts this fragment in the app: the test puts it on a scan screen.
        ScanActivity scan = (ScanActivity) host.start(new Intent(host.app, ScanActivity.class));
        HWCustomScanViewFragment custom = new HWCustomScanViewFragment();
        scan.getSupportFragmentManager().beginTransaction().replace(com.brivatia.scanqr.R.id.container, custom).commitNow();
        host.settle();
        // Each frame holds one code, a QR code and then a Code 128, and scanResults is keyed by
        // value, so codes found in separate frames add up.
        custom.scanView.onFrame(picture(new QRCodeWriter().encode("router-C", BarcodeFormat.QR_CODE, 300, 300)));
        custom.scanView.onFrame(picture(new com.google.zxing.oned.Code128Writer().encode("PGY-7", BarcodeFormat.CODE_128, 400, 120)));
        assertEquals(java.util.Set.of("router-C", "PGY-7"), custom.scanResults.keySet());
    }

    @Test
    public void theCamera2ScannerMarksTheCodesOfACapturedFrameAndStopsScanning() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        com.brivatia.scanqr.ui.Camera2Activity scanner = (com.brivatia.scanqr.ui.Camera2Activity)
                host.start(new Intent(host.app, com.brivatia.scanqr.ui.Camera2Activity.class));
        // The image reader's part: the luminance plane of a 600x600 capture with a QR code in its middle.
        BitMatrix code = new QRCodeWriter().encode("router-D", BarcodeFormat.QR_CODE, 240, 240);
        byte[] luminance = new byte[600 * 600];
        java.util.Arrays.fill(luminance, (byte) 255);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                luminance[(180 + y) * 600 + 180 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Only the luminance plane is given, with its width and height; no chroma is needed here.
        scanner.decodePreviewFrame(luminance, 600, 600);
        assertEquals(1, scanner.codeHintView.results.length);
        assertEquals("router-D", scanner.codeHintView.results[0].getText());
        // Once one frame has produced a result, hasResult is set, and later frames are not
        // decoded.
        assertTrue("later frames are not read", scanner.hasResult);
    }

    @Test
    public void aFrameWhoseDetectionFailsLeavesTheNextFramesToBeRead() {
        List<String> seen = new ArrayList<>();
        // Its first task fails and every later one succeeds, because the choice depends on whether
        // anything has been recorded yet. Both outcomes land in seen, so the list shows the order
        // of errors and results.
        app.camera.preview.VisionFrameProcessor<String> detection = new app.camera.preview.VisionFrameProcessor<String>(host.app) {
            @Override
            public com.google.android.gms.tasks.Task<String> createTask(com.google.mlkit.vision.common.InputImage img) {
                return seen.isEmpty() ? com.google.android.gms.tasks.Tasks.forException(new IllegalStateException("one bad frame"))
                        : com.google.android.gms.tasks.Tasks.forResult("codes");
            }

            @Override
            public void onSuccess(String results, Bitmap bitmap) {
                seen.add(results);
            }

            @Override
            public void onError(Exception e) {
                seen.add(e.getMessage());
            }
        };
        // 24 bytes is a 4x4 NV21 frame: 16 luminance bytes plus 8 chroma bytes.
        frame.FrameMetadata metadata = new frame.FrameMetadata(4, 4, 0);
        detection.submitFrame(java.nio.ByteBuffer.allocate(24), metadata);
        host.settle();
        // The second frame is still processed after the first one's failure, so seen ends with
        // "codes" after the error message.
        detection.submitFrame(java.nio.ByteBuffer.allocate(24), metadata);
        host.settle();
        assertEquals(List.of("one bad frame", "codes"), seen);
    }

    @Test
    public void theCameraStoppedWhenTheScanScreenPausesStartsAgainWhenItResumes() {
        NewScanQRCodeActivity scanner = openScanner();
        MLScanCameraXFragment camera = (MLScanCameraXFragment) scanner.scanFragment;
        // The camera future from the first start; after a pause and a resume the fragment must
        // hold a new, non-null one.
        Object started = camera.scanner.cameraFuture;
        host.opened.get(host.opened.size() - 1).pause().resume();
        assertTrue(started != null && camera.scanner.cameraFuture != started);
    }

    @Test
    public void theScanScreenComesBackAfterARotation() {
        openScanner();
        // Recreating the activity, as a rotation does, must rebuild the ML Kit CameraX fragment in
        // its container. settle returns the new instance.
        host.opened.get(host.opened.size() - 1).recreate();
        NewScanQRCodeActivity scanner = (NewScanQRCodeActivity) host.settle();
        assertTrue(scanner.getSupportFragmentManager().findFragmentById(R.id.scan_fragment_container) instanceof MLScanCameraXFragment);
    }

    @Test
    public void theSurfaceScanFragmentDeliversADetectedDeviceCodeToThePage() throws Exception {
        // Nothing creates this fragment in the app: the test puts it on the scan screen.
        NewScanQRCodeActivity scanner = openScanner();
        com.brivatia.scanqr.ui.MLScanFragment surface = new com.brivatia.scanqr.ui.MLScanFragment();
        android.os.Bundle arguments = new android.os.Bundle();
        // The argument is set before the fragment is committed, so the fragment has it from its
        // first lifecycle call.
        arguments.putBoolean("NEED_CLOSE_PAGE_KEY", false);
        surface.setArguments(arguments);
        scanner.getSupportFragmentManager().beginTransaction().replace(R.id.scan_fragment_container, surface).commitNow();
        host.settle();
        List<Barcode> codes = List.of(barcode("112233445566", new Rect(100, 100, 300, 300)));
        // Six deliveries of the same code, as inView does, so the fragment collects enough frames
        // before it acts.
        for (int frameNo = 0; frameNo < 6; frameNo++) {
            surface.onBarcodesDetected(codes, Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        }
        host.settle();
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"bindRouter\", [\"112233445566\"])"));
    }
}
