/*
 * Closes the wait dialog of a RechargeHistoryNewTask, run through its handler.
 */
package app.report;

final class HistoryNewDismissTask implements Runnable
{
	final RechargeHistoryNewTask task;

	HistoryNewDismissTask(RechargeHistoryNewTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{		
		task.dialog.dismiss();
	}
}
