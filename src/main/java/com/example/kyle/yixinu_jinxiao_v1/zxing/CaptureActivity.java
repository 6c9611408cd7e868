/*
 * Stand-in for the scanner's camera part: the newest camera picture takes the place of camera
 * frames (see the README's stand-ins); zxing decodes it.
 */
package com.example.kyle.yixinu_jinxiao_v1.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code or barcode from the camera's frame and answers RESULT_OK with its text in extra
 * "result"; a frame without a code answers RESULT_CANCELED. The frame is the newest picture the
 * device's camera has left in its folder (DCIM).
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(newestFrame());
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        }
        finish();
    }

    private File newestFrame() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    static String decode(File picture) {
        Bitmap bitmap = picture == null ? null : BitmapFactory.decodeFile(picture.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
