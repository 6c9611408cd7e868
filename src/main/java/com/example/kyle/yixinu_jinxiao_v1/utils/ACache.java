/*
 * Stores each entry as one file named by the key's hashCode, in a folder that get creates under
 * the app's cache directory. Every put goes through write, which lays down a type byte, an
 * eight-byte big-endian expiry and then the content. Every read goes through read, which checks
 * the expiry, deletes the file once it has expired, and returns the raw bytes so the typed getters
 * can skip the nine-byte header. A getter asked for the other type answers null.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A small file cache in the app's cache folder: one file a key, holding a string or a bitmap (as
 * PNG) and the time it expires. An entry put with a lifetime in seconds reads as null once that
 * time has passed; one put without a lifetime never expires.
 */
public class ACache {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The first byte holds the type tag, which lets getAsString and getAsBitmap refuse an entry of
     * the other kind.
     */
    private static final byte STRING = 'S';
    private static final byte BITMAP = 'B';
    private final File folder;

    private ACache(File folder) {
        this.folder = folder;
    }

    public static ACache get(Context context) {
        File folder = new File(context.getCacheDir(), "ACache");
        folder.mkdirs();
        return new ACache(folder);
    }

    public void put(String key, String value) {
        put(key, value, -1);
    }

    /**
     * saveTime is in seconds; a negative value stores expiry 0, which read treats as never
     * expiring.
     */
    public void put(String key, String value, int saveTime) {
        write(key, STRING, saveTime, value.getBytes(UTF8));
    }

    public void put(String key, Bitmap value) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        value.compress(Bitmap.CompressFormat.PNG, 100, png);
        write(key, BITMAP, -1, png.toByteArray());
    }

    public String getAsString(String key) {
        byte[] entry = read(key);
        // Offset 9 skips the type byte and the eight expiry bytes.
        return entry == null || entry[0] != STRING ? null : new String(entry, 9, entry.length - 9, UTF8);
    }

    public Bitmap getAsBitmap(String key) {
        byte[] entry = read(key);
        return entry == null || entry[0] != BITMAP ? null : BitmapFactory.decodeByteArray(entry, 9, entry.length - 9);
    }

    /** The entry as what was put: a String or a Bitmap; null when absent or expired. */
    public Object getAsObject(String key) {
        byte[] entry = read(key);
        if (entry == null) {
            return null;
        }
        // The typed getter calls read again, so expiry and type are checked a second time.
        return entry[0] == STRING ? getAsString(key) : getAsBitmap(key);
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    private File file(String key) {
        // The file name is the key's String hashCode in decimal and may carry a minus sign.
        return new File(folder, String.valueOf(key.hashCode()));
    }

    /** Entry layout: type byte, expiry time in ms (8 bytes, 0 = never), content. */
    private void write(String key, byte type, int saveTime, byte[] content) {
        // Example: saveTime 60 at time T ms gives T + 60000; the 1000L keeps the multiplication in
        // long.
        long expires = saveTime < 0 ? 0 : System.currentTimeMillis() + saveTime * 1000L;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            out.write(type);
            // Writes the expiry most significant byte first; OutputStream.write keeps only the low
            // eight bits of each shifted value.
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (expires >>> shift));
            }
            out.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private byte[] read(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] entry = bytes.toByteArray();
            // A file shorter than the header counts as absent.
            if (entry.length < 9) {
                return null;
            }
            long expires = 0;
            for (int i = 1; i < 9; i++) {
                // Rebuilds the big-endian long; the 0xFF mask stops a negative byte from
                // sign-extending over the higher bits.
                expires = (expires << 8) | (entry[i] & 0xFF);
            }
            // Expiry 0 means never; an expired file is deleted so later reads also find nothing.
            if (expires != 0 && System.currentTimeMillis() > expires) {
                file.delete();
                return null;
            }
            return entry;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
