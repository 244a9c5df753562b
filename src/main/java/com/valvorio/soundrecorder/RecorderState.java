/*
 * Lifecycle states that AudioRecorder moves through, set by each of its calls.
 */
package com.valvorio.soundrecorder;

public enum RecorderState {
    INITIALIZING, READY, RECORDING, PAUSED, STOPPED, ERROR
}
