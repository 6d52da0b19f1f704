package com.gardenor.soundrecorder;

/**
 * Hears Recorder's state changes (0: idle, 1: recording, 2: playing) and errors (1, 2).
 */
public interface RecorderListener {
    void onStateChanged(int state);

    void onError(int error);
}
