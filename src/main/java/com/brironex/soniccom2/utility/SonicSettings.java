package com.brironex.soniccom2.utility;

public class SonicSettings {
    public final static int HEADER_CORRECTION_BYTES = 2;
    public final static int CORRECTION_BYTES = 4;
    public final static int VOID_SIZE = 1024; //Empty space between samples, ignore samples within this time
    public final static int SIGNAL_SIZE = 3072; //Full signal size in samples
    /**
     * Fade and silence together must fit within SIGNAL_SIZE for the envelope indices to be valid.
     */
    public final static int SMOOTH_END_SIZE = 128; //Size of fade out, must be less then void size
    public final static double HANDSHAKE_RECEIVED = 2205; //Handshake freq
    public final static short USER_ID = 1; //First one is system message source
    public final static int FRAME_RATE = 44100;
    /**
     * Number of simultaneous tones per sample, one chunk each.
     */
    public final static int THREADS = 2;
}
