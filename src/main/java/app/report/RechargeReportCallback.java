/*
 * A one-method listener that receives a request's outcome as a plain int code.
 */
package app.report;

/**
 * Told how a history request ended: 1 the first request failed, 2 the second failed, 3 the
 * server refused it, 4 done.
 */
public interface RechargeReportCallback {
    void onRequestStatus(int status);
}
