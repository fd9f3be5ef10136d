/*
 * Plain stand-in for the NUI speech SDK's constants, with just the values that the app names.
 */
package com.alibaba.idst.nui;

public class Constants {
    public enum NuiEvent {
        EVENT_ASR_PARTIAL_RESULT,
        EVENT_ASR_RESULT,
        EVENT_SENTENCE_END,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_ASR_ERROR
    }

    public enum AudioState {
    }

    public enum NuiVprEvent {
    }

    public enum VadMode {
        TYPE_P2T
    }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE
    }
}
