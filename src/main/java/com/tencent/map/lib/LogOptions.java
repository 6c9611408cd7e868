package com.tencent.map.lib;

/**
 * Logging settings of a map: the level, as android.util.Log levels.
 */
public class LogOptions {
    private final int logLevel;

    public LogOptions(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
