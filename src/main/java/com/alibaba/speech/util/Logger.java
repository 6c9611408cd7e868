/*
 * Static wrapper around android.util.Log that drops messages when disabled or when their severity
 * is below the minimum level. The level starts at VERBOSE and this class never changes it, so in
 * practice the enabled flag does the filtering.
 */
package com.alibaba.speech.util;

import android.util.Log;

/**
 * 日志工具类。
 */
public class Logger
{

    private static Level level = Level.VERBOSE;
    /**
     * Shared by all callers in the process; disable silences every method below.
     */
    private static boolean enabled = true;

    /**
     * Declared from least to most severe; the checks compare ordinals, so reordering would change
     * the filtering.
     */
    public enum Level
    {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public static void enable()
    {
        enabled = true;
    }

    public static void disable()
    {
        enabled = false;
    }

    public static void debug(String tag, String message)
    {
        // Passes when the configured level's ordinal is at most DEBUG's, that is, VERBOSE or
        // DEBUG.
        if (enabled && level.ordinal() <= Level.DEBUG.ordinal())
        {

            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message)
    {
        if (enabled && level.ordinal() <= Level.INFO.ordinal())
        {

            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message)
    {
        if (enabled && level.ordinal() <= Level.WARNING.ordinal())
        {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message)
    {
        if (enabled && level.ordinal() <= Level.ERROR.ordinal())
        {
            Log.e(tag, message);
        }
    }

}
