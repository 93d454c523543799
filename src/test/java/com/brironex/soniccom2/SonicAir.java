package com.brironex.soniccom2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import com.brironex.soniccom2.utility.AnswerSender;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's room between speaker and microphone. Robolectric's AudioTrack drops short writes and
 * has no marker callback, and its AudioRecord reads a set source; so this shadow mixes what every
 * AudioTrack plays into one timeline that every AudioRecord hears from its first read. The timeline
 * runs at SPEED times real time but waits for a recording AudioRecord more than 4 blocks behind
 * and for an AudioTrack still writing up to its marker (a busy host must not cut what a phone would
 * play or hear); a sound starts on the second 1024-sample block edge after play(), so runs repeat.
 * The marker event the platform's native side posts is posted here when the timeline passes it.
 */
@Implements(AudioTrack.class)
public class SonicAir extends ShadowAudioTrack {
    static final int SPEED = 4, BLOCK = 1024;
    static short[] air;
    static long last;
    static double clock;
    static final Map<AudioRecord, Long> heard = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Long>());
    static final Set<SonicAir> writing = Collections.synchronizedSet(new HashSet<SonicAir>());
    @RealObject AudioTrack track;
    int marker;
    volatile int pos, end;

    /** A new room; first the microphone fails once, so receivers left running by earlier tests end. */
    public static void reset() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                return -1;
            }
        });
        sleep(50);
        AnswerSender.setBusy(false);
        air = new short[1 << 22];
        last = System.nanoTime();
        clock = 0;
        heard.clear();
        writing.clear();
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                Long p = heard.get(rec);
                long from = p != null ? p : edge();
                while (now() < from + size) sleep(1);
                System.arraycopy(air, (int) from, buf, off, size);
                heard.put(rec, from + size);
                return size;
            }
        });
    }

    static synchronized long now() {
        long t = System.nanoTime();
        double limit = Double.MAX_VALUE;
        synchronized (heard) {
            for (Map.Entry<AudioRecord, Long> e : heard.entrySet()) {
                if (e.getKey().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    limit = Math.min(limit, e.getValue() + 4 * BLOCK);
                }
            }
        }
        synchronized (writing) {
            for (SonicAir w : writing) {
                limit = Math.min(limit, w.pos);
            }
        }
        clock = Math.max(clock, Math.min(clock + (t - last) * 44100.0 * SPEED / 1e9, limit));
        last = t;
        return (long) clock;
    }

    static long edge() {
        return (now() / BLOCK + 2) * BLOCK;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** True while some AudioRecord records and has started hearing. */
    public static boolean hearing() {
        synchronized (heard) {
            for (AudioRecord r : heard.keySet()) {
                if (r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper (where the library's callbacks arrive) until done, at most 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    @Implementation
    protected int native_set_marker_pos(int marker) {
        this.marker = marker;
        return 0;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        pos = (int) edge();
        end = pos + marker;
        if (marker > 0) {
            writing.add(this);
            new Thread(() -> {
                while (now() < end) sleep(1);
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        from(Object.class, new WeakReference<>(track)), from(int.class, 3),
                        from(int.class, 0), from(int.class, 0), from(Object.class, null));
            }).start();
        }
    }

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        for (int i = 0; i < size; i++, pos++) {
            air[pos] = (short) Math.max(-32768, Math.min(32767, air[pos] + data[off + i]));
        }
        if (pos >= end) {
            writing.remove(this);
        }
        return size;
    }

    /** Records what the library reports, in order, as "end true", "error 4", "status 21". */
    public static class Events implements com.brironex.soniccom2.helper.SonicCallback {
        public final List<String> log = new ArrayList<>();
        public byte[] data;

        public void onSonicEnd(boolean success, byte[] data) {
            log.add("end " + success);
            this.data = data;
        }

        public void onSonicError(int error) {
            log.add("error " + error);
        }

        public void onSonicStatus(int status) {
            log.add("status " + status);
        }
    }
}
