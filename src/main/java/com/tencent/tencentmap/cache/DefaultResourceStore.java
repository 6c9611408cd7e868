package com.tencent.tencentmap.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * The resource cache behind StoreManager: one file an id, in the app's cache folder, holding the
 * bytes and the cache text they were stored under (the name of the cache that owns them, e.g.
 * "androidsdk" for the SDK's tiles). get(id) answers whatever is stored; get(id, cacheText) only
 * what was stored under that cache text. An unknown id answers null.
 */
public class DefaultResourceStore implements ResourceStore {
    private File folder;

    @Override
    public void init(Context context) {
        folder = new File(context.getCacheDir(), "tencentmap_store");
        folder.mkdirs();
    }

    @Override
    public EncodedData get(String id) throws Exception {
        return read(id, null);
    }

    @Override
    public EncodedData get(String id, String cacheText) throws Exception {
        return read(id, cacheText == null ? "" : cacheText);
    }

    @Override
    public EncodedData put(String id, String cacheText, byte[] bytes) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(id)));
        try {
            out.writeUTF(cacheText == null ? "" : cacheText);
            out.write(bytes);
        } finally {
            out.close();
        }
        EncodedData data = new EncodedData();
        data.data = bytes;
        return data;
    }

    private EncodedData read(String id, String cacheText) throws Exception {
        File file = file(id);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            String storedText = in.readUTF();
            if (cacheText != null && !cacheText.equals(storedText)) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            EncodedData data = new EncodedData();
            data.data = bytes.toByteArray();
            return data;
        } finally {
            in.close();
        }
    }

    /** The file of an id is named by the id's SHA-256, so different ids keep different files. */
    private File file(String id) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"))) {
            name.append(String.format("%02x", b));
        }
        return new File(folder, name.toString());
    }
}
