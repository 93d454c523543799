/*
 * Listens on the microphone for an audio message sent as tones and decodes it. A background loop
 * reads 1024-sample blocks and first waits for the preamble tone pattern. It then keeps every
 * third block, turns each kept block into chunk values by finding the strongest frequency in each
 * thread's band, and Reed-Solomon decodes first a header and then the message. Only one receive or
 * transmit can run at a time, through the shared busy flag in AnswerSender. After a successful
 * decode, the results go to the callback, the busy flag is cleared and an acknowledgement tone is
 * played.
 */
package com.brironex.soniccom2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.brironex.soniccom2.helper.SonicCallback;
import com.brironex.soniccom2.utility.AnswerSender;
import com.brironex.soniccom2.utility.ChunkConverter;
import com.brironex.soniccom2.utility.FFTHelper;
import com.brironex.soniccom2.utility.ReedSolomon;
import com.brironex.soniccom2.utility.SampleGenerator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static com.brironex.soniccom2.utility.SonicSettings.CORRECTION_BYTES;
import static com.brironex.soniccom2.utility.SonicSettings.FRAME_RATE;
import static com.brironex.soniccom2.utility.SonicSettings.HANDSHAKE_RECEIVED;
import static com.brironex.soniccom2.utility.SonicSettings.HEADER_CORRECTION_BYTES;
import static com.brironex.soniccom2.utility.SonicSettings.THREADS;
import static com.brironex.soniccom2.utility.SonicSettings.USER_ID;

public class SonicReceiver {
    private static String className = "SonicReceiver";
    private SonicCallback answerSender;
    private int bitsPerChunk;
    private int chunkValues;
    private FFTHelper fft;
    private int headerSize;
    private int startFreq;
    private int step;
    private AudioRecord recorder = null;
    private SampleGenerator sampleGenerator = null;
    private boolean recording = false;
    /**
     * Expected chunk values of the preamble, compared position by position in isPreambula.
     * SonicTransmitter sends the same pattern.
     */
    private byte[] preambula = {2, 2, 0, 0, 2, 2, 0, 0};

    public SonicReceiver(SonicCallback callback, int startFreq, int step, int bitsPerChunk) {
        this.startFreq = startFreq;
        this.step = step;
        this.bitsPerChunk = bitsPerChunk;
        // Number of distinct values one chunk can hold, for example 2 bits gives 4. It sets the
        // width of each thread's frequency band in signalsToChunks.
        this.chunkValues = (int) Math.pow(2.0d, bitsPerChunk);
        this.recording = false;
        this.answerSender = new AnswerSender(callback);
        this.fft = new FFTHelper(1024);
        this.sampleGenerator = new SampleGenerator(startFreq, step, bitsPerChunk);
        // Number of kept blocks that make up the header, for example 16 / 2 = 8 when bitsPerChunk
        // is 2.
        this.headerSize = 16 / bitsPerChunk;
    }

    public void startReceiver() {
        // setBusy(true) returning false means another transmit or receive holds the shared flag,
        // so nothing is started.
        if (!AnswerSender.setBusy(true)) {
            this.answerSender.onSonicError(SonicCallback.ERROR_ALREADY_RUNNING);
            return;
        }
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FRAME_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(FRAME_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            // The flag was taken above, so it must be released on this early exit or later runs
            // would report already running.
            AnswerSender.setBusy(false);
            this.answerSender.onSonicError(SonicCallback.ERROR_RECORDING);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SonicReceiver.this.receiverLoop();
            }
        }).start();
    }

    private void receiverLoop() {
        // In stage 0 this is a sliding window of raw blocks; in stages 1 and 2 it holds only the
        // kept blocks of the header or message.
        List<short[]> recordedData = new LinkedList<>();
        int signalsRemaining = this.headerSize;
        this.recorder.startRecording();
        this.recording = true;
        this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_RECSTART);
        // 0: waiting for preamble, 1: reading header, 2: reading message
        int stage = 0;
        int skip = 0;
        int chunkCount = 1;
        short[] signal = new short[1024];
        while (this.recording) {
            int samplesRead = this.recorder.read(signal, 0, signal.length);
            if (samplesRead <= 0) {
                // After stop the read fails on the released recorder; stop has ended the run.
                if (stop()) {
                    this.answerSender.onSonicError(SonicCallback.ERROR_RECORDING);
                }
                return;
            }
            if (stage == 0) {
                recordedData.add(signal.clone());
                // Keeps the window at the last 10 blocks. isPreambula samples indices 0, 3, 6 and
                // 9, which gives four blocks spaced three apart.
                if (recordedData.size() > 10) {
                    recordedData.remove(0);
                    if (isPreambula(recordedData)) {
                        this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_PREAMBULA);
                        recordedData.clear();
                        stage = 1;
                        skip = 0;
                        chunkCount = 1;
                    }
                }
                continue;
            }
            // Keeps only the third block of each group of three, the same spacing that isPreambula
            // uses. skip restarts at 0 after a preamble, so the first kept block is the third one
            // after it.
            if (skip == 2) {
                recordedData.add(signal.clone());
                chunkCount++;
            }
            skip = (skip + 1) % 3;
            // chunkCount starts at 1, so this fires once signalsRemaining blocks have been kept.
            if (chunkCount > signalsRemaining) {
                if (stage == 1) {
                    short[] headerData = extractMessage(recordedData, HEADER_CORRECTION_BYTES);
                    // A header whose length field is zero is treated like a failed decode, because
                    // it would leave nothing to read.
                    if (headerData == null || headerData[1] == 0) {
                        Log.d(className, "Header decode error");
                        this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_HEADERDECODEERROR);
                        stage = 0;
                    } else {
                        Log.d(className, "Header decoded");
                        if (headerData[0] == USER_ID) {
                            Log.d(className, "Correct USER_ID");
                            // Turns the message length into a block count: each byte has 8 bits,
                            // and each kept block carries THREADS chunks of bitsPerChunk bits. For
                            // example, 20 data-plus-correction bytes with 2 threads and 2 bits per
                            // chunk give 160 / 2 / 2 = 40 blocks.
                            signalsRemaining = ((headerData[1] + CORRECTION_BYTES) * 8) / THREADS / this.bitsPerChunk;
                            stage++;
                            chunkCount = 1;
                        } else {
                            Log.d(className, "Wrong USER_ID");
                            this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_WRONGAPP);
                            stage = 0;
                        }
                    }
                } else {
                    short[] messageData = extractMessage(recordedData, CORRECTION_BYTES);
                    if (messageData != null) {
                        // Clearing recording first makes the loop exit and makes a later stop()
                        // return false instead of releasing the recorder a second time.
                        this.recording = false;
                        this.recorder.stop();
                        this.recorder.release();
                        this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_RECSTOP);
                        this.recorder = null;
                        this.answerSender.onSonicEnd(true, ChunkConverter.shortToByte(messageData));
                        AnswerSender.setBusy(false);
                        sendHandshakeReceived();
                        return;
                    }
                    this.answerSender.onSonicStatus(SonicCallback.STATUS_RCV_MESSAGEDECODEERROR);
                    // Only a message failure resets signalsRemaining; after a header failure it
                    // still holds the header size.
                    signalsRemaining = this.headerSize;
                    stage = 0;
                }
                recordedData.clear();
            }
        }
    }

    private boolean isPreambula(List<short[]> chunks) {
        List<short[]> signals = new ArrayList<>();
        // Samples every third block of the window, so the preamble is checked on the same
        // three-block spacing used when reading data.
        for (int i = 0; i < chunks.size(); i += 3) {
            signals.add(chunks.get(i));
        }
        byte[] rawData = signalsToChunks(signals);
        int matches = 0;
        for (int i = 0; i < rawData.length; i++) {
            if (rawData[i] == this.preambula[i]) {
                matches++;
            }
        }
        // More than six matching positions count as a preamble, so a few misread chunks are
        // tolerated.
        if (matches > 6) {
            return true;
        }
        return false;
    }

    private short[] extractMessage(List<short[]> chunks, int addLength) {
        // The kept blocks become chunk values, then packed shorts, then are Reed-Solomon decoded
        // with addLength correction symbols. A null result is what receiverLoop treats as a decode
        // failure.
        byte[] rawChunks = signalsToChunks(chunks);
        short[] shortData = ChunkConverter.chunksToBytes(rawChunks, this.bitsPerChunk);
        return ReedSolomon.decodeData(shortData, addLength);
    }

    private byte[] signalsToChunks(List<short[]> chunks) {
        byte[] rawChunks = new byte[chunks.size() * THREADS];
        for (int i = 0; i < chunks.size(); i++) {
            for (int j = 0; j < THREADS; j++) {
                // Thread j owns a band of step*(chunkValues+1) Hz starting at startFreq + j*that
                // width. For example, with startFreq 18000, step 100 and chunkValues 4, thread 1
                // starts at 18500.
                double minFreq = this.startFreq + (this.step * (this.chunkValues + 1) * j);
                double maxFreq = minFreq + (this.step * (this.chunkValues + 1));
                // The search range is shifted down by one step from the band. In the example above
                // it is 18400 to 18900, and a peak at 18700 gives diff 200, which rounds to chunk
                // 2.
                double dominantFreq = this.fft.dominantFreq(chunks.get(i), minFreq - this.step, maxFreq - this.step);
                double diff = dominantFreq - minFreq;
                int chunk = (int) Math.min(Math.round(diff / this.step), 3L);
                // The rounded offset is clamped to 0..3, so peaks outside the band still give a
                // valid chunk. The output is ordered block by block, with the THREADS chunks of
                // each block next to each other.
                rawChunks[(i * THREADS) + j] = (byte) Math.max(chunk, 0L);
            }
        }
        return rawChunks;
    }

    /**
     * Public helper that turns raw received bytes back into a string by converting them to shorts
     * and decoding them with key.
     */
    public String extractMessage(byte[] chunks, String key) {
        return ChunkConverter.bytesToMessage(ChunkConverter.byteToShort(chunks), key);
    }

    public void sendHandshakeReceived() {
        Log.d(className, "sendHandshakeReceived()");
        int sampleRate = FRAME_RATE;
        int minBuffSize = AudioTrack.getMinBufferSize(FRAME_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack player = new AudioTrack(AudioManager.STREAM_RING, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuffSize, AudioTrack.MODE_STREAM);
        // One second of audio, because the array has as many samples as the sample rate.
        short[] samples = new short[sampleRate];
        // Phase advance per sample for the HANDSHAKE_RECEIVED tone. Wrapping the angle to 2π keeps
        // the value small across the loop.
        double angularFrequency = SampleGenerator.increment(HANDSHAKE_RECEIVED);
        double currentAngle = 0.0d;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (Math.sin(currentAngle) * Short.MAX_VALUE);
            currentAngle += angularFrequency;
            currentAngle %= 2 * Math.PI;
        }
        // The marker at the last sample fires once the whole tone has played, and the listener
        // then stops and releases the track.
        player.setNotificationMarkerPosition(samples.length);
        player.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack audioTrack) {
                player.stop();
                player.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {
            }
        });
        player.play();
        // In stream mode playback starts with play(), and the samples written afterwards are
        // played as they are queued.
        player.write(samples, 0, samples.length);
    }

    public boolean stop() {
        if (!this.recording) {
            return false;
        }
        // Releasing the recorder makes the pending read in receiverLoop fail, and that is how the
        // loop notices a stop. It returns false when no recording is running.
        AnswerSender.setBusy(false);
        this.recording = false;
        this.recorder.release();
        return true;
    }
}
