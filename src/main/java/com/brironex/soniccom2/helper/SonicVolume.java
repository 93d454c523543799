/*
 * Static helper that changes the music stream volume for sending or receiving and later puts it
 * back. init must be called first; until then the set methods do nothing and restoreVolume has
 * nothing to restore. Each set call first saves the current volume and speakerphone state, which
 * restoreVolume applies again.
 */
package com.brironex.soniccom2.helper;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class SonicVolume {
    private static AudioManager audioManager;
    private static boolean init;
    private static int maxVolume;
    private static boolean saved;
    private static boolean savedIsSpeakerOn;
    private static int savedVolume;
    private static int setVolume;

    public static void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Transmit level is two thirds of the maximum with integer division, for example a maximum
        // of 15 gives 10.
        setVolume = (maxVolume * 2) / 3;
        init = true;
    }

    public static void setTransmitterVolume() {
        if (init) {
            Log.d("SonicVolume", "Saving volume");
            saveVolume();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
        }
    }

    public static void setReceiverVolume() {
        if (init) {
            // Saved as for transmit, so restoreVolume brings back the volume found before receiving.
            saveVolume();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
    }

    private static void saveVolume() {
        savedIsSpeakerOn = audioManager.isSpeakerphoneOn();
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        saved = true;
    }

    public static void restoreVolume() {
        // saved is never cleared, so later calls restore the last saved values again.
        if (saved) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            audioManager.setSpeakerphoneOn(savedIsSpeakerOn);
        }
    }
}
