package com.elvalio.itelmobiledialer.ims;

/** Keeps the message the user was reading in place after older ones were loaded above it. */
final class KeepPositionTask implements Runnable {
    private final SendMessageActivity activity;

    KeepPositionTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.setSelection(activity.scrollPosition);
    }
}
