/*
 * Records a voice note into the app's external music folder with one button that toggles between
 * starting and stopping. A tap while idle asks for the microphone or starts the MediaRecorder; a
 * tap while recording stops it and hands the file's path to the hosting activity. The recorder
 * field is the only state that tells the two apart. Leaving the page while recording ends the
 * recording and deletes the file.
 */
package com.elvalio.itelmobiledialer.ims;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;

import java.io.File;
import java.io.IOException;

/** The attachment page that records a voice note from the microphone and hands it to the chat. */
public class SoundRecorderFragment extends Fragment {
    /**
     * Non-null exactly while a recording runs; the button's click and onPause both use this to
     * choose between starting and stopping.
     */
    private MediaRecorder recorder;
    /**
     * The file of the current or last recording, which stop either hands on or deletes.
     */
    private File file;
    private Button button;

    /** What the chat does with a finished recording. */
    public interface RecordingListener {
        void onAudioRecorded(String path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        button = new Button(getContext());
        button.setText(R.string.start_recording);
        button.setOnClickListener(v -> {
            if (recorder == null) {
                start();
            } else {
                stop(true);
            }
        });
        return button;
    }

    private void start() {
        // Without the permission nothing is recorded on this tap; once it is granted, the user
        // taps again to start.
        if (requireContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        File directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        directory.mkdirs();
        // The current time in milliseconds makes each recording's name distinct, such as REC_
        // followed by the millisecond count and .m4a.
        file = new File(directory, "REC_" + System.currentTimeMillis() + ".m4a");
        // MediaRecorder needs its source, then its format, then its encoder and output file, in
        // this order, before prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
            button.setText(R.string.stop_recording);
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
        }
    }

    private void stop(boolean send) {
        try {
            // MediaRecorder.stop throws when no usable audio was captured, as with a very short
            // tap; such a recording is deleted rather than sent.
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        button.setText(R.string.start_recording);
        // The hosting activity must implement RecordingListener, or this cast throws.
        if (send) {
            ((RecordingListener) getActivity()).onAudioRecorded(file.getAbsolutePath());
        } else {
            file.delete();
        }
    }

    @Override
    public void onPause() {
        // Leaving the page ends a running recording without sending it, so the microphone is never
        // held by a page that is not shown.
        if (recorder != null) {
            stop(false);
        }
        super.onPause();
    }
}
