/*
 * Stand-in for ML Kit's barcode scanning entry point, whose native decoder can't run here: only the
 * member that ScanActivity calls. The BarcodeScanner it returns decodes with ZXing.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(options); }
}
