/*
 * Sends a message as tones and repeats it until an acknowledgement is heard. The message becomes
 * shorts, then a Reed-Solomon-protected header (user id and length) and body are built, split into
 * chunks after the preamble, and turned into audio signals by SampleGenerator. A background thread
 * writes those signals to an AudioTrack whose end marker triggers onPlayEnd. onPlayEnd asks
 * HandshakeReceiver whether the receiver answered and either finishes or plays the message again,
 * up to maxTries plays. The shared AnswerSender busy flag stops a transmit from overlapping with
 * another transmit or receive, and interrupt() can cancel at any point.
 */
package com.brironex.soniccom2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.brironex.soniccom2.helper.SonicCallback;
import com.brironex.soniccom2.utility.AnswerSender;
import com.brironex.soniccom2.utility.ChunkConverter;
import com.brironex.soniccom2.utility.HandshakeReceiver;
import com.brironex.soniccom2.utility.ReedSolomon;
import com.brironex.soniccom2.utility.SampleGenerator;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import static com.brironex.soniccom2.utility.SonicSettings.CORRECTION_BYTES;
import static com.brironex.soniccom2.utility.SonicSettings.FRAME_RATE;
import static com.brironex.soniccom2.utility.SonicSettings.HEADER_CORRECTION_BYTES;
import static com.brironex.soniccom2.utility.SonicSettings.USER_ID;

public class SonicTransmitter {
    private static final String className = "SonicTransmitter";
    private SonicCallback answerSender;
    private int bitsPerChunk;
    private int currentTry;
    private HandshakeReceiver handshakeReceiver;
    private List<short[]> signals;
    private SampleGenerator sampleGenerator = null;
    private boolean playing = false;
    private AudioTrack track = null;
    /**
     * Upper bound on plays: currentTry starts at 1 and a replay happens only while it is below 5,
     * so the message plays at most five times.
     */
    private static final int maxTries = 5;

    public SonicTransmitter(SonicCallback callback, int startFreq, int step, int bitsPerChunk) {
        this.bitsPerChunk = bitsPerChunk;
        this.playing = false;
        this.answerSender = new AnswerSender(callback);
        this.sampleGenerator = new SampleGenerator(startFreq, step, bitsPerChunk);
        this.handshakeReceiver = new HandshakeReceiver();
    }

    public void transmitMessage(String data, String key) {
        // Rejects invalid text and key before the busy flag is taken, so a bad input never locks
        // out other runs.
        if (!ChunkConverter.checkInput(data, key)) {
            this.answerSender.onSonicError(SonicCallback.ERROR_INPUT);
            return;
        }
        startTransmitter(ChunkConverter.messageToBytes(data, key));
    }

    public void transmitMessage(byte[] bData) {
        if (bData == null || bData.length == 0) {
            this.answerSender.onSonicError(SonicCallback.ERROR_INPUT);
            return;
        }
        // Any exception from converting the bytes or from starting is reported as an input error
        // instead of escaping to the caller.
        try {
            startTransmitter(ChunkConverter.byteToShort(bData));
        } catch (Exception e) {
            this.answerSender.onSonicError(SonicCallback.ERROR_INPUT);
        }
    }

    private void startTransmitter(short[] bData) {
        if (!AnswerSender.setBusy(true)) {
            this.answerSender.onSonicError(SonicCallback.ERROR_ALREADY_RUNNING);
            return;
        }
        this.playing = true;
        this.answerSender.onSonicStatus(SonicCallback.STATUS_TRN_GENERATING);
        byte[] preambula = {2, 2, 0, 0, 2, 2, 0, 0};
        // The length field counts shorts, not bytes. The receiver uses it to work out how many
        // blocks to read.
        short[] header = {USER_ID, (short) bData.length};
        Log.d(className, "Header: " + Arrays.toString(header));
        short[] headerEcc = ReedSolomon.encodeData(header, HEADER_CORRECTION_BYTES);
        short[] messageEcc = ReedSolomon.encodeData(bData, CORRECTION_BYTES);
        short[] packetData = ArrayUtils.addAll(headerEcc, messageEcc);
        byte[] message = ChunkConverter.bytesToChunks(packetData, this.bitsPerChunk);
        // The preamble goes first, as raw chunks without error correction, so the receiver can
        // find where the header starts.
        byte[] chunks = ArrayUtils.addAll(preambula, message);
        this.signals = this.sampleGenerator.chunksToSignals(chunks);
        // Reset on every new transmit. onPlayEnd increments it before each replay.
        this.currentTry = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SonicTransmitter.this.playMessage();
            }
        }).start();
    }

    private void playMessage() {
        try {
            int minBuffSize = AudioTrack.getMinBufferSize(FRAME_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            this.track = new AudioTrack(AudioManager.STREAM_MUSIC, FRAME_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffSize, AudioTrack.MODE_STREAM);
            // The marker is set to the total sample count of all signals, so onMarkerReached fires
            // only after the last signal has played.
            this.track.setNotificationMarkerPosition(this.signals.size() * this.signals.get(0).length);
            this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack audioTrack) {
                    // onPlayEnd stops and releases this track and may replay the whole message, so
                    // it runs on its own thread rather than inside the listener.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SonicTransmitter.this.onPlayEnd();
                        }
                    }).start();
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }
            });
            this.answerSender.onSonicStatus(SonicCallback.STATUS_TRN_PLAYING);
            this.track.play();
            for (short[] signal : this.signals) {
                // After interrupt() releases the track, its state is no longer initialized. With
                // playing still true this is an unexpected failure; otherwise the loop just ends
                // quietly.
                if (this.track.getState() != AudioTrack.STATE_INITIALIZED) {
                    if (this.playing) {
                        this.answerSender.onSonicError(SonicCallback.ERROR_PLAYING);
                        return;
                    }
                    return;
                }
                this.track.write(signal, 0, signal.length);
            }
        } catch (Exception e) {
            // Errors are reported only while a transmit is active, so failures caused by
            // interrupt() releasing the track stay silent.
            if (this.playing) {
                this.playing = false;
                if (this.track != null) {
                    this.track.release();
                }
                AnswerSender.setBusy(false);
                this.answerSender.onSonicError(SonicCallback.ERROR_PLAYING);
            }
        }
    }

    private void onPlayEnd() {
        // A track that is null or already released means interrupt() ended the run, so no result
        // is reported.
        if (this.track == null || this.track.getState() != AudioTrack.STATE_INITIALIZED) {
            return;
        }
        this.track.stop();
        this.track.release();
        this.answerSender.onSonicStatus(SonicCallback.STATUS_TRN_HSCONFIRM);
        if (this.handshakeReceiver.isMessageReceived()) {
            this.answerSender.onSonicEnd(true, null);
            this.playing = false;
            AnswerSender.setBusy(false);
        } else if (this.currentTry < maxTries) {
            this.currentTry++;
            if (this.playing) {
                playMessage();
                return;
            }
            return;
        } else {
            // Reached after the fifth play with no acknowledgement. The transmit ends as failed
            // and releases the busy flag.
            this.answerSender.onSonicEnd(false, null);
            this.playing = false;
            AnswerSender.setBusy(false);
        }
    }

    /**
     * Returns false when nothing is playing. Otherwise it releases the busy flag first and stops
     * the track only if it has not already been released.
     */
    public boolean interrupt() {
        if (!this.playing) {
            return false;
        }
        AnswerSender.setBusy(false);
        this.playing = false;
        if (this.track != null && this.track.getState() == AudioTrack.STATE_INITIALIZED) {
            this.track.stop();
            this.track.release();
        }
        return true;
    }
}
