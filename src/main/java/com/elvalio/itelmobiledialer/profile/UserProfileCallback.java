/*
 * Wraps a UserProfileActivity as a ProfilePictureHelper.ProfileUpdateListener and adds no methods.
 */
package com.elvalio.itelmobiledialer.profile;

final class UserProfileCallback implements ProfilePictureHelper.ProfileUpdateListener {
    final UserProfileActivity activity;

    UserProfileCallback(UserProfileActivity activity) {
        this.activity = activity;
    }
}
