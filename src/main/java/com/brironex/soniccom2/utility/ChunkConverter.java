/*
 * Converts between semicolon-separated decimal fields, big-endian byte arrays and small bit
 * chunks. A format string such as "2;1" gives each field's byte width. messageToBytes and
 * bytesToMessage pack and unpack fields with it, while bytesToChunks and chunksToBytes split bytes
 * into bitsPerChunk-bit values and rebuild them. Bytes are held in short arrays as 0–255.
 */
package com.brironex.soniccom2.utility;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ChunkConverter {

    private static final String className = "ChunkConverter";
    private static final String userID = "0";

    /**
     * Writes x big-endian, taking the low 8 bits from the last slot backwards: 258 with howMany 2
     * gives [1, 2]. Any part of x above howMany bytes is dropped.
     */
    public static short[] longToBytes(long x, int howMany) {
        short[] bytes = new short[howMany];
        Log.d(className, "Converting long " + x + " to " + howMany + " bytes");
        for (int i = howMany; i > 0; i--) {
            bytes[i - 1] = (short) (x % 0x100);
            x = x / 0x100;
        }
        return bytes;
    }

    /**
     * Shifts the running total up a byte before adding each entry, so [1, 2] gives 258.
     */
    public static long bytesToLong(short[] bytes) {
        long number = 0;
        for (int i = 0; i < bytes.length; i++) {
            number *= 0x100;
            number += bytes[i];
        }
        Log.d(className, "Converted " + bytes.length + " bytes to " + "long " + number);
        return number;
    }

    /**
     * Takes remainders modulo 2^bitsPerChunk from the last chunk slot backwards, so with 2 bits,
     * 180 gives [2, 3, 1, 0]. The input array is divided in place, leaving a 0–255 entry at 0.
     */
    public static byte[] bytesToChunks(short[] bytes, int bitsPerChunk) {
        int chunksInOneByte = 8 / bitsPerChunk;
        short max = (short) Math.pow(2, bitsPerChunk);
        byte[] chunksBytes = new byte[bytes.length * chunksInOneByte];
        for (int i = 0; i < bytes.length; i++) {
            for (int j = chunksInOneByte; j > 0; j--) {
                chunksBytes[i * chunksInOneByte + j - 1] = (byte) (bytes[i] % max);
                bytes[i] = (short) (bytes[i] / max);
            }
        }

        Log.d(className, "Converted " + bytes.length + " bytes to " + chunksBytes.length + " chunks");
        Log.d(className, "Chunks: " + Arrays.toString(chunksBytes));

        return chunksBytes;
    }

    public static short[] chunksToBytes(byte[] chunksBytes, int bitsPerChunk) {
        int chunksInOneByte = 8 / bitsPerChunk;
        short max = (short) Math.pow(2, bitsPerChunk);
        // Trailing chunks that do not fill a whole byte are dropped.
        short[] answerBytes = new short[chunksBytes.length / chunksInOneByte];
        for (int i = 0; i < answerBytes.length * chunksInOneByte; i++) {
            // Each chunk shifts the byte up by bitsPerChunk bits before being added, so [2, 3, 1,
            // 0] with 2 bits rebuilds 180.
            answerBytes[i / chunksInOneByte] *= max;
            answerBytes[i / chunksInOneByte] += chunksBytes[i];
        }

        Log.d(className, "Chunks to convert: " + Arrays.toString(chunksBytes));
        Log.d(className, "Converted " + chunksBytes.length + " chunks to " + answerBytes.length + " bytes");
        return answerBytes;
    }

    /**
     * Returns false as soon as any field parses to zero; a non-numeric field makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static boolean checkInput(String message) {
        String[] range = message.split(";");
        for (int i = 0; i < range.length; i++) {
            if (Integer.valueOf(range[i]) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sum of a format's widths is a message's total byte length, e.g. "2;1" gives 3.
     */
    public static int sumBytes(String message) {
        String[] range = message.split(";");
        int sumBytes = 0;
        for (int i = 0; i < range.length; i++) {
            sumBytes += Integer.valueOf(range[i]);
        }
        return sumBytes;
    }

    /**
     * Fails when the strings split into different field counts, then applies the zero check to the
     * format only.
     */
    public static boolean checkInput(String message, String format) {
        String[] range = message.split(";");
        String[] input = format.split(";");
        if (range.length != input.length || range.length == 0) {
            return false;
        }
        return checkInput(format);
    }

    public static short[] messageToBytes(String message, String format) {
        Log.d(className, "Starting conversion of message: " + message);
        Log.d(className, "Format string of message: " + format);
        String[] msg = message.split(";");
        String[] input = format.split(";");
        List<short[]> messageBytes = new LinkedList<>();
        int size = 0;
        //Move between numbers
        for (int i = 0; i < input.length; i++) {
            // Each field is widened to exactly its format width, so "258;7" with "2;1" joins to
            // [1, 2, 7]. Only as many message fields as the format lists are read.
            short[] bytes = longToBytes(Long.parseLong(msg[i]), Integer.parseInt(input[i]));
            size += bytes.length;
            messageBytes.add(bytes);
        }
        short[] joinedBytes = new short[size];
        int index = 0;
        //Move between bytes of number
        for (short[] bytes : messageBytes) {
            for (int i = 0; i < bytes.length; i++) {
                joinedBytes[index] = bytes[i];
                index++;
            }
        }
        return joinedBytes;
    }

    public static String bytesToMessage(short[] bytes, String format) {
        Log.d(className, "Starting conversion of bytes");
        Log.d(className, "Format string of message: " + format);
        // Null unless the byte count equals the format's total width, which also keeps the copy
        // loop inside the array.
        if (sumBytes(format) != bytes.length) {
            return null;
        }
        List<String> messageNumbers = new LinkedList<>();
        String[] input = format.split(";");
        int index = 0;
        //Move between numbers
        for (int i = 0; i < input.length; i++) {
            short[] convertBytes = new short[Integer.parseInt(input[i])];
            //Move between bytes of number
            for (int j = 0; j < convertBytes.length; j++) {
                convertBytes[j] = bytes[index + j];
            }
            index += convertBytes.length;
            String number = Long.toString(bytesToLong(convertBytes));
            messageNumbers.add(number);
        }
        return TextUtils.join(";", messageNumbers);
    }

    /**
     * Masking with 0xFF turns a signed -1 into 255.
     */
    public static short[] byteToShort(byte[] mySignedBytes) {
        short[] unsignedSamples = new short[mySignedBytes.length];
        for (int i = 0; i < unsignedSamples.length; i++) {
            unsignedSamples[i] = (short) (0xFF & mySignedBytes[i]);
        }
        return unsignedSamples;
    }

    /**
     * The cast keeps the low 8 bits, so 255 becomes -1.
     */
    public static byte[] shortToByte(short[] myUnsignedShorts) {
        byte[] signedSamples = new byte[myUnsignedShorts.length];
        for (int i = 0; i < signedSamples.length; i++) {
            signedSamples[i] = (byte) myUnsignedShorts[i];
        }
        return signedSamples;
    }


}
