/*
 * Runs ScanActivity on PNG files that ZXing draws and that are passed in through EXTRA_TEST_IMAGE,
 * and checks the outcome. A single code ends the activity with RESULT_OK and the code. Continuous
 * mode stays open and hands each code to the static listener, dropping a repeat within two
 * seconds. A blank image shows a dash. A missing file or a release build cancels with an error
 * extra. The @Before hook marks the application debuggable, which the test-image path needs, and
 * GraphicsMode NATIVE gives real Bitmap pixels and PNG encoding.
 */
package ir.torverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import com.sun.net.httpserver.HttpsServer;

import ir.torverix.buyer.BuyerActivity;
import ir.torverix.buyer.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import storefront.StorefrontStub;

/** ScanActivity reading test images through the ML Kit stand-in, as a debuggable build lets it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * Each test writes its PNGs into a fresh folder that JUnit deletes afterwards, which also
     * guarantees that missing.png does not exist.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The flag is set before every test because ScanActivity reads the test image only in a
     * debuggable build, as the release test shows by clearing it.
     */
    @Before public void debuggable() { RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; }

    /** A PNG of text drawn as the given code by ZXing's writer, with a white margin. */
    private String png(String text, BarcodeFormat format) throws Exception {
        // QR codes are requested at 300x300 and linear codes at 300x120, since a 1D code needs
        // width but little height. The writer's default quiet zone supplies the white margin, and
        // the matrix may come out larger than asked, which is why its own size is used below.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 120);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        // Pixels are stored row by row: index i is column i % width and row i / width. For
        // example, with width 300, i = 301 is pixel (1, 1). Set modules become opaque black and
        // the rest opaque white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoder sees exactly these
            // pixels.
            Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Shared with CameraTest. The extras are copied onto an intent for ScanActivity,
     * Screen.resolved points it at the component the manifest declares, and setup() brings the
     * activity up to resumed.
     */
    static ScanActivity scan(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ScanActivity.class, Screen.resolved(intent)).setup().get();
    }

    /**
     * Waits up to ten seconds for the activity to finish, checks its result code, and returns its
     * result intent, which can be null.
     */
    private static Intent finished(Activity activity, int code) {
        Screen.idleUntil(activity::isFinishing);
        assertEquals(code, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test public void testImagesReturnTheirCode() throws Exception {
        // Each pair is the encoded text and a ZXing format name: one 2D format and two linear
        // ones.
        for (String[] image : new String[][] {{"golbarg", "QR_CODE"}, {"4006381333931", "EAN_13"}, {"Shop-1", "CODE_128"}}) {
            ScanActivity activity = scan(new Intent().putExtra(ScanActivity.EXTRA_TEST_IMAGE, png(image[0], BarcodeFormat.valueOf(image[1]))));
            // The format name is the assertion message, so a failure says which format came back
            // wrong.
            assertEquals(image[1], image[0], finished(activity, Activity.RESULT_OK).getStringExtra(ScanActivity.EXTRA_CODE));
        }
    }

    @Test public void continuousModeStaysOpenAndPassesTheCode() throws Exception {
        List<String> passed = new ArrayList<>();
        // The listener is a static field on ScanActivity that outlives the activity, so the test
        // sets it to null again at the end.
        ScanActivity.listener = passed::add;
        ScanActivity activity = scan(new Intent().putExtra(ScanActivity.EXTRA_CONTINUOUS, true).putExtra(ScanActivity.EXTRA_TEST_IMAGE, png("golbarg", BarcodeFormat.QR_CODE)));
        // In continuous mode the code shows as a checkmark line while the activity stays open.
        Screen.idleUntil(() -> Screen.text(activity, "✓ golbarg") != null);
        assertFalse(activity.isFinishing());
        assertEquals(List.of("golbarg"), passed);
        ScanActivity.listener = null;
    }

    /** Feeds the same open scanner another image, as its next camera frame would be. */
    private static void rescan(ScanActivity activity, String path) throws Exception {
        // scanTestImage is not public, so it is reached by reflection. It runs on the open
        // activity without restarting it.
        Method scan = ScanActivity.class.getDeclaredMethod("scanTestImage", String.class);
        scan.setAccessible(true);
        scan.invoke(activity, path);
    }

    /**
     * Timeline: golbarg passes at t0. At t0 + 1500 ms golbarg again falls inside its two-second
     * window and is dropped, while ketab is new and passes. After 2000 ms more, ketab is outside
     * its window and passes again, giving three entries.
     */
    @Test public void sameCodeWithinTwoSecondsIsNotPassedOnAgain() throws Exception {
        List<String> passed = new ArrayList<>();
        ScanActivity.listener = passed::add;
        String golbarg = png("golbarg", BarcodeFormat.QR_CODE);
        ScanActivity activity = scan(new Intent().putExtra(ScanActivity.EXTRA_CONTINUOUS, true).putExtra(ScanActivity.EXTRA_TEST_IMAGE, golbarg));
        Screen.idleUntil(() -> passed.size() == 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        rescan(activity, golbarg);
        rescan(activity, png("ketab", BarcodeFormat.QR_CODE));
        Screen.idleUntil(() -> Screen.text(activity, "✓ ketab") != null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        rescan(activity, png("ketab", BarcodeFormat.QR_CODE));
        Screen.idleUntil(() -> passed.size() == 3);
        assertEquals(List.of("golbarg", "ketab", "ketab"), passed);
        ScanActivity.listener = null;
    }

    @Test public void imageWithoutACodeShowsADashAndStaysOpen() throws Exception {
        File blank = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(blank)) {
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap is transparent, so it is filled with opaque white to give a
            // plain light image with no code in it.
            bitmap.eraseColor(0xFFFFFFFF);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScanActivity activity = scan(new Intent().putExtra(ScanActivity.EXTRA_TEST_IMAGE, blank.getPath()));
        // The dash is the only sign of an empty result, because the activity stays open instead of
        // cancelling.
        Screen.idleUntil(() -> Screen.text(activity, "-") != null);
        assertFalse(activity.isFinishing());
    }

    @Test public void unreadableImageFails() {
        // The file is never created, so reading it fails, and the error extra carries this exact
        // path.
        String path = new File(folder.getRoot(), "missing.png").getPath();
        Intent result = finished(scan(new Intent().putExtra(ScanActivity.EXTRA_TEST_IMAGE, path)), Activity.RESULT_CANCELED);
        assertEquals("test image not readable: " + path, result.getStringExtra("error"));
    }

    @Test public void releaseBuildIgnoresTheTestImageAndUsesTheCamera() throws Exception {
        // With the debuggable bit cleared, the test image is ignored. No camera is added in this
        // class, so opening one fails, and the error extra starts with camera unavailable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Intent result = finished(scan(new Intent().putExtra(ScanActivity.EXTRA_TEST_IMAGE, png("golbarg", BarcodeFormat.QR_CODE))), Activity.RESULT_CANCELED);
        assertTrue(result.getStringExtra("error"), result.getStringExtra("error").startsWith("camera unavailable:"));
    }

    /**
     * Runs the buyer's whole scan path. The scan button starts ScanActivity for a result, the test
     * runs that intent itself with a QR image of shop-1, and the scanner's result is then handed
     * back to the buyer. The buyer looks the code up on StorefrontStub's server and shows the
     * store dialog.
     */
    @Test public void buyerScanLooksTheCodeUp() throws Exception {
        HttpsServer server = StorefrontStub.serve(StorefrontStub::lookup);
        try {
            BuyerActivity buyer = Screen.buyer();
            // Granting first makes the click start the scanner directly, with no permission
            // request in between.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Screen.text(buyer, "اسکن QR").performClick();
            Intent started = shadowOf(buyer).getNextStartedActivityForResult().intent;
            assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("اسکن QR فروشگاه", started.getStringExtra(ScanActivity.EXTRA_TITLE));
            // new Intent(started) keeps the title extra that the buyer set, and scan resolves the
            // component again.
            ScanActivity scanner = scan(new Intent(started).putExtra(ScanActivity.EXTRA_TEST_IMAGE, png("shop-1", BarcodeFormat.QR_CODE)));
            Screen.idleUntil(scanner::isFinishing);
            // The four labels are checked after the activity finishes, while its views are still
            // in the window.
            for (String label : new String[] {"اسکن QR فروشگاه", "دوربین را روبه‌روی کد ویترین بگیرید", "بستن", "چراغ"}) assertNotNull(label, Screen.text(scanner, label));
            shadowOf(buyer).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            assertEquals("فروشگاه نمونه", shadowOf(Screen.dialog()).getTitle().toString());
        } finally {
            // stop(0) closes the server at once, and the finally block does so even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
