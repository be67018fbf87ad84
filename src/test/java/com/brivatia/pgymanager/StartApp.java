/*
 * Runs the app from its launcher intent with the stub server up, and can play a comma-separated
 * list of user steps taken from -Dstart.steps. After every step, runFor advances the main looper
 * and real time together and returns the screen on top. At the end it prints the last toast, the
 * screens opened, the top screen's loaded URL and visible text, and saves a PNG of that screen's
 * window. Each step needs the screen that the previous runFor left on top, so the order of steps
 * must follow the app's flow.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.base.BaseWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would (README: the start command). Not a test: it starts the
 * stand-in server (stubs/stubserver), launches the app from the manifest's launcher intent, lets
 * the main looper run the start flow for a few seconds, prints each screen that opened and the
 * visible text of the one on top, and writes a screenshot of it to target/screenshot.png.
 * -Dstart.steps plays a user: "skip" (the guide), "agree" (the policy), "login:ACCOUNT:PASSWORD",
 * "restart" (the user leaves, the process ends, a later start from the launcher), comma-separated.
 * The WebView draws nothing here: for a web screen on top it prints the URL it loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException, InterruptedException {
        StubServer.start();
        AppHost host = new AppHost();
        host.launch();
        // Defaults to 5 seconds; -Dstart.seconds changes how long each stage runs.
        Duration wait = Duration.ofSeconds(Long.getLong("start.seconds", 5));
        Activity top = runFor(host, wait);
        // With no steps given, the split yields one empty string. It matches no branch but still
        // triggers one more runFor.
        for (String step : System.getProperty("start.steps", "").split(",")) {
            if (step.equals("skip")) {
                top.findViewById(R.id.pager_skip).performClick();
            } else if (step.equals("agree")) {
                ((LoginActivity) top).policyDialog.getContentView().findViewById(R.id.agree).performClick();
            } else if (step.startsWith("login:")) {
                // ACCOUNT and PASSWORD are the second and third colon-separated fields, so neither
                // may contain a colon.
                String[] user = step.split(":");
                ((EditText) top.findViewById(R.id.et_account)).setText(user[1]);
                ((EditText) top.findViewById(R.id.et_password)).setText(user[2]);
                ((CheckBox) top.findViewById(R.id.cb_agree)).setChecked(true);
                top.findViewById(R.id.btn_login).performClick();
                // Polls for at most 100 rounds of 100 ms, sleeping and advancing the looper, which
                // is about 10 seconds. It stops as soon as the login screen is no longer on top.
                for (int i = 0; i < 100 && host.top() instanceof LoginActivity; i++) {
                    Thread.sleep(100);
                    host.run(Duration.ofMillis(100));
                }
            } else if (step.equals("restart")) {
                host.restart();
            }
            // Each step is followed by a full wait, so the next step sees the screen its effects
            // led to.
            top = runFor(host, wait);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Screens opened:");
        for (String screen : host.history) {
            System.out.println("  " + screen);
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        // The web view is null-checked because a web screen may not have created one.
        if (top instanceof BaseWebViewActivity && ((BaseWebViewActivity) top).webView != null) {
            System.out.println("  Web page: " + shadowOf(((BaseWebViewActivity) top).webView).getLastLoadedUrl());
        }
        for (String text : AppHost.visibleText(top)) {
            System.out.println("  | " + text);
        }
        View root = top.getWindow().getDecorView().getRootView();
        // The bitmap takes the size of the laid-out window; NATIVE graphics mode is what makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Lets the app run for the time, in real time too (images and requests load on other threads). */
    private static Activity runFor(AppHost host, Duration wait) throws InterruptedException {
        // Fifty rounds for the default five seconds. Each round sleeps 100 ms so that other
        // threads make progress, then runs the main looper for the same 100 ms.
        for (long done = 0; done < wait.toMillis(); done += 100) {
            Thread.sleep(100);
            host.run(Duration.ofMillis(100));
        }
        return host.top();
    }
}
