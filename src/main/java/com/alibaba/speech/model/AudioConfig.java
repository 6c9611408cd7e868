/*
 * Audio settings held in the request params. Only format and sample rate have setters; every other
 * field keeps its initial value, such as pcm encoding and one channel.
 */
package com.alibaba.speech.model;

public class AudioConfig {

    private String version = "1.0";
    private String format = null;
    private String mode = "normal";
    /**
     * Kept as a string, not a number.
     */
    private String sampleRate = "16000";
    private String encoding = "pcm";
    private int bitDepth = 0;
    private int volume = 50;
    private int channels = 1;
    private int speed = 0;
    private int timeoutMs = -1;
    private int quality = 50;

    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setSampleRate(String sampleRate)
    {
        this.sampleRate = sampleRate;
    }
}
