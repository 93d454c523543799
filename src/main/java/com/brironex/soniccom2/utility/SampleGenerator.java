/*
 * Turns a chunk array into audio frames. Each frame is SIGNAL_SIZE samples and sums THREADS sine
 * tones, one per chunk, taking consecutive chunks in groups of THREADS. Every tone gets a separate
 * band of chunkValues + 1 frequency steps, and its chunk value moves it up that many steps. All
 * frames share one envelope: full amplitude, a sine fade over SMOOTH_END_SIZE samples, then
 * VOID_SIZE samples of silence.
 */
package com.brironex.soniccom2.utility;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import static com.brironex.soniccom2.utility.SonicSettings.FRAME_RATE;
import static com.brironex.soniccom2.utility.SonicSettings.SIGNAL_SIZE;
import static com.brironex.soniccom2.utility.SonicSettings.SMOOTH_END_SIZE;
import static com.brironex.soniccom2.utility.SonicSettings.THREADS;
import static com.brironex.soniccom2.utility.SonicSettings.VOID_SIZE;

/**
 * Class that generates the samples for full signal
 */
public class SampleGenerator {

    private int chunkValues;
    private double freqStep, freqStart;
    private static final String className = "SampleGenerator";

    public SampleGenerator(int freqStart, int step, int bitsPerChunk) {
        this.freqStep = step;
        this.freqStart = freqStart;
        chunkValues = (int) Math.pow(2, bitsPerChunk);
    }

    public List<short[]> chunksToSignals(byte[] fullSignal) {
        List<short[]> audioSamples = new LinkedList<>();
        // Integer division drops trailing chunks that do not fill a whole frame.
        int amountSamples = (fullSignal.length) / THREADS;
        Log.d(className, "==== Starting generation of samples ====");
        double[] envelope = new double[SIGNAL_SIZE];
        //All samples
        for (int i = 0; i < SIGNAL_SIZE - VOID_SIZE - SMOOTH_END_SIZE; i++)
            envelope[i] = 1.0;
        double smoothEnvelope = Math.PI / 2;
        //Smoothing
        final double toZeroTime = Math.PI / (2 * SMOOTH_END_SIZE);
        // The phase starts at pi/2 and falls by pi/(2*SMOOTH_END_SIZE) per sample, so the fade
        // reaches sin(0) = 0 on its last sample.
        for (int i = SIGNAL_SIZE - VOID_SIZE - SMOOTH_END_SIZE; i < SIGNAL_SIZE - VOID_SIZE; i++) {
            smoothEnvelope -= toZeroTime;
            envelope[i] = Math.sin(smoothEnvelope);
        }
        //End of sample
        for (int i = SIGNAL_SIZE - VOID_SIZE; i < SIGNAL_SIZE; i++)
            envelope[i] = 0.0;

        //Go through full signal array, generate each sample
        //Move between samples
        for (int sampleNum = 0; sampleNum < amountSamples; sampleNum++) {
            short[] currentSignal = new short[SIGNAL_SIZE];
            Log.d(className, "---- Generating sample #" + sampleNum + ":");
            //Move between threads, each adds its own tone to the sample
            for (int threadNum = 0; threadNum < THREADS; threadNum++) {
                Log.d(className, "Thread #" + threadNum + ":");
                int index = sampleNum * THREADS + threadNum;
                // With freqStart 1000, step 100 and 2 bits (4 values), thread 1's band starts at
                // 1000 + 100 * 5 = 1500 Hz, and chunk 3 plays at 1800 Hz.
                double frequency = freqStart + freqStep * (chunkValues + 1) * threadNum;
                frequency += freqStep * fullSignal[index];
                Log.d(className, "Current chunk #" + index + ": " + fullSignal[index] + "; Frequency: " + frequency);
                double frequency_increment = increment(frequency);
                double time = 0;
                //Move inside sample
                for (int i = 0; i < currentSignal.length; i++) {
                    //value range is -1..1
                    double value = Math.sin(time) * envelope[i];
                    // Each tone is scaled to half of Short.MAX_VALUE, so two tones at full
                    // envelope sum to at most 32766 and stay within short range.
                    currentSignal[i] += (short) (value * (Short.MAX_VALUE / 2));
                    time = (time + frequency_increment) % (2 * Math.PI);
                }
            }
            audioSamples.add(currentSignal);
        }
        return audioSamples;
    }

    /**
     * Radians advanced per sample: 2205 Hz gives 2pi * 2205 / 44100 = pi/10, a 20-sample period.
     */
    public static double increment(double frequency) {
        return 2 * Math.PI * frequency / FRAME_RATE;
    }
}
