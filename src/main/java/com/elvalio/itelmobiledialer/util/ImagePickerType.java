/*
 * Where a picked image comes from: camera, gallery, or asking the user.
 */
package com.elvalio.itelmobiledialer.util;

public enum ImagePickerType {
    FROM_CAMERA, FROM_GALLERY, ASK_USER
}
