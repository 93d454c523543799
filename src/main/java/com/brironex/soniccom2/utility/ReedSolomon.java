/*
 * Wraps ZXing's Reed-Solomon coder over the QR-code GF(256) field. encodeData appends
 * correctionBytes parity values after the data. decodeData corrects a received block and returns
 * it without the parity. Both return null for null, empty or over-256-value blocks, and decodeData
 * also returns null when decoding throws.
 */
package com.brironex.soniccom2.utility;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

/**
 * Library used for encoding and decoding Reed Solomon codes
 */
public class ReedSolomon {

    public static short[] encodeData(short[] data, int correctionBytes) {
        ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256);
        if (data == null || data.length == 0) {
            return null;
        }
        // A GF(256) codeword holds at most 256 symbols, data and parity together.
        if (data.length + correctionBytes > 256) {
            return null;
        }
        int[] intArray = new int[data.length + correctionBytes];
        for (int i = 0; i < data.length; i++) {
            // Only the low 8 bits of each value are kept.
            intArray[i] = data[i] & 0xFF;
        }
        // The encoder fills the last correctionBytes zeroed slots with parity.
        encoder.encode(intArray, correctionBytes);
        short[] enc_data = new short[intArray.length];
        for (int j = 0; j < intArray.length; j++) {
            enc_data[j] = (short) intArray[j];
        }
        return enc_data;
    }

    public static short[] decodeData(short[] data, int correctionBytes) {
        try {
            ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);
            //noinspection Duplicates
            if (data == null || data.length == 0) {
                return null;
            }
            if (data.length > 256) {
                return null;
            }
            int[] intArray = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                intArray[i] = data[i] & 0xFF;
            }
            // The last correctionBytes values are parity and are stripped from the answer.
            int dataBytes = data.length - correctionBytes;
            // Corrects intArray in place; too many errors make it throw, which the catch turns
            // into null.
            decoder.decode(intArray, correctionBytes);
            short[] answer = new short[Math.min(intArray.length, dataBytes)];
            for (int j = 0; j < answer.length; j++) {
                answer[j] = (short)intArray[j];
            }
            return answer;
        } catch (Exception e) {
            return null;
        }
    }
}
