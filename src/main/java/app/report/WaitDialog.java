/*
 * A progress dialog showing a fixed wait message that the user cannot cancel.
 */
package app.report;

import android.app.ProgressDialog;
import android.content.Context;

public final class WaitDialog extends ProgressDialog
{
  public WaitDialog(Context context)
  {
    super(context);
    setCancelable(false);
    setMessage("Please Wait...");
  }
}
