/*
 * Tests the sound link against the SonicAir shadow, which mixes every played AudioTrack into one
 * timeline heard by every AudioRecord. The tests cover a full exchange, the transmitter's
 * rejections and retries, a failed play, a stop in the middle of a read, volume save and restore,
 * receiver decode errors, and the chunk and Reed–Solomon codecs on their own. setUp gives each
 * test a fresh room. Tests that take the AnswerSender busy flag release it at the end, because the
 * flag is static and would otherwise block later tests.
 */
package com.brironex.soniccom2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import com.brironex.soniccom2.SonicAir.Events;
import com.brironex.soniccom2.helper.SonicVolume;
import com.brironex.soniccom2.utility.AnswerSender;
import com.brironex.soniccom2.utility.ChunkConverter;
import com.brironex.soniccom2.utility.ReedSolomon;
import com.brironex.soniccom2.utility.SampleGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang.ArrayUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Sound link with PaymentActivity's settings: 17000 Hz, 200 Hz steps, 2 bits a chunk, "3;2". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonicAir.class)
public class SonicLinkTest {
    /**
     * Equals what messageToBytes makes of "123456;4321" with "3;2", as
     * chunksAndReedSolomonRoundTrip asserts; the receiver test sends it directly.
     */
    static final short[] PAYLOAD = {1, 226, 64, 16, 225}; // 123456 in 3 bytes, 4321 in 2

    @Before
    public void setUp() {
        // A new empty timeline and clock; the microphone fails once first, so receivers still
        // running from earlier tests end.
        SonicAir.reset();
    }

    @Test
    public void transmitterIsHeardAndHearsTheHandshake() {
        final Events rx = new Events(), tx = new Events();
        SonicReceiver receiver = new SonicReceiver(rx, 17000, 200, 2);
        receiver.startReceiver();
        // The receiver's recorder hears only from the block edge after its first read, so the
        // transmission must start after that read or its start would be lost.
        SonicAir.await(SonicAir::hearing);
        // The two phones each have their own busy flag; in one process the host frees it.
        AnswerSender.setBusy(false);
        new SonicTransmitter(tx, 17000, 200, 2).transmitMessage("123456;4321", "3;2");
        SonicAir.await(() -> tx.log.contains("end true"));
        // The received bytes decode back to the sent text only with the same "3;2" format.
        assertEquals("123456;4321", receiver.extractMessage(rx.data, "3;2"));
        assertEquals(asList("status 21", "status 22", "status 23", "end true"), rx.log);
        assertEquals(asList("status 31", "status 32", "status 33", "end true"), tx.log);
        // The transmitter's success carries no data; only the receiver gets the payload.
        assertNull(tx.data);
    }

    @Test
    public void transmitterRetriesThenFailsAndRefusesBadStarts() {
        final Events tx = new Events();
        SonicTransmitter transmitter = new SonicTransmitter(tx, 17000, 200, 2);
        // These three calls are rejected (error 1 each, before anything plays): one field for a
        // two-field format, a "3;0" format, and an empty byte array.
        transmitter.transmitMessage("123456", "3;2");
        transmitter.transmitMessage("123456;4321", "3;0");
        transmitter.transmitMessage(new byte[0]);
        transmitter.transmitMessage("123456;4321", "3;2");
        // Sent while the previous call is still running, so it is refused with error 4 exactly
        // once.
        transmitter.transmitMessage("123456;4321", "3;2");
        // No receiver is listening, so no handshake arrives; the transmitter plays until it gives
        // up with end false.
        SonicAir.await(() -> tx.log.contains("end false"));
        // The rejections are logged before status 31, which shows they were handled before the
        // valid transmission started.
        assertEquals(asList("error 1", "error 1", "error 1", "status 31"), tx.log.subList(0, 4));
        assertEquals(1, Collections.frequency(tx.log, "error 4"));
        assertEquals(5, Collections.frequency(tx.log, "status 32")); // maxTries plays
        assertEquals(5, Collections.frequency(tx.log, "status 33"));
        assertEquals("end false", tx.log.get(tx.log.size() - 1));
    }

    @Test
    public void failedPlayFreesTheTransmitter() {
        final Events tx = new Events();
        SonicTransmitter transmitter = new SonicTransmitter(tx, 17000, 200, 2);
        // Makes Robolectric's AudioTrack.play() throw IllegalStateException.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        transmitter.transmitMessage("123456;4321", "3;2");
        SonicAir.await(() -> tx.log.contains("error 3"));
        // true means the busy flag was free, so the failed play released it.
        assertTrue(AnswerSender.setBusy(true));
        // Nothing is running after the failure, so interrupt has nothing to stop.
        assertFalse(transmitter.interrupt());
        // State 0 is AudioTrack.STATE_UNINITIALIZED, which a released track reports.
        assertEquals(0, ReflectionHelpers.<AudioTrack>getField(transmitter, "track").getState());
        AnswerSender.setBusy(false);
    }

    @Test
    public void stopDuringAReadEndsQuietly() {
        final Events rx = new Events();
        final AtomicInteger read = new AtomicInteger(); // 1 in a read, 2 returned
        // Replaces SonicAir's source for this test: each read blocks until the recorder leaves
        // STATE_INITIALIZED, which happens when the receiver releases it.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                read.set(1);
                while (rec.getState() == AudioRecord.STATE_INITIALIZED) SonicAir.sleep(1);
                read.set(2);
                return AudioRecord.ERROR_INVALID_OPERATION; // what a released recorder's read gives
            }
        });
        SonicReceiver receiver = new SonicReceiver(rx, 17000, 200, 2);
        receiver.startReceiver();
        SonicAir.await(() -> read.get() == 1);
        // stop succeeds while the read is still blocked.
        assertTrue(receiver.stop());
        // The flag is free at once after stop, before the blocked read returns, so another
        // operation can start.
        assertTrue(AnswerSender.setBusy(true)); // the next operation starts
        SonicAir.await(() -> read.get() == 2);
        // The sleep and the looper idle let any late callback from the ending receiver arrive
        // before the checks.
        SonicAir.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The flag the test took is still held, so the receiver's ending read did not release
        // another operation's flag.
        assertFalse(AnswerSender.setBusy(true));
        // No end or error is reported after the stop, only the start status.
        assertEquals(asList("status 21"), rx.log);
        AnswerSender.setBusy(false);
    }

    @Test
    public void receiveRestoresTheVolumeItFound() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SonicVolume.init(context);
        // Stream 3 is AudioManager.STREAM_MUSIC.
        am.setStreamVolume(3, 7, 0);
        SonicVolume.setTransmitterVolume();
        // A full transmit-and-restore cycle first, so the final restore must return the 4 set
        // afterwards and not the 7 saved in the earlier cycle.
        SonicVolume.restoreVolume();
        am.setStreamVolume(3, 4, 0);
        SonicVolume.setReceiverVolume();
        // Receiving sets the stream to its maximum volume.
        assertEquals(am.getStreamMaxVolume(3), am.getStreamVolume(3));
        SonicVolume.restoreVolume();
        assertEquals(4, am.getStreamVolume(3));
    }

    @Test
    public void receiverReportsDecodeErrorsAndWaitsAgain() {
        final Events rx = new Events();
        new SonicReceiver(rx, 17000, 200, 2).startReceiver();
        SonicAir.await(SonicAir::hearing);
        List<short[]> sound = new ArrayList<>();
        // Four packets: a header with 2 spoiled bytes, a good header with a message with 3 spoiled
        // bytes, a header with a different first value, and a clean packet; the first three
        // produce statuses 24, 25 and 26, each followed by 22 as the receiver waits again.
        packet(sound, new short[] {1, 5}, 2, null, 0);
        packet(sound, new short[] {1, 5}, 0, PAYLOAD, 3);
        packet(sound, new short[] {2, 5}, 0, null, 0);
        packet(sound, new short[] {1, 5}, 0, PAYLOAD, 0);
        // Stream 3, 44100 Hz, CHANNEL_OUT_MONO (4), ENCODING_PCM_16BIT (2), 4096-byte buffer,
        // MODE_STREAM (1).
        AudioTrack track = new AudioTrack(3, 44100, 4, 2, 4096, 1);
        // The marker equals the total samples, at 3072 per block; SonicAir holds its clock until
        // this track has written up to the marker, so a slow host cannot cut the sound short.
        track.setNotificationMarkerPosition(sound.size() * 3072);
        track.play();
        for (short[] signal : sound) {
            track.write(signal, 0, signal.length);
        }
        SonicAir.await(() -> rx.log.contains("end true"));
        assertEquals(asList("status 21", "status 22", "status 24", "status 22", "status 25", "status 22",
                "status 26", "status 22", "status 23", "end true"), rx.log);
        assertArrayEquals(ChunkConverter.shortToByte(PAYLOAD), rx.data);
    }

    /** Adds a preamble, the header and the message (if any) with errors in their first bytes, then silence. */
    private static void packet(List<short[]> sound, short[] header, int headerErrors, short[] message, int messageErrors) {
        // The eight fixed chunks come first, then the header Reed–Solomon-encoded with 2 and split
        // into 2-bit chunks.
        byte[] chunks = ArrayUtils.addAll(new byte[] {2, 2, 0, 0, 2, 2, 0, 0},
                ChunkConverter.bytesToChunks(spoil(ReedSolomon.encodeData(header, 2), headerErrors), 2));
        if (message != null) {
            chunks = ArrayUtils.addAll(chunks,
                    ChunkConverter.bytesToChunks(spoil(ReedSolomon.encodeData(message, 4), messageErrors), 2));
        }
        sound.addAll(new SampleGenerator(17000, 200, 2).chunksToSignals(chunks));
        // Two silent 3072-sample blocks separate this packet from the next.
        sound.addAll(asList(new short[3072], new short[3072]));
    }

    private static short[] spoil(short[] data, int errors) {
        for (int i = 0; i < errors; i++) {
            // XOR with a nonzero constant always changes the value; the array is changed in place
            // and returned, and 0 errors leaves it as it is.
            data[i] ^= 0x5A;
        }
        return data;
    }

    @Test
    public void chunksAndReedSolomonRoundTrip() {
        short[] bytes = ChunkConverter.messageToBytes("123456;4321", "3;2");
        assertArrayEquals(PAYLOAD, bytes);
        // bytesToChunks gets a copy, so PAYLOAD keeps its values for the later checks.
        byte[] chunks = ChunkConverter.bytesToChunks(bytes.clone(), 2);
        // 5 bytes of 8 bits at 2 bits a chunk gives 40 / 2 = 20 chunks.
        assertEquals(20, chunks.length);
        short[] coded = ChunkConverter.chunksToBytes(chunks, 2);
        assertEquals("123456;4321", ChunkConverter.bytesToMessage(coded, "3;2"));
        coded = spoil(ReedSolomon.encodeData(coded, 4), 2);
        // With encoding level 4, two spoiled values are corrected back to PAYLOAD.
        assertArrayEquals(PAYLOAD, ReedSolomon.decodeData(coded, 4));
        // With level 2, the same two spoiled values cannot be corrected, and decodeData returns
        // null.
        assertEquals(null, ReedSolomon.decodeData(spoil(ReedSolomon.encodeData(PAYLOAD, 2), 2), 2));
        // a chunk left over after whole bytes is dropped
        assertArrayEquals(new short[] {18}, ChunkConverter.chunksToBytes(new byte[] {0, 1, 0, 2, 3}, 2));
    }
}
