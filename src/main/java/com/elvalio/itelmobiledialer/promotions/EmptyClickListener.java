/*
 * A click listener whose onClick ignores every click it receives.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View v) {}
}
