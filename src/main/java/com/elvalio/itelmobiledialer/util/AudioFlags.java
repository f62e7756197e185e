/*
 * Holds one volatile flag so that a write from one thread is seen by another.
 */
package com.elvalio.itelmobiledialer.util;

/** Call audio state shared by the player and the screens. */
public final class AudioFlags {
    /** Set while the call is held or muted: received audio is not played. */
    public static volatile boolean playbackSuspended;

    private AudioFlags() {
    }
}
