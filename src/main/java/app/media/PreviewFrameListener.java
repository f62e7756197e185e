/*
 * Camera preview callback that passes each frame's bytes to the owning recorder's encoder. It
 * skips a frame when the encoder or the data is null, or while the recorder is not enabled.
 */
package app.media;

import android.hardware.Camera;
import android.util.Log;

final class PreviewFrameListener implements Camera.PreviewCallback {

	final CameraRecorder owner;

	PreviewFrameListener(CameraRecorder owner2) {
		this.owner = owner2;
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		if (owner.encoder == null) {
			Log.e("MyCamera", "encoder is null");
			return;
		}

		if (data == null) {
			Log.e("MyCamera", "data is null");
			return;
		}

		if (owner.enabled) {
			Log.i("MyCamera", "calling encoder");
			owner.encoder.encode(data);

			System.currentTimeMillis();
		}
	}
}
