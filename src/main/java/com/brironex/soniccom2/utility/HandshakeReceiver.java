/*
 * Listens on the microphone for a 2205 Hz tone. It opens a 44100 Hz mono 16-bit recorder and reads
 * up to 64 frames of 1024 samples. For each frame it finds the dominant frequency between 0 and
 * 10000 Hz and counts frames within 300 Hz of the tone. More than 21 such frames means the
 * handshake was heard.
 */
package com.brironex.soniccom2.utility;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Used for determining if a handshake signal (2205Hz) has been sent
 */
public class HandshakeReceiver {
    AudioRecord recorder;
    private short[] samples;
    /**
     * The FFT size matches frameSize, since dominantFreq reads one full frame.
     */
    private FFTHelper fft = new FFTHelper(1024);
    static final String inTag = "HandshakeReceiver";
    static final int frameRate = 44100;
    static final int times = 64;
    static final int needTimes = 8;
    static final int frameSize = 1024;
    static int HANDSHAKE_RECEIVED = 2205;

    /**
     * @return true if handshake signal was received while listening
     */
    public boolean isMessageReceived() {
        recorder = buildRecorder();
        Log.d(inTag, "Recorder initialized");
        Log.d(inTag, "Init state: " + recorder.getState());
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
            int handTimes = 0;
            samples = new short[frameSize];
            for (int i = 0; i < times; i++) {
                int returnCode = recorder.read(samples, 0, frameSize);
                // A read that returns no samples is retried without using up one of the 64
                // attempts.
                if (returnCode == 0) {
                    i--;
                    continue;
                }
                double freq = fft.dominantFreq(samples, 0, 10000);
                if (Math.abs(freq - HANDSHAKE_RECEIVED) < 300.) {
                    handTimes += 1;
                    if (handTimes > 21) {
                        // Pushing i past times ends the loop once the count is reached.
                        i = 100500;
                    }
                }
            }
            recorder.stop();
            // The recorder is released on both paths, so each call builds a new one.
            recorder.release();
            Log.d(inTag, "handTimes: " + handTimes);
            return (handTimes > 21);
        } else {
            Log.e(inTag, "recorder wasn't initialized");
            recorder.release();
            return false;
        }
    }

    private AudioRecord buildRecorder() {
        // The minimum buffer size reported for this rate and format becomes the recorder's buffer.
        int bufferSize = AudioRecord.getMinBufferSize(
                frameRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        return new AudioRecord(
                MediaRecorder.AudioSource.MIC, frameRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize
        );
    }
}
