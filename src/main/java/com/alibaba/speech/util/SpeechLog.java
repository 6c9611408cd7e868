/*
 * Thin helpers that always write to android.util.Log under a "Speech"-prefixed tag, with no enable
 * switch or level check.
 */
package com.alibaba.speech.util;

import android.util.Log;

public class SpeechLog {
    public static void info(String message){
        Log.i("Speech", message );
    }

    /**
     * The tag is appended directly, so tag "Net" logs as "SpeechNet".
     */
    public static void infoWithTag(String tag, String message){
        Log.i("Speech" + tag, message);
    }

    /**
     * Passes the throwable so its stack trace is logged with the message.
     */
    public static void errorWithCause(String message, Throwable thr){
        Log.e("Speech", message, thr);
    }

    public static void error(String error){
        Log.e("Speech", error);
    }

    public static void debugWithTag(String tag, String message){
        Log.d("Speech" + tag, message);
    }

    public static void errorWithTag(String tag, String message){
        Log.e("Speech" + tag, message);
    }
}
