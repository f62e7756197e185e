/*
 * Selects the last row of SendMessageActivity's message list when run, so rows added between
 * posting the task and running it are counted.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows the newest message, after the user sent one. */
final class ScrollToEndTask implements Runnable {
    private final SendMessageActivity activity;

    ScrollToEndTask(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The index is the row count minus one, read when the task runs: with 12 rows it selects
        // row 11.
        activity.messageList.setSelection(activity.messageList.getCount() - 1);
    }
}
