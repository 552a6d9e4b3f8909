/*
 * Stand-in for ML Kit's scanner options: the formats to look for and the zoom suggestions, with only
 * the members that ScanActivity calls.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;
    final ZoomSuggestionOptions zoom;

    private BarcodeScannerOptions(int formats, ZoomSuggestionOptions zoom) { this.formats = formats; this.zoom = zoom; }

    public static class Builder {
        private int formats;
        private ZoomSuggestionOptions zoom;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public Builder setZoomSuggestionOptions(ZoomSuggestionOptions options) { zoom = options; return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats, zoom); }
    }
}
