/*
 * Starts the app with MainActivityStartTest.start() and waits until the main screen's ad view
 * exists, taken here as the sign that start-up is over. It then draws the window's decor view into
 * a bitmap of the same size and writes it as a lossless PNG under target.
 */
package com.brisavel.whatscrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric (`mvn -B test -Dtest=Start`): MainActivity through the
 * manifest and the application class, start-up run to the main screen, which is written as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = MainActivityStartTest.start();
        MainActivityStartTest.waitFor(() -> activity.findViewById(R.id.adView) != null);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // An absolute path is used so that the printed location can be opened from any working
        // directory.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + file);
    }
}
