/*
 * Checks what BuyerActivity shows when the launcher starts it, and what happens when ACTION_SEND
 * text/plain reaches it, first at creation and then through onNewIntent. Shared text only lands
 * trimmed in the input field, with no lookup, status text or dialog until a button is pressed.
 */
package ir.torverix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start and shared-in text, as the manifest's intents reach BuyerActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsBuyerScreenAndIcon() {
        BuyerActivity activity = Screen.buyer();
        assertNotNull(Screen.text(activity, "فروشگاه‌ها"));
        assertEquals("کد فروشگاه یا لینک ویترین و پیگیری", Screen.input(activity).getHint().toString());
        for (String label : new String[] {"یافتن فروشگاه", "باز کردن لینک پیگیری", "اسکن QR"}) assertNotNull(label, Screen.find(activity.getWindow().getDecorView(), Button.class, b -> label.contentEquals(b.getText())));
        BitmapDrawable icon = (BitmapDrawable) activity.getDrawable(R.drawable.ic_buyer);
        // Robolectric's default density is expected to decode the icon to a bitmap 48 pixels wide.
        assertEquals(48, icon.getBitmap().getWidth());
        assertEquals(R.drawable.ic_buyer, activity.getApplicationInfo().icon);
    }

    @Test public void sharedTextLandsTrimmedAndWaitsForAButton() {
        // Resolving checks that the manifest routes shared plain text to BuyerActivity.
        Intent send = Screen.resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  golbarg \n"));
        assertEquals(BuyerActivity.class.getName(), send.getComponent().getClassName());
        ActivityController<BuyerActivity> controller = Robolectric.buildActivity(BuyerActivity.class, send).setup();
        BuyerActivity activity = controller.get();
        assertEquals("golbarg", Screen.input(activity).getText().toString());
        // A second share goes to the same activity and replaces the field's text.
        controller.newIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, " https://golbarg.ir/store "));
        assertEquals("https://golbarg.ir/store", Screen.input(activity).getText().toString());
        // Idling lets any posted work run before the test checks that nothing started.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("", Screen.status(activity));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
