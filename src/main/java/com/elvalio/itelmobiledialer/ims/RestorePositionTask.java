/*
 * Selects row zero of SendMessageActivity's message list when run, reading the activity's
 * messageList field only at that moment.
 */
package com.elvalio.itelmobiledialer.ims;

/** Goes back to the oldest message when loading more found none. */
final class RestorePositionTask implements Runnable {
    private final SendMessageActivity activity;

    RestorePositionTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.setSelection(0);
    }
}
