/*
 * Builds a right-to-left screen in code where a buyer types, pastes, shares in or scans a store
 * code or link, then checks it against the platform's storefront rules. Input flows through
 * resolve, which opens tracking and preview links straight away or queries the buyer storefront
 * API on a single background thread through readShop. The result comes back to the UI thread and
 * becomes a dialog that opens the storefront in a browser or saves it. Saved stores live in the
 * "stores" shared preferences as code-to-name pairs, which renderSaved turns into buttons. The
 * lookup button's enabled state marks whether a request is in flight.
 */
package ir.torverix.buyer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ir.torverix.app.ScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A ComponentActivity, which the activity result launchers below rely on.
 */
public final class BuyerActivity extends ComponentActivity {
    /**
     * A store code is added as a path segment, and a link's host is sent as the host query
     * parameter.
     */
    private static final String API = "https://api.market.example/api/platform/buyer/storefronts";
    /**
     * A single thread runs lookups one after another, and onDestroy stops it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private EditText input; private Button lookup; private TextView status; private LinearLayout saved;
    /**
     * Both launchers are registered while fields are set up, so registration happens before the
     * activity starts. A scan with no result data is ignored, and a missing "code" extra is
     * dropped by resolve's null check.
     */
    private final ActivityResultLauncher<Intent> scan = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null) resolve(result.getData().getStringExtra("code"));
    });
    /**
     * If camera permission is denied, a status message is shown and the scanner stays closed.
     */
    private final ActivityResultLauncher<String> camera = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
        if (ok) openScanner(); else status.setText("برای اسکن اجازهٔ دوربین لازم است.");
    });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(Color.parseColor("#F3F7F3"));
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Adds 20 dp of padding on top of each system bar inset, so the content clears the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(c, (v, insets) -> { Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); int pad = Math.round(20 * getResources().getDisplayMetrics().density); v.setPadding(bars.left + pad, bars.top + pad, bars.right + pad, bars.bottom + pad); return insets; });
        root.addView(c); setContentView(root);
        TextView title = new TextView(this); title.setText("فروشگاه‌ها"); title.setTextColor(Color.WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(20), dp(22), dp(20), dp(22)); title.setBackground(surface("#16493E", "#27775F", 20)); title.setTextSize(26); c.addView(title);
        input = new EditText(this); input.setHint("کد فروشگاه یا لینک ویترین و پیگیری"); input.setSingleLine(true); input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setTextColor(Color.parseColor("#17342D")); input.setHintTextColor(Color.parseColor("#526A62")); input.setPadding(dp(14), dp(12), dp(14), dp(12)); input.setBackground(surface("#FFFFFF", "#FFFFFF", 12));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); ip.topMargin = dp(18); c.addView(input, ip);
        lookup = button(c, "یافتن فروشگاه", () -> resolve(input.getText().toString()));
        button(c, "باز کردن لینک پیگیری", () -> resolve(input.getText().toString()));
        button(c, "اسکن QR", () -> { if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openScanner(); else camera.launch(Manifest.permission.CAMERA); });
        status = new TextView(this); status.setTextColor(Color.parseColor("#264E42")); status.setPadding(0, dp(8), 0, dp(8)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); c.addView(status);
        saved = new LinearLayout(this); saved.setOrientation(LinearLayout.VERTICAL); c.addView(saved); renderSaved();
        // Shared text is imported only on first creation, so it is not imported again after a
        // configuration change.
        if (state == null) importLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); importLink(intent); }
    /**
     * Only ACTION_SEND text is copied into the field. The user still has to press a button to
     * resolve it.
     */
    private void importLink(Intent intent) { if (Intent.ACTION_SEND.equals(intent.getAction())) { String text = intent.getStringExtra(Intent.EXTRA_TEXT); if (text != null) input.setText(text.trim()); } }
    private void openScanner() { scan.launch(new Intent(this, ScanActivity.class).putExtra("title", "اسکن QR فروشگاه").putExtra("hint", "دوربین را روبه‌روی کد ویترین بگیرید").putExtra("close", "بستن").putExtra("torch", "چراغ")); }

    private void resolve(String raw) {
        // A disabled lookup button means a request is running. Clicks, scans and saved-store taps
        // made during that time are ignored.
        if (raw == null || !lookup.isEnabled()) return;
        String value = raw.trim();
        if (value.length() > 512) { status.setText("کد یا لینک فروشگاه معتبر نیست."); return; }
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        // Counts as https only with that scheme, a host, no user info, and either the default port
        // or port 443.
        boolean https = "https".equalsIgnoreCase(uri.getScheme()) && host != null && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        // A tracking link has the path /store/orders/ followed by 36 hex or dash characters and a
        // non-empty key query parameter.
        boolean tracking = https && uri.getPath() != null && uri.getPath().matches("/store/orders/[0-9a-fA-F-]{36}") && uri.getQueryParameter("key") != null && !uri.getQueryParameter("key").isEmpty();
        // A tracking link on a platform subdomain opens without a network check.
        if (tracking && host.matches("[a-z0-9][a-z0-9-]*\\.market\\.example")) { showTracking(value); return; }
        // A review preview link needs a platform subdomain and a 64-hex-character fragment, and it
        // asks for confirmation first.
        if (https && host.matches("[a-z0-9][a-z0-9-]*\\.market\\.example") && "/store/review".equals(uri.getPath()) && uri.getFragment() != null && uri.getFragment().matches("[0-9a-fA-F]{64}")) { confirmOpen(value); return; }
        String code = value.toLowerCase(Locale.ROOT);
        final String requestUrl;
        // A bare code is 2 to 63 lowercase letters, digits or hyphens that starts with a letter or
        // digit. For example, "Shop-1" becomes ".../storefronts/shop-1", while a URL fails on its
        // colon and slashes. Tracking links on other hosts and /store links are looked up by host.
        if (code.matches("[a-z0-9][a-z0-9-]{1,62}")) requestUrl = API + "/" + code;
        else if (tracking || (https && ("/store".equals(uri.getPath()) || "/store/".equals(uri.getPath())))) requestUrl = API + "?host=" + Uri.encode(uri.getHost());
        else { status.setText("کد یا لینک فروشگاه معتبر نیست."); return; }
        // The button is disabled before the request is submitted, and both the success and failure
        // callbacks turn it back on.
        lookup.setEnabled(false); status.setText("در حال یافتن فروشگاه…");
        network.submit(() -> {
            try {
                JSONObject shop = readShop(requestUrl);
                // A tracking link on a custom host opens only if the host of the storefront url
                // returned by the API matches it, ignoring case. Otherwise a domain-mismatch
                // message appears.
                runOnUiThread(() -> { if (!isDestroyed()) { lookup.setEnabled(true); status.setText(""); if (tracking && host.equalsIgnoreCase(Uri.parse(shop.optString("url")).getHost())) showTracking(value); else if (!tracking) showShop(shop); else status.setText("دامنهٔ لینک پیگیری با ویترین فروشگاه یکسان نیست."); } });
            } catch (Exception e) {
                // A 404 raised in readShop shows a not-found message. Any other failure, including
                // bad JSON, shows a retry message.
                runOnUiThread(() -> { if (!isDestroyed()) { lookup.setEnabled(true); status.setText(e instanceof FileNotFoundException ? "فروشگاه عمومی پیدا نشد." : "ارتباط برقرار نشد. دوباره تلاش کنید."); } });
            }
        });
    }

    private JSONObject readShop(String target) throws Exception {
        // Redirects are not followed, so a 3xx status fails the 200 check. Connecting and reading
        // each have a 10-second timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        // The size check runs before each write. A 16384-byte body parses, but one of 16385 bytes
        // throws.
        try { if (connection.getResponseCode() == 404) throw new FileNotFoundException(); if (connection.getResponseCode() != 200) throw new IOException(); try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[1024]; for (int read; (read = in.read(buffer)) != -1; ) { if (out.size() + read > 16 * 1024) throw new IOException(); out.write(buffer, 0, read); } return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)); } } finally { connection.disconnect(); }
    }

    private void showTracking(String url) { new AlertDialog.Builder(this).setTitle("پیگیری خصوصی سفارش").setMessage("صفحهٔ وضعیت سفارش در مرورگر باز می‌شود.").setPositiveButton("مشاهدهٔ وضعیت", (d, w) -> open(url)).setNegativeButton("انصراف", null).show(); }
    /**
     * A store with an empty name or code, or a url whose scheme is not exactly "https", is dropped
     * silently. Saving again under the same code replaces the stored name.
     */
    private void showShop(JSONObject shop) { String name = shop.optString("name"), code = shop.optString("code"), url = shop.optString("url"); if (name.isEmpty() || code.isEmpty() || !"https".equals(Uri.parse(url).getScheme())) return; new AlertDialog.Builder(this).setTitle(name).setMessage("خرید و پیگیری سفارش در مرورگر انجام می‌شود. لینک خصوصی پیگیری را پس از سفارش نگه دارید.")
        .setPositiveButton("باز کردن ویترین", (d, w) -> open(url)).setNeutralButton("ذخیرهٔ فروشگاه", (d, w) -> { getSharedPreferences("stores", MODE_PRIVATE).edit().putString(code, name).apply(); renderSaved(); }).setNegativeButton("بستن", null).show(); }
    private void confirmOpen(String url) { new AlertDialog.Builder(this).setTitle("پیش‌نمایش خصوصی").setMessage("ویترین آزمایشی در مرورگر باز می‌شود.").setPositiveButton("باز کردن", (d, w) -> open(url)).setNegativeButton("انصراف", null).show(); }
    /**
     * Rebuilds the whole list each time. The heading appears only if a store is saved. Tapping a
     * store looks up its code again, and a long press offers to remove it.
     */
    private void renderSaved() { saved.removeAllViews(); if (!getSharedPreferences("stores", MODE_PRIVATE).getAll().isEmpty()) { TextView t = new TextView(this); t.setText("فروشگاه‌های ذخیره‌شده"); t.setTextSize(17); t.setTextColor(Color.parseColor("#17342D")); t.setTypeface(Typeface.DEFAULT_BOLD); saved.addView(t); } getSharedPreferences("stores", MODE_PRIVATE).getAll().forEach((code, name) -> button(saved, String.valueOf(name), () -> resolve(code)).setOnLongClickListener(v -> { new AlertDialog.Builder(this).setMessage("فروشگاه از فهرست ذخیره‌شده حذف شود؟").setPositiveButton("حذف", (d, w) -> { getSharedPreferences("stores", MODE_PRIVATE).edit().remove(code).apply(); renderSaved(); }).setNegativeButton("انصراف", null).show(); return true; })); }
    /**
     * If no app can handle ACTION_VIEW, a status message appears instead of a crash.
     */
    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) { status.setText("مرورگر روی دستگاه در دسترس نیست."); } }
    /**
     * The primary colours are chosen by the label text. Any button labelled exactly like the
     * lookup button gets the dark style.
     */
    private Button button(LinearLayout parent, String text, Runnable action) { Button btn = new Button(this); btn.setText(text); btn.setAllCaps(false); btn.setTextSize(15); btn.setMinHeight(dp(48)); boolean primary = "یافتن فروشگاه".equals(text); btn.setTextColor(Color.parseColor(primary ? "#FFFFFF" : "#174638")); btn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(primary ? "#176353" : "#E0EEE6"))); btn.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(8); parent.addView(btn, lp); return btn; }
    /**
     * Rounds to the nearest pixel. For example, 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable surface(String first, String second, int radius) {
        // Runs from the first colour on the right to the second on the left. Passing two equal
        // colours, as the input field does, gives a solid fill.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.parseColor(first), Color.parseColor(second)});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Interrupts any request still running. Its UI callbacks check isDestroyed before touching
     * views.
     */
    @Override protected void onDestroy() { network.shutdownNow(); super.onDestroy(); }
}
