/*
 * Loads the operator's settings through SIPProvider on a single background thread, then broadcasts
 * the operator's name locally as "splash_intent" for the splash screen. Start submits the load
 * once; stop cancels it and shuts the thread down for good.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the operator's settings on its own worker, then tells the splash screen the operator's
 * name through the local broadcast "splash_intent".
 */
public class DialerInitializer {
    private final Context context;
    /**
     * One thread that the executor keeps until stop shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> task;

    public DialerInitializer(Context context) {
        // The application context is kept, so the background load does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        // A second start does nothing, even after stop, since the task field is never cleared.
        if (task == null) {
            task = worker.submit(this::initialize);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            // cancel(true) interrupts the worker if the load is running, which the check in
            // initialize picks up.
            task.cancel(true);
        }
        worker.shutdownNow();
    }

    private void initialize() {
        StunInfo settings = SIPProvider.loadSettings(context);
        // If stop came while the settings loaded, no broadcast is sent to a splash screen that may
        // be gone.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", settings.operatorName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
