/*
 * Opens the app up to the terms page through AppTestBase. It then draws the activity's decor view
 * into a bitmap of the window's size, writes it as a PNG under target and prints the page class
 * and the file's path.
 */
package gr.dalmebex.huaweinewyear17;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The app's start on this machine, where Robolectric is its host: the contest server stand-in on
 * the port of the app's server setting, ApplicationClass and MainActivity made as the launcher
 * makes them, the main looper run until the first page shows, and a screenshot of the window.
 * The README's start command runs it; its name keeps it out of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        openTerms();
        View window = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout, which the frames run by openTerms produced;
        // a zero width or height would make createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // Relative to the working folder, then made absolute so the printed path can be opened as
        // it stands.
        File file = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Page shown: " + page().getClass().getSimpleName());
        System.out.println("Screenshot: " + file);
    }
}
