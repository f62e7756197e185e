/*
 * Stand-in for LightCompressor's video quality setting (that library is served from JitPack
 * only, not here). app.ion's compression settings name only MEDIUM, and keep no value of it.
 */
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    MEDIUM
}
