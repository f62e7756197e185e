/*
 * Implemented by the recharge host. A screen passes a title key and either the amount or null.
 */
package app.payment;

/**
 * The recharge hub's navigation: a screen asks its host to open the screen under a key, with the
 * amount chosen so far, or null.
 */
public interface OnRechargeSelectedListener {
    void navigateTo(String title, String amount);
}
