/*
 * Stand-in for ML Kit's barcode scanner, whose native decoder can't run here: decoding is handed on
 * to ZXing, limited to the formats that the options name. process decodes on the scanner's own
 * thread, and a Task listener added without an executor is called on the main thread.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner implements Closeable {
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);
    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
    }

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Only the format flags are read from the options. The zoom suggestion is never acted on in
     * this stub, whereas ML Kit calls its zoom callback.
     */
    BarcodeScanner(BarcodeScannerOptions options) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        FORMATS.forEach((format, flag) -> { if ((options.formats & flag) != 0) formats.add(format); });
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(executor, () -> {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(image.getLuminance(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
            List<Barcode> codes = new ArrayList<>();
            try {
                // Each Barcode here is built from the decoded text alone, whereas ML Kit's also
                // reports format, bounds and corner points.
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) codes.add(new Barcode(r.getText()));
            } catch (NotFoundException none) {
                // No code in this image: an empty list, as ML Kit gives.
            }
            return codes;
        });
    }

    @Override public void close() { executor.shutdown(); }
}
