/*
 * Exercises ImageUtils with Robolectric's native graphics, so images are really encoded and
 * decoded. Test images are black with a red top-left pixel, saved as JPEG or PNG and optionally
 * given an EXIF orientation. info() reads size and MIME type without decoding pixels, and the red
 * corner shows where a crop, flip or rotation moved the original top-left. Covered are folder-wide
 * resizing to JPEG, screen-based downsampling, reading and applying orientation, the
 * rotate-resize-compress pass with GPS tags, and the sepia filter.
 */
package com.calvaza.android.util;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File image(File f, int w, int h, Bitmap.CompressFormat format) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            bitmap(w, h).compress(format, 90, out);
        }
        return f;
    }

    /** Black, with a red top-left pixel. */
    private static Bitmap bitmap(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        b.setPixel(0, 0, Color.RED);
        return b;
    }

    private File jpeg(int w, int h, int orientation) throws Exception {
        File f = image(tmp.newFile("o" + orientation + ".jpg"), w, h, JPEG);
        // The tag is added to the already encoded JPEG; saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    private static String info(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds, only outWidth, outHeight and outMimeType are filled and no
        // bitmap is returned.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight + " " + o.outMimeType;
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    private static boolean red(Bitmap b, int x, int y) {
        // A threshold instead of an exact match tolerates JPEG's colour shift around the pixel.
        return Color.red(b.getPixel(x, y)) > 200;
    }

    @Test
    public void checkAndResizeImagesMakesJpegsOfAtMost1920() throws Exception {
        File root = tmp.getRoot();
        File big = image(new File(root, "big.jpg"), 4000, 1000, JPEG);
        File png = image(new File(root, "a/b/pic.png"), 100, 50, PNG);
        File small = image(new File(root, "a/small.jpg"), 200, 100, JPEG);
        byte[] smallBytes = Files.readAllBytes(small.toPath());

        // Walks the folder tree: 4000x1000 is scaled so its long side is 1920, giving 1000 × 1920
        // / 4000 = 480. The nested PNG is re-encoded as JPEG at its own size, and the small JPEG
        // is left byte for byte unchanged.
        ImageUtils.checkAndResizeImages(root);

        assertEquals("1920x480 image/jpeg", info(big));
        assertEquals("100x50 image/jpeg", info(png));
        assertArrayEquals(smallBytes, Files.readAllBytes(small.toPath()));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void getBitmapFromFileAndScaledToHalfTheScreen() throws Exception {
        File f = image(tmp.newFile("p.png"), 1000, 500, PNG);
        assertEquals(1000, ImageUtils.getBitmapFromFile(f.getPath()).getWidth());
        // A missing file yields null rather than an exception.
        assertNull(ImageUtils.getBitmapFromFile(tmp.getRoot() + "/none.png"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // half of 480 px: 240/1000 rounds to two halvings, a sample of 4
        assertEquals("250x125", size(ImageUtils.getBitmapFromFileScaled(f.getPath(), activity)));
        File small = image(tmp.newFile("s.png"), 200, 100, PNG);
        // 200 px is already under the 240 px target, so no downsampling happens.
        assertEquals(200, ImageUtils.getBitmapFromFileScaled(small.getPath(), activity).getWidth());
        assertNull(ImageUtils.getBitmapFromFileScaled(tmp.getRoot() + "/none.png", activity));
    }

    @Test
    public void getExifOrientationReadsTheRotation() throws Exception {
        // Tags 6, 3 and 8 give 90, 180 and 270 degrees; tag 2, a mirror, has no rotation and gives
        // 0.
        for (int[] c : new int[][] {{6, 90}, {3, 180}, {8, 270}, {2, 0}}) {
            assertEquals(c[1], ImageUtils.getExifOrientation(jpeg(8, 4, c[0]).getPath()));
        }
        File plain = image(tmp.newFile("plain.jpg"), 8, 4, JPEG);
        assertEquals(0, ImageUtils.getExifOrientation(plain.getPath()));
        // An untagged JPEG and a missing file both report 0.
        assertEquals(0, ImageUtils.getExifOrientation(tmp.getRoot() + "/none.jpg"));
    }

    @Test
    public void imageRotateResizeCompressRotatesShrinksAndWritesGps() throws Exception {
        File f = jpeg(4000, 2000, ExifInterface.ORIENTATION_ROTATE_90);
        ImageUtils.imageRotateResizeCompress(f, new double[] {48.8584, -2.2945});

        // Tag 6 turns 4000x2000 into 2000x4000, then the long side is cut to 1920: 2000 × 1920 /
        // 4000 = 960; the orientation afterwards reads 0.
        assertEquals("960x1920 image/jpeg", info(f));
        assertEquals(0, ImageUtils.getExifOrientation(f.getPath()));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(f.getPath()).getLatLong(latLong));
        // Coordinates are compared within 1e-4 since EXIF stores them as rationals and they are
        // read back as floats.
        assertEquals(48.8584, latLong[0], 1e-4);
        assertEquals(-2.2945, latLong[1], 1e-4);

        // no tag, wider than high, no coordinates
        File png = image(tmp.newFile("p.png"), 3000, 1500, PNG);
        ImageUtils.imageRotateResizeCompress(png, null);
        // 3000x1500 scales by 1920/3000 to 1920x960 and is rewritten as JPEG under its .png name.
        assertEquals("1920x960 image/jpeg", info(png));
        assertFalse(new ExifInterface(png.getPath()).getLatLong(latLong));
    }

    @Test
    public void modifyBitmapCropFlipIconRotate() {
        Bitmap wide = bitmap(400, 100);
        wide.setPixel(150, 0, Color.RED);
        // The two numbers act as a width:height ratio: 50:50 on 400x100 keeps a centred 100x100
        // square starting at x = (400 − 100) / 2 = 150, where the added red pixel sits.
        Bitmap crop = ImageUtils.modifyBitmapCrop(wide, 50, 50);
        assertEquals("100x100", size(crop));
        assertTrue(red(crop, 0, 0));

        Bitmap tall = bitmap(100, 400);
        tall.setPixel(0, 175, Color.RED);
        // 200:100 on 100x400 gives a 100x50 band starting at y = (400 − 50) / 2 = 175, where the
        // second red pixel sits.
        crop = ImageUtils.modifyBitmapCrop(tall, 200, 100);
        assertEquals("100x50", size(crop));
        assertTrue(red(crop, 0, 0));

        // A horizontal flip on a 4-wide image moves x 0 to 3; a vertical flip on a 2-high image
        // moves y 0 to 1.
        assertTrue(red(ImageUtils.modifyBitmapFlip(bitmap(4, 2), true, false), 3, 0));
        assertTrue(red(ImageUtils.modifyBitmapFlip(bitmap(4, 2), false, true), 0, 1));

        // The icon is 120x120 whatever the source's size and shape.
        assertEquals("120x120", size(ImageUtils.modifyBitmapForIcon(bitmap(300, 200))));

        // Rotating by 90 swaps the sides to 20x40 and carries the top-left pixel to the top-right
        // at x 19, so the turn is clockwise.
        Bitmap rotated = ImageUtils.modifyBitmapRotate(bitmap(40, 20), 90);
        assertEquals("20x40", size(rotated));
        assertTrue(red(rotated, 19, 0));
    }

    @Test
    public void modifyBitmapOrientationFollowsTheTag() throws Exception {
        Bitmap src = bitmap(4, 2);
        // tag, then where the red top-left pixel lands
        for (int[] c : new int[][] {{2, 3, 0}, {4, 0, 1}, {3, 3, 1}, {6, 1, 0}, {8, 0, 3}}) {
            String path = jpeg(4, 2, c[0]).getPath();
            assertTrue("tag " + c[0], red(ImageUtils.modifyBitmapOrientation(src, path), c[1], c[2]));
        }
        File plain = image(tmp.newFile("plain.jpg"), 4, 2, JPEG);
        // Without a usable tag, including with an empty path, the same bitmap instance comes back
        // unchanged.
        assertSame(src, ImageUtils.modifyBitmapOrientation(src, plain.getPath()));
        assertSame(src, ImageUtils.modifyBitmapOrientation(src, ""));
    }

    @Test
    public void sepiaFilterTintsGrayBrown() {
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 200, 200));
        paint.setColorFilter(ImageUtils.getSepiaColorMatrixFilter());
        // A flat gray of 200 drawn through the filter keeps red near 200 and lowers green to about
        // 190 and blue to about 164, within 2.
        new Canvas(out).drawPaint(paint);
        int c = out.getPixel(0, 0);
        assertEquals(200, Color.red(c), 2);
        assertEquals(190, Color.green(c), 2);
        assertEquals(164, Color.blue(c), 2);
    }
}
