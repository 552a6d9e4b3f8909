/*
 * Stand-in for ML Kit's zoom suggestion options: the callback that applies a suggested zoom ratio and
 * its ceiling, with only the members that ScanActivity calls. The ZXing decoder behind this stand-in
 * makes no zoom suggestions.
 */
package com.google.mlkit.vision.barcode;

public class ZoomSuggestionOptions {
    final ZoomCallback callback;
    final float maxSupportedZoomRatio;

    private ZoomSuggestionOptions(ZoomCallback callback, float maxSupportedZoomRatio) { this.callback = callback; this.maxSupportedZoomRatio = maxSupportedZoomRatio; }

    public interface ZoomCallback {
        boolean setZoomRatio(float zoomRatio);
    }

    public static class Builder {
        private final ZoomCallback callback;
        private float maxSupportedZoomRatio = 1f;

        public Builder(ZoomCallback callback) { this.callback = callback; }

        public Builder setMaxSupportedZoomRatio(float ratio) { maxSupportedZoomRatio = ratio; return this; }

        public ZoomSuggestionOptions build() { return new ZoomSuggestionOptions(callback, maxSupportedZoomRatio); }
    }
}
