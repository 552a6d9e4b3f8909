/*
 * Drives ScanActivity against one back camera registered with Robolectric's CameraManager shadow,
 * and checks how the buyer screen asks for camera permission before it starts a scanner. In each
 * camera test, addCamera runs before scanner(), so the camera is already registered when the
 * activity starts. The test then idles the main looper until either the preview or torch appears
 * or the activity finishes. The @After hook shuts down CameraX's shared provider so that the next
 * test starts without the previous test's cameras.
 */
package ir.torverix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import ir.torverix.buyer.BuyerActivity;
import ir.torverix.buyer.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** ScanActivity on a back camera added through Robolectric's camera shadows, the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /** CameraX keeps its provider in a static field, which outlives each test's application. */
    @After public void shutDownCameraX() throws Exception {
        // shutdownAsync only returns a future. Waiting on it while the main looper is idled lets
        // callbacks posted there run, so the shutdown completes before the test ends.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync();
        Screen.idleUntil(shutdown::isDone);
    }

    /**
     * Registers camera "0" as a back-facing LIMITED-level device with a 90-degree sensor. The
     * flash argument sets FLASH_INFO_AVAILABLE, which the two camera tests tie to whether the
     * torch button shows.
     */
    private static void addCamera(boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Both YUV_420_888 and PRIVATE, the formats CameraX uses for image analysis and for
        // preview, get a 320x240 and a 1920x1080 size, so each stream has sizes to choose from.
        for (int format : new int[] {ImageFormat.YUV_420_888, ImageFormat.PRIVATE}) {
            map.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(1920, 1080));
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Id "0" is the only camera added, so getAvailableCameraInfos().get(0) in the torch test
        // refers to it.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /**
     * The close and torch labels go in as extras, and the tests then find those buttons by that
     * exact text.
     */
    private static ScanActivity scanner() {
        return ScanTest.scan(new Intent().putExtra(ScanActivity.EXTRA_CLOSE, "بستن").putExtra(ScanActivity.EXTRA_TORCH, "چراغ"));
    }

    private static View preview(ScanActivity activity) {
        // Gives the first PreviewView in the window's view tree, or null if there is none, since
        // the predicate accepts any.
        return Screen.find(activity.getWindow().getDecorView(), androidx.camera.view.PreviewView.class, v -> true);
    }

    @Test public void cameraScannerOpensAndTheTorchTurnsOn() throws Exception {
        addCamera(true);
        ScanActivity activity = scanner();
        View torch = Screen.text(activity, "چراغ");
        // Also waiting on isFinishing ends the loop early if the camera fails to open, so the
        // failure surfaces at assertFalse rather than as a 10-second timeout.
        Screen.idleUntil(() -> activity.isFinishing() || torch.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        torch.performClick();
        // A condition that is always true idles the main looper exactly once, so the torch
        // request's callbacks run before its state is read.
        Screen.idleUntil(() -> true);
        // TorchState.ON is boxed so assertEquals compares two Integer objects, matching the
        // Integer that LiveData.getValue returns.
        assertEquals(Integer.valueOf(TorchState.ON), ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos().get(0).getTorchState().getValue());
    }

    @Test public void withoutAFlashTheTorchStaysHiddenAndCloseCancels() {
        addCamera(false);
        ScanActivity activity = scanner();
        ViewGroup preview = (ViewGroup) preview(activity);
        // PreviewView gets a child once the preview has a surface to show, so this waits until the
        // camera preview is running.
        Screen.idleUntil(() -> activity.isFinishing() || preview.getChildCount() > 0);
        assertFalse(activity.isFinishing());
        // With FLASH_INFO_AVAILABLE false, the torch button must be GONE, not merely invisible.
        assertEquals(View.GONE, Screen.text(activity, "چراغ").getVisibility());
        Screen.text(activity, "بستن").performClick();
        assertTrue(activity.isFinishing());
        // Close is a plain cancel: RESULT_CANCELED with no result intent at all, unlike ScanTest's
        // failures, which carry an error extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test public void buyerScanAsksForTheCamera() {
        for (boolean granted : new boolean[] {false, true}) {
            BuyerActivity buyer = Screen.buyer(); // one request at a time: a new screen for each answer
            Screen.text(buyer, "اسکن QR").performClick();
            // Robolectric records the request instead of showing a dialog, so the test delivers
            // the answer itself through onRequestPermissionsResult.
            ShadowActivity.PermissionsRequest asked = shadowOf(buyer).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
            shadowOf(buyer).getNextStartedActivityForResult(); // the permission dialog, not a scanner
            // In the granted round, the application also gets the permission, so its permission
            // state agrees with the result delivered next.
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            buyer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            ShadowActivity.IntentForResult started = shadowOf(buyer).getNextStartedActivityForResult();
            if (granted) assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
            else {
                // A refusal starts nothing, and the status line gives the reason instead.
                assertNull(started);
                assertEquals("برای اسکن اجازهٔ دوربین لازم است.", Screen.status(buyer));
            }
        }
    }
}
