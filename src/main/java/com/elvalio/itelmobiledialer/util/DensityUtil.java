/*
 * Static helpers that share no state apart from one Random and one counter: duration text, random
 * port seeds, ids unique within a run, and picture-file creation and copying. createImageFile
 * depends on AppContextProvider having a context.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for the screens: durations and files.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /** A call's duration in seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static CharSequence formatDuration(long seconds) {
        // 125 seconds gives "2:05"; from 3600 on, the hour form is used.
        if (seconds >= 3600) {
            return formatCallThroughDuration(seconds);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A call-through duration in seconds, always with hours: "h:mm:ss". */
    public static CharSequence formatCallThroughDuration(long seconds) {
        // 3725 seconds gives "1:02:05": 3725/3600 is 1, 3725/60 is 62 and 62%60 is 2, and 3725%60
        // is 5.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static final Random random = new Random();
    private static final AtomicInteger ids = new AtomicInteger();

    /** A random non-negative number, for picking a file transfer's UDP port. */
    public static int nextRandomInt() {
        // From 0 up to Integer.MAX_VALUE minus 1.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** The same, for the receiving side's port. */
    public static int getPortSeed() {
        // A separate draw, not tied to the last nextRandomInt value.
        return nextRandomInt();
    }

    /** A number new in this run, which keeps ids made in the same millisecond apart. */
    public static int generateId() {
        // Starts at 1 and is atomic, so threads never get the same value until it wraps past
        // Integer.MAX_VALUE.
        return ids.incrementAndGet();
    }

    /** A new empty picture file in the app's own pictures folder, for the camera to fill. */
    public static File createImageFile() throws IOException {
        File directory = AppContextProvider.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        // createTempFile adds random characters between "IMG_" and ".jpg" and creates the file
        // empty.
        return File.createTempFile("IMG_", ".jpg", directory);
    }

    public static void copyFile(File source, File target) throws IOException {
        // An existing target is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
