package com.brivatia.pgymanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the program as Android would (README: the start command). Not a test: it launches the
 * app from the manifest's launcher intent, lets the main looper run the start flow for a few
 * seconds, prints each screen that opened and the visible text of the one on top, and writes a
 * screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        host.launch();
        Activity top = host.run(Duration.ofSeconds(Long.getLong("start.seconds", 5)));
        System.out.println("Screens opened:");
        for (String screen : host.history) {
            System.out.println("  " + screen);
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        for (String text : AppHost.visibleText(top)) {
            System.out.println("  | " + text);
        }
        View root = top.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
