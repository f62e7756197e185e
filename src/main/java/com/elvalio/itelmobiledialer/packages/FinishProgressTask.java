/*
 * Runnable that DealChartFragment.showProgress posts one second after confirm; when run, it closes
 * the wait dialog and then opens the amount confirmation screen.
 */
package com.elvalio.itelmobiledialer.packages;

final class FinishProgressTask implements Runnable {
    final DealChartFragment fragment;

    FinishProgressTask(DealChartFragment dealChartFragment) {
        fragment = dealChartFragment;
    }

    @Override
    public final void run() {
        DealChartFragment.dismissProgress(fragment);
        DealChartFragment.showAmountConfirmation(fragment);
    }
}
