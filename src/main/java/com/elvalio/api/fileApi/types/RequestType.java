/*
 * A two-value choice of a queued request's direction.
 */
package com.elvalio.api.fileApi.types;

/** What a queued file request does. */
public enum RequestType {
    UPLOAD,
    DOWNLOAD
}
