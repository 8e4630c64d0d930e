/*
 * Loads EXIF-tagged JPEGs, made in the test itself, into ImageByteBuffer, from a path or from a
 * stream, and checks that the pixels are turned to match the tag. It also filters the buffer,
 * saves it as JPEG or PNG and decodes the file again to check the result. jpeg draws a 32x16 half
 * red, half blue image and then writes the orientation tag into the file. assertNear compares
 * colours loosely because JPEG is lossy.
 */
package com.brisavel.rsfilterslib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.exifinterface.media.ExifInterface;

import com.brisavel.instafilters.presets.ImagePresetsInvert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageByteBufferTest {

    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 32x16 JPEG, left half red and right half blue, tagged with the given EXIF orientation. */
    private String jpeg(int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The left 16 columns become red and the right 16 stay blue.
        new Canvas(b).drawRect(0, 0, 16, 16, red);
        File f = dir.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // The tag is written back into the file after compression, so the decoder must read EXIF
        // to learn the orientation.
        exif.saveAttributes();
        return f.getPath();
    }

    private static void assertNear(int expected, int actual) {
        // Shifts 0, 8 and 16 pick out blue, green and red. Each may differ by up to 24, and alpha
        // is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 24);
        }
    }

    /**
     * Turned 90 clockwise the image is 16x32 with red on top; filtered through the buffer in tiles
     * of 20 rows (32 needs a short last one) and saved, it decodes as cyan over yellow.
     */
    @Test
    public void exifRotatedJpegLoadsTurnedAndSavesFiltered() throws Exception {
        ImageByteBuffer image = new ImageByteBuffer(jpeg(ExifInterface.ORIENTATION_ROTATE_90));
        // A 90° turn swaps the sides: 32x16 becomes 16x32.
        assertEquals(16, image.getWidth());
        assertEquals(32, image.getHeight());

        // The context is set only after loading, so loading and turning the image must work
        // without it.
        ImageFilterRS.setRenderScriptContext(Robolectric.buildActivity(Activity.class).setup().get());
        // Invert turns red into cyan and blue into yellow.
        ImagePresetsInvert.applyFilter(image);
        File out = new File(dir.getRoot(), "out.jpg");
        image.saveJpg(out.getPath(), 100);
        image.free();

        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(16, saved.getWidth());
        assertEquals(32, saved.getHeight());
        // After a clockwise turn the red half is on top. So (8,4) in the top half must be cyan and
        // (8,28) in the bottom half yellow.
        assertNear(Color.CYAN, saved.getPixel(8, 4));
        assertNear(Color.YELLOW, saved.getPixel(8, 28));
    }

    /** 180 turns the buffer in place, since orientate keeps the buffer it passed; PNG keeps it. */
    @Test
    public void exifUpsideDownJpegLoadsTurnedInPlace() throws Exception {
        ImageByteBuffer image = new ImageByteBuffer(jpeg(ExifInterface.ORIENTATION_ROTATE_180));
        File out = new File(dir.getRoot(), "out.png");
        image.savePng(out.getPath());
        image.free();
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(32, saved.getWidth());
        // A 180° turn moves red from the left to the right: (4,4) is now blue and (28,12) red.
        assertNear(Color.BLUE, saved.getPixel(4, 4));
        assertNear(Color.RED, saved.getPixel(28, 12));
    }

    /** The same image through a stream: decoded whole and turned. */
    @Test
    public void exifRotatedJpegStreamLoadsTurned() throws Exception {
        ImageByteBuffer image;
        try (FileInputStream in = new FileInputStream(jpeg(ExifInterface.ORIENTATION_ROTATE_90))) {
            // The stream is closed as soon as the constructor returns, so the constructor must
            // have read the whole image by then.
            image = new ImageByteBuffer(in);
        }
        assertEquals(16, image.getWidth());
        assertEquals(32, image.getHeight());
        File out = new File(dir.getRoot(), "out.png");
        image.savePng(out.getPath());
        image.free();
        // (8,4) lies in the top half, which is red after the turn and is not inverted here.
        assertNear(Color.RED, BitmapFactory.decodeFile(out.getPath()).getPixel(8, 4));
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoImageFailsToLoad() throws Exception {
        File text = dir.newFile();
        Files.write(text.toPath(), "no image".getBytes());
        // Text bytes must make the constructor throw IOException rather than return an empty
        // buffer.
        new ImageByteBuffer(text.getPath());
    }
}
