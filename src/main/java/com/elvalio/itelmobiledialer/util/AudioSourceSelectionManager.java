/*
 * Routes call audio among Bluetooth SCO, a wired headset, the speaker and the earpiece through the
 * platform AudioManager, and reports each chosen route to a listener. refreshAudioRoute picks the
 * route by priority from what the audio system reports. registerDeviceCallback makes that choice
 * run again whenever audio devices are added or removed. Every switch leaves the manager in
 * MODE_IN_COMMUNICATION. After release() clears the manager, later switches and refreshes do
 * nothing.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AudioSourceSelectionManager {

    private final AudioSourceListener listener;
    /**
     * Not final because release() sets it to null; the switch methods and refreshAudioRoute check
     * for null before using it.
     */
    private AudioManager audioManager;

    public AudioSourceSelectionManager(Activity activity, AudioSourceListener listener) {
        this.listener = listener;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void refreshAudioRoute() {
        Log.d("BluetoothConnection", "handleChangeAudio: ");

        if (audioManager == null) {
            Log.d("TAG", "audioManager is null");
            return;
        }

        // Order sets the priority. For example, with Bluetooth A2DP and a wired headset both on,
        // Bluetooth wins; the speakerphone flag counts only when neither headset is reported.
        if (audioManager.isBluetoothA2dpOn()) {
            switchToBluetooth();
        } else if (audioManager.isWiredHeadsetOn()) {
            switchToHeadphones();
        } else if (audioManager.isSpeakerphoneOn()) {
            switchToSpeaker();
        } else {
            switchToEarpiece();
        }
    }

    public final void release() {
        if (audioManager != null) {
            // Restores normal mode and turns the speaker off before dropping the reference, so the
            // call routing does not outlast this manager.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager = null;
        }
    }

    public final void registerDeviceCallback() {
        Log.d("BluetoothConnection", "initAudioHandler: ");

        // AudioDeviceCallback exists from API 23; on older versions nothing is registered, and the
        // route changes only when refreshAudioRoute is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    super.onAudioDevicesAdded(addedDevices);
                    Log.d("BluetoothConnection", "onAudioDevicesAdded: ");
                    refreshAudioRoute();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    super.onAudioDevicesRemoved(removedDevices);
                    Log.d("BluetoothConnection", "onAudioDevicesRemoved: ");
                    refreshAudioRoute();
                }
            };

            // A null handler means the callbacks run on the main looper's thread.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }
    }

    public final boolean isBluetoothOptionListed() {
        // The list mirrors the options a picker would show. The result is true exactly when
        // Bluetooth A2DP is on, since only that check adds the BLUETOOTH entry.
        List audioSrouceList = new ArrayList<String>();

        if (audioManager.isBluetoothA2dpOn()) {
            audioSrouceList.add(AudioSource.BLUETOOTH.name);
        }

        if (audioManager.isWiredHeadsetOn()) {
            audioSrouceList.add(AudioSource.WIRED_HEADSET.name);
        }

        audioSrouceList.add(AudioSource.HEADSET_EARPIECE.name);
        audioSrouceList.add(AudioSource.SPEAKER.name);

        Log.d("BluetoothConnection", "showAudioDialog: " + audioSrouceList);
        return audioSrouceList.contains(AudioSource.BLUETOOTH.name);
    }

    public final void switchToBluetooth() {
        Log.d("BluetoothConnection", "switchToBluetoothDevice: ");

        if (audioManager != null) {
            // Opens the SCO link that carries two-way call audio over Bluetooth; the other
            // switches stop it so audio leaves Bluetooth.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            listener.onAudioSourceChanged(AudioSource.BLUETOOTH);
        }
    }

    private void switchToHeadphones() {
        Log.d("BluetoothConnection", "switchToHeadphones: ");

        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            listener.onAudioSourceChanged(AudioSource.WIRED_HEADSET);
        }
    }

    public final void switchToEarpiece() {
        Log.d("BluetoothConnection", "switchToEarPiece: ");

        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            // A VoIP call is in communication mode on every route; MODE_IN_CALL is the phone's.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            listener.onAudioSourceChanged(AudioSource.HEADSET_EARPIECE);
        } else {
            // Reached after release(): no route is set and the listener is not called.
            Log.d("BluetoothConnection", "switchToEarPiece: " + audioManager);
        }
    }

    public final void switchToSpeaker() {
        Log.d("BluetoothConnection", "switchToSpeaker: ");

        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            listener.onAudioSourceChanged(AudioSource.SPEAKER);
        }
    }

    /**
     * Each source carries a lowercase label, and isBluetoothOptionListed compares these labels.
     */
    public enum AudioSource {
        BLUETOOTH("bluetooth"),
        HEADSET_EARPIECE("earpiece"),
        NONE("none"),
        SPEAKER("speaker"),
        WIRED_HEADSET("wired_headset");

        private final String name;

        @Override
        public String toString() {
            return ("AudioSource name='" + name);
        }

        AudioSource(String name) {
            this.name = name;
        }
    }

    /**
     * Called by each switch method after it has set the route, with the source just selected.
     */
    public interface AudioSourceListener {
        void onAudioSourceChanged(AudioSource audioSource);
    }

}
