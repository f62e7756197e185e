/*
 * Closes the wait dialog of a RechargeHistoryTask when posted to that task's handler.
 */
package app.report;

final class HistoryDismissTask implements Runnable {
    final RechargeHistoryTask task;

    HistoryDismissTask(RechargeHistoryTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.dialog.dismiss();
    }
}
