/*
 * Stand-in for Crashlytics' provider of the app install's ids (firebase-crashlytics is not served
 * here). app.session's crash report only carries it.
 */
package com.google.firebase.crashlytics.internal.common;

/**
 * Declares no methods in this stub, unlike the Crashlytics interface, which declares how to get
 * the install's ids.
 */
public interface InstallIdProvider {
}
