/*
 * Types store codes and links into a fresh BuyerActivity and checks what follows: a dialog, the
 * status line, or a VIEW intent. It runs against one HTTPS server built on StorefrontStub, started
 * in the first @Before and kept for every test until @AfterClass. The server's handler counts each
 * request in requests, which is reset before every test, so tests can prove that some inputs never
 * reach the network. The last path segments broken, huge, garbled, nameless and plain get canned
 * replies, and every other request goes to StorefrontStub.lookup.
 */
package ir.torverix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import storefront.StorefrontStub;

/** Store lookups, saving, tracking and preview links, typed into BuyerActivity against the storefront API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    /**
     * FIND and TRACK are button labels, and INVALID and RETRY are status texts. ORDER is an order
     * path with a UUID-shaped id that the tests join to different hosts.
     */
    private static final String FIND = "یافتن فروشگاه", TRACK = "باز کردن لینک پیگیری";
    private static final String ORDER = "/store/orders/01234567-89ab-cdef-0123-456789abcdef";
    private static final String INVALID = "کد یا لینک فروشگاه معتبر نیست.", RETRY = "ارتباط برقرار نشد. دوباره تلاش کنید.";
    /**
     * The counter is atomic because the server's handler thread increments it while the test
     * thread reads it.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpsServer server;

    /** The stand-in, with the failures that its data can't give served here; started in the sandbox, where TLS is set up. */
    @Before public void serve() throws Exception {
        requests.set(0);
        // The server field is static, so the null check starts one server for the whole class.
        if (server == null) server = StorefrontStub.serve(exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only the text after the last slash chooses the reply.
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "broken": StorefrontStub.respond(exchange, 500, "{}"); break;
                // A name 16384 characters long. failedLookupsSayWhy expects this to end in the
                // retry message, just like the 500 and the truncated JSON.
                case "huge": StorefrontStub.respond(exchange, 200, "{\"name\":\"" + "x".repeat(16384) + "\"}"); break;
                case "garbled": StorefrontStub.respond(exchange, 200, "{\"name\":"); break;
                // An empty name, then a storefront URL with http rather than https.
                // incompleteStoreShowsNoDialog expects neither of them to open a dialog.
                case "nameless": StorefrontStub.respond(exchange, 200, "{\"name\":\"\",\"code\":\"nameless\",\"url\":\"https://n.market.example/store\"}"); break;
                case "plain": StorefrontStub.respond(exchange, 200, "{\"name\":\"Plain\",\"code\":\"plain\",\"url\":\"http://p.market.example/store\"}"); break;
                default: StorefrontStub.lookup(exchange);
            }
        });
    }

    @AfterClass public static void stop() { server.stop(0); }

    private static BuyerActivity lookUp(String typed, String button) {
        BuyerActivity activity = Screen.buyer();
        Screen.submit(activity, typed, button);
        return activity;
    }

    private static void assertViewed(BuyerActivity activity, String url) {
        // getNextStartedActivity takes the oldest started intent not yet read, so each call checks
        // the next one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /**
     * The dialog's click handling is posted to the main looper, so the looper is idled before the
     * effect is checked.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    @Test public void storeCodeOpensTheStorefront() {
        // The padding spaces must not matter. The find button is disabled while the request is out
        // and enabled again once the dialog shows.
        BuyerActivity activity = lookUp(" Shop-1 ", FIND);
        assertFalse(Screen.text(activity, FIND).isEnabled());
        AlertDialog dialog = Screen.dialog();
        assertTrue(Screen.text(activity, FIND).isEnabled());
        assertEquals("فروشگاه نمونه", title(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The storefront URL comes from the lookup reply, and the positive button opens it.
        assertViewed(activity, "https://shop-1.market.example/store");
    }

    @Test public void savedStoreIsListedLookedUpAgainAndRemoved() {
        BuyerActivity activity = lookUp("golbarg", FIND);
        // The neutral button saves the store, and the stores preferences file then maps the code
        // to the store's name.
        press(Screen.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("گل‌برگ", RuntimeEnvironment.getApplication().getSharedPreferences("stores", Context.MODE_PRIVATE).getString("golbarg", null));
        assertTrue(Screen.text(activity, "فروشگاه‌های ذخیره‌شده").isShown());
        // Clearing the recorded dialogs makes Screen.dialog wait for the next dialog rather than
        // return the one already handled.
        ShadowAlertDialog.reset();
        Screen.text(activity, "گل‌برگ").performClick();
        assertEquals("گل‌برگ", title(Screen.dialog()));
        // A long click on the saved entry asks to remove it, the positive button confirms, and
        // both the preference and the list heading go away.
        Screen.text(activity, "گل‌برگ").performLongClick();
        press(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("stores", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(Screen.text(activity, "گل‌برگ"));
        assertNull(Screen.text(activity, "فروشگاه‌های ذخیره‌شده"));
    }

    @Test public void storeLinkIsLookedUpByHost() {
        lookUp("https://WWW.golbarg.ir/store", FIND);
        assertEquals("گل‌برگ", title(Screen.dialog()));
    }

    @Test public void platformTrackingLinkOpensWithoutARequest() {
        // The order link on the platform domain needs only a confirming dialog. requests stays 0
        // because no lookup is made.
        String link = "https://x.market.example" + ORDER + "?key=k";
        BuyerActivity activity = lookUp(link, TRACK);
        AlertDialog dialog = Screen.dialog();
        assertEquals("پیگیری خصوصی سفارش", title(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertViewed(activity, link);
        assertEquals(0, requests.get());
    }

    @Test public void trackingLinkOnAStoreDomainOpensOnlyWhenTheStoreIsThere() {
        // On a store's own domain, the host is looked up first. golbarg.ir is known and gets the
        // dialog, while ketab-shop.ir ends in a status message once the button is enabled again.
        lookUp("https://golbarg.ir" + ORDER + "?key=k", TRACK);
        assertEquals("پیگیری خصوصی سفارش", title(Screen.dialog()));
        BuyerActivity elsewhere = lookUp("https://ketab-shop.ir" + ORDER + "?key=k", TRACK);
        Screen.idleUntil(() -> Screen.text(elsewhere, FIND).isEnabled());
        assertEquals("دامنهٔ لینک پیگیری با ویترین فروشگاه یکسان نیست.", Screen.status(elsewhere));
    }

    @Test public void reviewLinkAsksFirstThenOpens() {
        // The fragment is 64 hex characters, "ab" repeated 32 times.
        String link = "https://x.market.example/store/review#" + "ab".repeat(32);
        BuyerActivity activity = lookUp(link, FIND);
        AlertDialog dialog = Screen.dialog();
        assertEquals("پیش‌نمایش خصوصی", title(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertViewed(activity, link);
    }

    @Test public void invalidInputIsRefusedWithoutARequest() {
        // Each input must be refused locally: an empty string, 513 characters, an http store link,
        // an order link with no key, and one with an empty key.
        for (String typed : new String[] {"", "a".repeat(513), "http://golbarg.ir/store", "https://golbarg.ir" + ORDER, "https://x.market.example" + ORDER + "?key="}) {
            assertEquals(typed, INVALID, Screen.status(lookUp(typed, FIND)));
        }
        assertEquals(0, requests.get());
    }

    private static String answer(String code) {
        BuyerActivity activity = lookUp(code, FIND);
        // The button becoming enabled again marks the end of the lookup, after which the status
        // text is read.
        Screen.idleUntil(() -> Screen.text(activity, FIND).isEnabled());
        return Screen.status(activity);
    }

    @Test public void failedLookupsSayWhy() {
        // A code the server doesn't know gets its own message, while the three canned failures all
        // give the retry message.
        assertEquals("فروشگاه عمومی پیدا نشد.", answer("nowhere"));
        for (String code : new String[] {"broken", "huge", "garbled"}) assertEquals(code, RETRY, answer(code));
    }

    @Test public void incompleteStoreShowsNoDialog() {
        for (String code : new String[] {"nameless", "plain"}) {
            // An incomplete reply leaves the status empty and opens no dialog.
            assertEquals("", answer(code));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test public void missingBrowserIsReported() {
        // checkActivities(true) makes startActivity fail when nothing resolves the VIEW intent, as
        // on a device with no browser, and the status line must report it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BuyerActivity activity = lookUp("https://x.market.example/store/review#" + "ab".repeat(32), FIND);
        press(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("مرورگر روی دستگاه در دسترس نیست.", Screen.status(activity));
    }
}
