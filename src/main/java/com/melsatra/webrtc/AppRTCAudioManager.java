/*
 * Holds one call's audio session. start records the mode and speakerphone state, switches to
 * communication mode, collects the output devices, picks one and reports it to the listener once.
 * stop puts the recorded state back. The running flag makes a second start, or a stop without a
 * start, do nothing, so the saved state is never overwritten by the session's own.
 */
package com.melsatra.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the device's audio in communication mode for a call and picks the output: a wired or USB
 * headset when one is plugged in, else the speakerphone. Stop gives back the mode and speakerphone
 * state found at start.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            Log.w(TAG, "already started");
            return;
        }
        running = true;
        events = audioManagerEvents;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Set<AudioDevice> available = new HashSet<>();
        // Wired headphones and USB headsets are also counted as the wired headset.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                available.add(AudioDevice.WIRED_HEADSET);
            }
        }
        // The earpiece is listed only on devices with telephony and only when no headset is
        // plugged in; it is never the one selected.
        if (!available.contains(AudioDevice.WIRED_HEADSET)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            available.add(AudioDevice.EARPIECE);
        }
        // The speakerphone is always listed, so a choice always exists.
        available.add(AudioDevice.SPEAKER_PHONE);
        // For example, a plugged-in USB headset gives {WIRED_HEADSET, SPEAKER_PHONE}, selects the
        // headset and turns the speakerphone off.
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET)
                ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selected, available);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // The speakerphone is restored before the mode, the reverse of the order in which start
        // changed them.
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        events = null;
    }
}
