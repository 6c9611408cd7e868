/*
 * Contract through which recording state, volume, 16-bit audio buffers and stop requests are
 * passed.
 */
package com.alibaba.speech.callback;

public interface RecorderCallback {
    boolean isRecording();
    void setVolume(int v);
    boolean isActive();
    void onAudioData(short[] buffer);
    void stop();
}
