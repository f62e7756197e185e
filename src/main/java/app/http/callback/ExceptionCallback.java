package app.http.callback;

import com.koushikdutta.async.http.AsyncHttpResponse;

public interface ExceptionCallback
{
  /**
   * Completion callback that receives an exception together with the response.
   */
  void onCompleted(Exception ex, AsyncHttpResponse result);
}
