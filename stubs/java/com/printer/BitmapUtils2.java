/*
 * Stand-in for the Bluetooth printer SDK's image helpers (the SDK is not served): they turn a
 * picture into ESC/POS raster bytes (GS v 0).
 */
package com.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BitmapUtils2 {

    /** Scales the picture to maxWidth rounded down to a multiple of align, keeping its aspect. */
    public static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int align) {
        int width = Math.max(align, maxWidth / align * align);
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        canvas.drawColor(Color.WHITE);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Pure black and white: pixels darker than mid-grey become black. */
    public static Bitmap toMonochrome(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.red(pixels[i]) < 128 ? Color.BLACK : Color.WHITE;
        }
        Bitmap mono = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mono.setPixels(pixels, 0, width, 0, 0, width, height);
        return mono;
    }

    /** GS v 0 m xL xH yL yH, then one bit a dot (1 = black), width dots a row. */
    public static byte[] toRasterBytes(Bitmap bitmap, int width, int mode) {
        int rowBytes = (width + 7) / 8;
        int height = bitmap.getHeight();
        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = (byte) mode;
        out[4] = (byte) (rowBytes & 0xFF);
        out[5] = (byte) ((rowBytes >> 8) & 0xFF);
        out[6] = (byte) (height & 0xFF);
        out[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width && x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
