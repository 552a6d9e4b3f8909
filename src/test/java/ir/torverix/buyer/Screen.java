package ir.torverix.buyer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app's activities as the package manager resolves them from the manifest, and works their views. */
public final class Screen {
    private Screen() {}

    public static Intent resolved(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** BuyerActivity as the launcher starts it. */
    public static BuyerActivity buyer() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.torverix.buyer");
        return Robolectric.buildActivity(BuyerActivity.class, resolved(launch)).setup().get();
    }

    public static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) return found;
        }
        return null;
    }

    public static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, v -> text.contentEquals(v.getText()));
    }

    public static EditText input(Activity activity) { return find(activity.getWindow().getDecorView(), EditText.class, v -> true); }

    /** The buyer screen's status line, the one live region. */
    public static String status(Activity activity) {
        return find(activity.getWindow().getDecorView(), TextView.class, v -> v.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE).getText().toString();
    }

    /** Types into the buyer field and presses the button with that label. */
    public static void submit(Activity activity, String typed, String button) {
        input(activity).setText(typed);
        text(activity, button).performClick();
    }

    /** Runs the main looper until done holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for a dialog that shows and is not dismissed yet. */
    public static AlertDialog dialog() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
