/*
 * Runs a video call's screen. onCreate wires the remote surface to a VideoPlayer, starts an
 * H263Receiver feeding that player when SIPProvider has a video socket, and attaches the camera
 * preview. A local broadcast carrying an ended or failed call state closes the screen. Hang-up
 * tells the dialer service to end the call before closing. onDestroy undoes what onCreate set up:
 * it unregisters the receiver, stops reception and releases the camera.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.ivitta_apps_limited.hya.R;

import app.media.CameraRecorder;
import app.media.VideoTouchDragListener;
import video.rtp.H263Receiver;
import video.rtp.RtpReceiver;

/**
 * The video call screen: the far end's H.263 video received on SIPProvider's video socket, the
 * local camera preview, which can be dragged, and hang-up. A tap shows or hides the controls. It
 * closes when the call ends.
 */
public class VideoCallFrameActivity extends Activity {
    private RtpReceiver receiver;
    private CameraRecorder camera;
    VideoPlayer player;

    /**
     * The state arrives as text and is compared with the localized strings, so the sender must use
     * the same resources.
     */
    private final BroadcastReceiver callState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("call_state");
            // Any other state, such as a ringing or connected one, leaves the screen open.
            if (getString(R.string.call_ended).equals(state) || getString(R.string.call_failed).equals(state)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_call_frame);
        SurfaceView remote = findViewById(R.id.remote_video);
        SurfaceView preview = findViewById(R.id.local_preview);
        player = new VideoPlayer(remote.getHolder().getSurface());
        // With no video socket there is no receiver and the remote surface stays empty. onDestroy
        // checks for this.
        if (SIPProvider.videoSocket != null) {
            receiver = new H263Receiver(player);
            receiver.start();
        }
        camera = new CameraRecorder(preview);
        preview.setOnTouchListener(new VideoTouchDragListener(this, this, preview, (RelativeLayout) findViewById(R.id.video_container)));
        remote.setOnClickListener(v -> onSurfaceTapped());
        findViewById(R.id.btn_video_hang_up).setOnClickListener(v -> {
            // The "endcall" extra's value is empty; the call is ended on the service side, and
            // this screen closes at once without waiting for the call state broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_INTENT).putExtra("endcall", ""));
            finish();
        });
        // Registered last, so a call state arriving during setup cannot finish a half-built
        // screen. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(callState, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    /** A tap on the video shows or hides the call controls. */
    public void onSurfaceTapped() {
        View controls = findViewById(R.id.video_controls);
        controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Keeps the preview over the far end's video after a tap. */
    public void updateAfterTap() {
        // Raises the preview in z-order, so the far end's surface does not cover it.
        findViewById(R.id.local_preview).bringToFront();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops a late broadcast from calling finish on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callState);
        if (receiver != null) {
            receiver.stopReceiving();
        }
        camera.release();
        super.onDestroy();
    }
}
