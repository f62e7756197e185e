/*
 * Choice handler for an image-source dialog. Item 0 asks UserProfileActivity's imagePicker for a
 * camera picture and item 1 for a gallery picture. Any other index does nothing, so the dialog's
 * item order must match these indices.
 */
package com.elvalio.itelmobiledialer.profile;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.util.ImagePickerType;

final class ImageSourceListener implements DialogInterface.OnClickListener
{
    final UserProfileActivity userProfileActivity;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (which == 0)
        {
            userProfileActivity.imagePicker.pickImage(ImagePickerType.FROM_CAMERA);
        }
        else
        {
            if (which == 1)
            {
                userProfileActivity.imagePicker.pickImage(ImagePickerType.FROM_GALLERY);
            }
        }
    }

    ImageSourceListener(UserProfileActivity userProfileActivity)
    {
        this.userProfileActivity = userProfileActivity;
    }
}
