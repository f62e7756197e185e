/*
 * A one-method listener whose request reports just two outcome codes.
 */
package app.report;

/** Told how the payment history request ended: 2 it failed, 4 done. */
public interface RechargeReportNewCallback {
    void onRequestStatus(int status);
}
