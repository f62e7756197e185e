/*
 * Refreshes PackageFragment's subscribed-package views from the shared static availablePackages.
 * It takes the first package as selectedPackage and hands the whole list to subscribedAdapter. It
 * then either shows the bundle layout with name, minutes, rates and price, or shows the
 * not-subscribed placeholder. Because it sets view state, it has to run on the UI thread. Any
 * exception is caught and printed, which can leave the views partly updated.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class SubscribedPackageUpdater implements Runnable
{
    final PackageFragment fragment;

    @Override
    public final void run()
    {
        try
        {
            if (PackageFragment.availablePackages != null && PackageFragment.availablePackages.size() > 0)
            {
                // selectedPackage changes only when the list has entries; otherwise it keeps
                // whatever value it already had.
                fragment.selectedPackage = PackageFragment.availablePackages.get(0);
            }
            if (PackageFragment.availablePackages.size() > 0)
            {
                Log.e("PackageDebug", "initSubscribedPackageInfo ");
                fragment.subscribedAdapter.setPackages(PackageFragment.availablePackages);

            }

            if (fragment.selectedPackage != null)
            {
                Log.i("BundleManager", "PackageFragment got Subscribed Package");

                fragment.showStartAnimation();

                try
                {
                    Integer.parseInt(fragment.selectedPackage.autoRenew);
                }
                catch (Exception e)
                {
                    // a non-numeric renew flag is ignored
                }

                // The name is split on colons into name, validity and rates parts. For example,
                // Gold:30 days:1c/min gives Gold, 30 days and 1c/min, and a name with no colon
                // yields only the first part.
                String[] package_str = fragment.selectedPackage.packageName.split(":");

                fragment.notSubscribedPlaceholder.setVisibility(View.GONE);
                fragment.bundleBackgroundLayout.setVisibility(View.VISIBLE);

                if (fragment.selectedPackage.packageName != null)
                {
                    fragment.radioButton.setChecked(true);
                    fragment.packageDetailsText.setText(package_str[0]);
                    if (fragment.selectedPackage.availableMinutes.length() > 0) {
                        // Non-empty available minutes take precedence over the second name part
                        // for the validity text.
                        fragment.validityText.setText("" + PackageFragment.parseMinutes(fragment, fragment.selectedPackage.availableMinutes));
                    } else if (package_str.length > 1) {
                        fragment.validityText.setText(package_str[1]);
                    }
                    if (package_str.length > 2)
                        fragment.packageRatesText.setText(package_str[2]);
                }


                if (fragment.selectedPackage.totalValue != null)
                {

                    System.out.println("inside packageSelectionObject.getPacakgeValue() != null");
                    String currencySymbol = SIPProvider.currency;
                    // The code in SIPProvider.currency becomes "$" for usd or "€" for eur, ignoring
                    // case. Any other code is prefixed as is, so "GBP" with "10" shows "GBP10".
                    if ("usd".equals(currencySymbol.toLowerCase())) {
                        currencySymbol = "$";
                    } else if ("eur".equals(SIPProvider.currency.toLowerCase())) {
                        currencySymbol = "€";
                    }

                    System.out.println("currencySymbol = " + currencySymbol);

                    // Both price views get the same symbol-plus-value string.
                    fragment.packagePriceText.setText(currencySymbol + fragment.selectedPackage.totalValue);
                    fragment.packageNamePriceText.setText(currencySymbol + fragment.selectedPackage.totalValue);

                }

                // In the subscribed case both the minutes and unsubscribe texts are hidden; the
                // placeholder case hides only the minutes text.
                fragment.availableMinutesText.setVisibility(View.GONE);
                fragment.unsubscribeText.setVisibility(View.GONE);

            }
            else
            {
                fragment.notSubscribedPlaceholder.setVisibility(View.VISIBLE);
                fragment.bundleBackgroundLayout.setVisibility(View.GONE);
                fragment.availableMinutesText.setVisibility(View.GONE);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    SubscribedPackageUpdater(final PackageFragment fragment)
    {
        this.fragment = fragment;
    }
}
