/*
 * Stand-in for ML Kit's input image: keeps the image's luminance, turned upright by the given
 * rotation, for the ZXing decoder behind the BarcodeScanner stand-in. Only the members that
 * ScanActivity calls, and the ones that scanner reads.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    /** Rotates the width x height luminance clockwise by rotationDegrees (0, 90, 180 or 270). */
    private InputImage(byte[] y, int width, int height, int rotationDegrees) {
        boolean swap = rotationDegrees % 180 != 0;
        this.width = swap ? height : width;
        this.height = swap ? width : height;
        luminance = new byte[y.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x = col, r = row;
                if (rotationDegrees == 90) { x = height - 1 - row; r = col; }
                else if (rotationDegrees == 180) { x = width - 1 - col; r = height - 1 - row; }
                else if (rotationDegrees == 270) { x = row; r = width - 1 - col; }
                luminance[r * this.width + x] = y[row * width + col];
            }
        }
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            y[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        return new InputImage(y, w, h, rotationDegrees);
    }

    /** Reads the luminance (Y) plane of a YUV_420_888 frame. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int w = image.getWidth(), h = image.getHeight();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) y[row * w + col] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
        }
        return new InputImage(y, w, h, rotationDegrees);
    }

    public byte[] getLuminance() { return luminance; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
