/*
 * One static wrapper over android.util.Base64; NO_WRAP also drops the trailing newline.
 */
package com.alibaba.speech.util;

import android.util.Base64;

/**
 * 编码工具类：签名与摘要的字节按 Base64（不换行）编码。
 */
public class EncodingUtil {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
