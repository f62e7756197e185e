/*
 * Receives the uri of the picked image: either the camera's output file or the gallery's returned
 * document.
 */
package com.elvalio.itelmobiledialer.util;

import android.net.Uri;

/** Receives the image that ImagePickerHelper picked. */
public interface ProfileCallback {
    void onImagePicked(Uri uri);
}
