/*
 * Runs a full-screen camera barcode scanner and hands each accepted code back to the caller.
 * onCreate reads the intent extras and builds the view tree in code. It then either binds CameraX
 * preview and analysis, or, in debuggable builds given a test image path, scans that one bitmap
 * instead. Camera frames go to ML Kit on a single background thread, and results arrive in
 * onBarcodes. That method picks the first non-blank value, drops repeats, beeps and vibrates, then
 * finishes with the code or, in continuous mode, shows it and passes it to the static listener.
 * The done flag stops further handling once a result, cancel or failure has been issued.
 */
package ir.torverix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Camera barcode scanner; returns the code via the result intent and a static listener (continuous mode). */
public class ScanActivity extends ComponentActivity {

    /**
     * Intent extra keys. Title, hint, close and torch carry label text, and a missing label shows
     * as empty text. EXTRA_CODE is the key of the scanned value in the result intent.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HINT = "hint";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CLOSE = "close";
    public static final String EXTRA_TORCH = "torch";
    public static final String EXTRA_CONTINUOUS = "continuous";
    /** Debug hook: score a local image through the same pipeline instead of using the live camera.
     *  Only honoured in debuggable builds, so it is inert in the release app. */
    public static final String EXTRA_TEST_IMAGE = "testImage";

    private static final long REPEAT_MS = 2000;            // the same code is ignored until unseen this long
    private static final float MAX_AUTO_ZOOM = 5f;         // auto-zoom ceiling; further only via pinch

    /** Receives each scanned code in continuous mode. */
    static volatile Consumer<String> listener;

    private PreviewView previewView;
    private Camera camera;
    private BarcodeScanner scanner;
    private TextView lastView;
    private Button torchButton;
    private ToneGenerator tone;

    /**
     * One thread, so frames reach analyze one after another; with KEEP_ONLY_LATEST, frames that
     * arrive while one is still open are dropped rather than queued.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * Last accepted code and when it was last seen, on the elapsedRealtime clock; used only for
     * repeat suppression in onBarcodes.
     */
    private String lastCode;
    private long lastAt;
    /**
     * Set once a result, cancel or failure has been issued, so later frames and callbacks return
     * early.
     */
    private boolean done;
    private boolean continuous;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        continuous = intent.getBooleanExtra(EXTRA_CONTINUOUS, false);
        // If the tone generator cannot be built, tone stays null and signal only vibrates.
        try { tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80); } catch (RuntimeException ignored) {}

        setContentView(buildLayout(intent));
        String test = intent.getStringExtra(EXTRA_TEST_IMAGE);
        // FLAG_DEBUGGABLE gates the test path, so a release build always takes the camera branch
        // even when the extra is set.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug && test != null) {
            // The test path builds a scanner without zoom suggestions, since no camera is bound to
            // zoom.
            scanner = BarcodeScanning.getClient(scannerOptions().build());
            scanTestImage(test);
        } else {
            startCamera();
        }
    }

    /** Retail linear formats (UPC/EAN, ITF, Code 39/93/128, Codabar) plus QR and Data Matrix. */
    private BarcodeScannerOptions.Builder scannerOptions() {
        return new BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_ITF, Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE);
    }

    /**
     * Stacks preview, aim overlay and a vertical chrome column in one FrameLayout, each filling
     * the parent; later children draw on top.
     */
    private View buildLayout(Intent intent) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(previewView, match());

        // Tap to focus, pinch to zoom, both through the camera controls.
        root.setOnTouchListener(zoomAndFocus());
        // Aim overlay sits above the preview but below the chrome.
        root.addView(new AimOverlay(this), match());

        LinearLayout chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        root.addView(chrome, match());

        // Top bar: title and close button.
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = text(intent.getStringExtra(EXTRA_TITLE), 18);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginEnd(dp(12));
        top.addView(title, titleParams);
        Button close = button(intent.getStringExtra(EXTRA_CLOSE));
        close.setOnClickListener(v -> cancel());
        top.addView(close);
        chrome.addView(top);

        // Weighted empty spacer takes all remaining height, keeping the top bar at the top and the
        // bottom bar at the screen bottom.
        chrome.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Bottom bar: hint, last scanned code and torch button.
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(dp(16), dp(12), dp(16), dp(20));
        TextView hint = text(intent.getStringExtra(EXTRA_HINT), 15);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint);
        lastView = text("", 20);
        lastView.setGravity(Gravity.CENTER);
        lastView.setTextColor(Color.rgb(134, 239, 172));
        lastView.setPadding(0, dp(8), 0, dp(8));
        lastView.setTextDirection(View.TEXT_DIRECTION_LTR); // keep digit order in RTL
        bottom.addView(lastView);
        torchButton = button(intent.getStringExtra(EXTRA_TORCH));
        torchButton.setVisibility(View.GONE); // shown only if the camera actually has a flash unit
        torchButton.setOnClickListener(v -> toggleTorch());
        bottom.addView(torchButton);
        chrome.addView(bottom);

        // One listener wraps the whole chrome and pads each end for the system bars, so the layout
        // fits notches and nav bars on edge-to-edge devices.
        ViewCompat.setOnApplyWindowInsetsListener(chrome, (v, insets) -> {
            Insets sys = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Padding the chrome rather than the root keeps the preview and overlay full-bleed
            // behind the system bars.
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return insets;
        });
        return root;
    }

    /**
     * Setup runs when the provider future completes, on the main executor, so the view and camera
     * fields are touched on the UI thread.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                // The listener runs only after completion, so get returns at once; a failed future
                // throws into the catch below.
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Asks for 1920x1080 analysis frames, falling back to the closest higher, then
                // lower, size.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(new ResolutionSelector.Builder()
                                .setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                                .build())
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                // Clears earlier bindings so this bind does not conflict with use cases already
                // bound to this lifecycle.
                provider.unbindAll();
                CameraSelector selector = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                        ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
                camera = provider.bindToLifecycle(this, selector, preview, analysis);

                if (camera.getCameraInfo().hasFlashUnit()) torchButton.setVisibility(View.VISIBLE);

                // Device-adaptive auto-zoom, capped at MAX_AUTO_ZOOM. Configured only when zoom is available.
                float maxZoom = Math.min(MAX_AUTO_ZOOM, maxZoomRatio());
                BarcodeScannerOptions.Builder options = scannerOptions();
                // Example: a device reporting 8x gets a 5x ceiling; a zoom state with no value yet
                // yields 1f, so no zoom suggestions are set.
                if (maxZoom > 1f) {
                    // ML Kit calls this with a suggested ratio; returning false reports the zoom
                    // was not applied, which happens only when no camera is bound.
                    options.setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(ratio -> {
                                Camera c = camera;
                                if (c == null) return false;
                                c.getCameraControl().setZoomRatio(ratio);
                                return true;
                            })
                            .setMaxSupportedZoomRatio(maxZoom)
                            .build());
                }
                // The scanner exists before the analyzer is attached, so analyze never sees it
                // null.
                scanner = BarcodeScanning.getClient(options.build());

                analysis.setAnalyzer(analysisExecutor, this::analyze);
            } catch (Exception e) {
                // Any exception from the provider or binding ends the activity through fail,
                // carrying the message.
                fail("camera unavailable: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs on the analysis thread. Every path must close the ImageProxy, since CameraX withholds
     * new frames until it is closed; the complete listener closes it after both success and
     * failure.
     */
    private void analyze(ImageProxy imageProxy) {
        if (done || imageProxy.getImage() == null) { imageProxy.close(); return; }
        // Passing the frame rotation lets ML Kit decode codes upright whatever the device
        // orientation.
        InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
        scanner.process(image)
                .addOnSuccessListener(this::onBarcodes)
                .addOnCompleteListener(task -> imageProxy.close());
    }

    /**
     * Decodes the file with zero rotation and feeds the result through onBarcodes; an empty result
     * shows a dash so the run visibly finished.
     */
    private void scanTestImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) { fail("test image not readable: " + path); return; }
        scanner.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(codes -> { onBarcodes(codes); if (codes.isEmpty()) lastView.setText("-"); })
                .addOnFailureListener(e -> fail(e.getMessage()));
    }

    /**
     * Handles detections on the main thread, where Task listeners without an executor deliver.
     * Only the first code with a non-blank raw value is used, trimmed.
     */
    private void onBarcodes(List<Barcode> codes) {
        if (done) return;
        String code = null;
        for (Barcode b : codes) {
            if (b.getRawValue() != null && !b.getRawValue().trim().isEmpty()) { code = b.getRawValue().trim(); break; }
        }
        if (code == null) return;

        // Suppress the same code while it keeps being seen within REPEAT_MS.
        long now = SystemClock.elapsedRealtime();
        // Each repeat sighting moves lastAt forward, so a code held in view stays suppressed.
        // Example: seen at 0, 1500 and 3000 ms it fires once; only a gap of 2000 ms or more lets
        // it fire again. A different code fires at once.
        if (code.equals(lastCode) && now - lastAt < REPEAT_MS) { lastAt = now; return; }
        lastCode = code;
        lastAt = now;

        signal();

        // Zoom returns to 1x so auto-zoom starts fresh for the next item; the volatile listener is
        // read once into a local so it cannot turn null between the check and the call.
        if (continuous) {
            // Stay open; push each new code to the listener; auto-zoom resets for the next item.
            lastView.setText("✓ " + code);
            Camera c = camera;
            if (c != null) c.getCameraControl().setZoomRatio(1f);
            Consumer<String> l = listener;
            if (l != null) l.accept(code);
        } else {
            // done is set before finish so frames already in flight are ignored and the result is
            // set only once.
            done = true;
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODE, code));
            finish();
        }
    }

    /**
     * Reads the zoom state's current LiveData value; with no camera or no value yet it reports 1f,
     * meaning no zoom range.
     */
    private float maxZoomRatio() {
        ZoomState state = camera == null ? null
                : camera.getCameraInfo().getZoomState().getValue();
        return state == null ? 1f : state.getMaxZoomRatio();
    }

    /**
     * Every touch goes to the pinch detector first; a quick release that is not part of a pinch
     * becomes a tap to focus.
     */
    private View.OnTouchListener zoomAndFocus() {
        ScaleGestureDetector pinch = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        Camera c = camera;
                        ZoomState zs = c == null ? null
                                : c.getCameraInfo().getZoomState().getValue();
                        if (zs == null) return false;
                        // Scales the current ratio by the gesture factor and clamps to the camera
                        // range. Example: at 2x a factor of 1.1 gives 2.2x, but at 4.8x on a 5x
                        // camera it gives 5x.
                        float next = Math.max(zs.getMinZoomRatio(),
                                Math.min(zs.getMaxZoomRatio(), zs.getZoomRatio() * d.getScaleFactor()));
                        c.getCameraControl().setZoomRatio(next);
                        return true;
                    }
                });
        return (v, e) -> {
            pinch.onTouchEvent(e);
            // A tap is an ACTION_UP under 300 ms after the down event with no pinch in progress;
            // longer presses never trigger focus.
            if (e.getAction() == MotionEvent.ACTION_UP && !pinch.isInProgress()
                    && e.getEventTime() - e.getDownTime() < 300 && camera != null) {
                // Converts the touch position in view coordinates into a metering point for the
                // camera.
                MeteringPoint point = previewView.getMeteringPointFactory().createPoint(e.getX(), e.getY());
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
                v.performClick();
            }
            // Always consumes the event so the root keeps receiving the rest of each gesture.
            return true;
        };
    }

    private void signal() {
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
        previewView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * A torch state with no value counts as off, so the first tap turns the torch on.
     */
    private void toggleTorch() {
        if (camera == null) return;
        Integer state = camera.getCameraInfo().getTorchState().getValue();
        boolean on = state == null || state == TorchState.OFF;
        camera.getCameraControl().enableTorch(on);
    }

    private void cancel() {
        done = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Unlike cancel, the result carries the message under the error key, so callers tell the two
     * cancelled outcomes apart by that extra.
     */
    private void fail(String message) {
        done = true;
        setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread, then releases the scanner and tone, either of which may be
        // null if setup never reached it.
        analysisExecutor.shutdown();
        if (scanner != null) scanner.close();
        if (tone != null) tone.release();
    }

    /** Translucent aim frame. A punched transparent window shows the real image; a rounded corner
     *  frame and a scan line mark where to aim. Decorative only -- analysis still sees the full frame. */
    private static class AimOverlay extends View {
        private final Paint dim = new Paint();
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint();

        AimOverlay(Context ctx) {
            super(ctx);
            // A software layer gives the overlay its own buffer, so CLEAR erases only the dim fill
            // drawn by this view and the preview shows through.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(0x88000000);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            float d = ctx.getResources().getDisplayMetrics().density;
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3 * d);
            frame.setColor(Color.WHITE);
            line.setColor(0xFFEF4444);
            line.setStrokeWidth(2 * d);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Wide and short: real barcodes are wider than tall, so this matches their aspect.
            float frameW = Math.min(w * 0.85f, h * 1.2f);
            // Height is 55% of the width, capped at 45% of view height. Example: on 1080x1920,
            // frameW is min(918, 2304) = 918 and frameH is min(504.9, 864) = 504.9, centred.
            float frameH = Math.min(frameW * 0.55f, h * 0.45f);
            float left = (w - frameW) / 2f, top = (h - frameH) / 2f, right = left + frameW, bottom = top + frameH;
            float radius = 16 * getResources().getDisplayMetrics().density;
            canvas.drawRect(0, 0, w, h, dim);
            RectF box = new RectF(left, top, right, bottom);
            // Order matters: dim everything, punch the window out, then stroke the border;
            // clearing last would erase the border too.
            canvas.drawRoundRect(box, radius, radius, clear);
            canvas.drawRoundRect(box, radius, radius, frame);
            // The scan line crosses the vertical middle, inset by the corner radius at each end.
            canvas.drawLine(left + radius, (top + bottom) / 2f, right - radius, (top + bottom) / 2f, line);
        }
    }

    /**
     * Shared label style: white, sized in sp, with a dark shadow so it reads over a bright
     * preview; null text becomes empty.
     */
    private TextView text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s == null ? "" : s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        return t;
    }
    /**
     * Pill-shaped button with a translucent dark fill and light outline, at least 48 dp tall.
     */
    private Button button(String s) {
        Button b = new Button(this);
        b.setText(s == null ? "" : s);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setStroke(dp(1), 0xCCFFFFFF);
        bg.setCornerRadius(dp(24));
        b.setBackground(bg);
        b.setPadding(dp(20), 0, dp(20), 0);
        b.setMinHeight(dp(48));
        return b;
    }
    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * Converts dp to pixels by screen density, rounded. Example: 16 dp at density 2.75 is 44 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
