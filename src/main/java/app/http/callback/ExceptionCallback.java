package app.http.callback;

import com.koushikdutta.async.http.i_2;

public interface ExceptionCallback
{
  /**
   * Completion callback that receives an exception together with the i_2 result.
   */
  void onCompleted(Exception paramException, i_2 result);
}
