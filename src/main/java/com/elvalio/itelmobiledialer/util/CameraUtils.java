/*
 * Builds timestamp-named image and video file paths for the app and turns them into FileProvider
 * content Uris. createMediaFile puts the path under a "GeoSafari" folder in the app's external
 * Pictures directory and returns null if that folder cannot be made. getMediaFileUri first tries
 * that path, prepares a second path under the app's external files directory when it fails, and
 * then wraps whichever path is available. Only File objects are built here; no file is created on
 * disk.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CameraUtils {

  public enum MediaFileType {IMAGE, VIDEO}

  /**
   * Returns null when the directory cannot be made, or when type is null, since neither branch
   * below then runs.
   */
  private static File createMediaFile(MediaFileType type, Activity activity) {
    File mediaDir;
    File mediaFile = null;

    mediaDir = new File(
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        "GeoSafari"
    );

    Log.d("MainActivity", ">> Let's debug why this directory isn't being created: ");
    // This mkdirs call already creates the directory as a side effect. It returns false when the
    // directory exists, so every call after the first logs false.
    Log.d("MainActivity", "Is it working?: " + mediaDir.mkdirs());
    Log.d("MainActivity", "Does it exist?: " + mediaDir.exists());
    Log.d("MainActivity", "What is the full URI?: " + mediaDir.toURI());
    Log.d("MainActivity", "--");
    Log.d("MainActivity", "Can we write to this file?: " + mediaDir.canWrite());
    Log.d("MainActivity", "Are we even allowed to read this file?: " + mediaDir.canRead());
    Log.d("MainActivity", "--");
    Log.d("MainActivity", ">> End of debugging.");

    // A second attempt is made only if the directory is still missing; the null returned on
    // failure makes getMediaFileUri use its second folder.
    if (!mediaDir.exists()) {
      if (!mediaDir.mkdirs()) {
        Log.d("GeoSafari", "Oops! Failed initialize GeoSafari directory");
        return null;
      }
    }

    // Names have one-second resolution, e.g. IMG_<8 digits>_<6 digits>.jpg, so two calls within
    // the same second produce the same name.
    String timestamp = new SimpleDateFormat(
        "yyyyMMdd_HHmmss",
        Locale.getDefault()
    ).format(new Date());

    if (type == MediaFileType.IMAGE) {
      mediaFile = new File(
          mediaDir.getPath() + File.separator + "IMG_" + timestamp + ".jpg"
      );
    } else if (type == MediaFileType.VIDEO) {
      mediaFile = new File(
          mediaDir.getPath() + File.separator + "VID_" + timestamp + ".mp4"
      );
    }
    return mediaFile;
  }

  /**
   * getUriForFile throws IllegalArgumentException if the chosen path is not under a root
   * configured for this provider authority.
   */
  public static Uri getMediaFileUri(MediaFileType type, Activity activity) {
    File mediaDir, mediaFile = null;

    if (createMediaFile(type, activity) == null) {
      // This yields <storage folder>/files/media under the app's external files directory.
      String relativePath =
          AppContextProvider.getInstance().getStorageFolderName()
              + File.separator + "files" + File.separator + File.separator + "media";
      File tempDir = AppContextProvider.getInstance().getContext().getExternalFilesDir(null);

      mediaDir = new File(tempDir, relativePath);

      if (!mediaDir.exists()) {
        mediaDir.mkdirs();
      }

      String timestamp = new SimpleDateFormat(
              "yyyyMMdd_HHmmss",
              Locale.getDefault()
      ).format(new Date());

      if (type == MediaFileType.IMAGE) {
        mediaFile = new File(
                mediaDir.getAbsoluteFile() + File.separator + "IMG_" + timestamp + ".jpg"
        );
      } else if (type == MediaFileType.VIDEO) {
        mediaFile = new File(
                mediaDir.getAbsoluteFile() + File.separator + "VID_" + timestamp + ".mp4"
        );
      } else {
        mediaFile = new File(
                mediaDir.getAbsoluteFile() + File.separator + "FILE_" + timestamp
        );
      }
    }

    // Fall back to the app-private media file when the pictures directory is unusable
    File createdFile = createMediaFile(type, activity);
    // A content Uri from the app's FileProvider, since a file Uri may not leave the app.
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
        createdFile != null ? createdFile : mediaFile);

    return uri;
  }
}
