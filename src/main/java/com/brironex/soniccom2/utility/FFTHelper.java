package com.brironex.soniccom2.utility;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Used for performing Fast Fourier Transform on audio samples and getting the dominant frequency
 */
public class FFTHelper {
    private FloatFFT_1D fft;
    private int signalSize;
    private float[] fftFreqs = null;
    private static final int frameRate = 44100;

    public FFTHelper(int signalSize) {
        this.fft = new FloatFFT_1D(signalSize);
        this.signalSize = signalSize;
        this.fftFreqs = new float[signalSize];
    }

    /**
     * Peak search over bins within the range. Start index is the bin of freqRangeEnd, so it
     * competes even if outside the range.
     */
    public double dominantFreq(short[] sample, double freqRangeStart, double freqRangeEnd) {
        fftFreqs = new float[signalSize];
        for (int i = 0; i < signalSize; i++) {
            // Scale samples to -1..1; sample must hold at least signalSize values.
            fftFreqs[i] = sample[i] / (float) Short.MAX_VALUE;
        }
        fft.realForward(fftFreqs);
        // realForward leaves bin k's real and imaginary parts at 2k and 2k + 1, so bins are
        // compared by magnitude at the even indices.
        int dominantFreqIndex = Math.min(sample.length - 1, indexFromFreq(freqRangeEnd)) / 2 * 2;
        for (int i = 0; i < signalSize; i += 2) {
            if (freqFromIndex(i) >= freqRangeStart && freqFromIndex(i) <= freqRangeEnd) {
                if (Math.hypot(fftFreqs[i], fftFreqs[i + 1])
                        > Math.hypot(fftFreqs[dominantFreqIndex], fftFreqs[dominantFreqIndex + 1])) {
                    dominantFreqIndex = i;
                }
            }
        }
        return freqFromIndex(dominantFreqIndex);
    }

    private int indexFromFreq(double freq) {
        // With 1024 samples at 44100 Hz a bin index maps to about 21.5 Hz, e.g. 2205 Hz gives
        // index 102.
        return (int) (signalSize * 2 * freq) / frameRate;
    }

    private double freqFromIndex(int i) {
        // Integer division truncates before the double conversion.
        return i * frameRate / (signalSize * 2);
    }

}
