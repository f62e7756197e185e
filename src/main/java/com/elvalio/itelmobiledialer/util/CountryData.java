/*
 * Builds three parallel arrays once, at class load, from the region list of libphonenumber. Each
 * region's English country name maps to its numeric calling code, and the TreeMap sorts them by
 * name so the same index matches across the arrays.
 */
package com.elvalio.itelmobiledialer.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ivitta_apps_limited.hya.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The countries a call can go to, by English name in alphabetical order, with each one's dialling
 * code (without "+") and flag at the same index.
 */
public final class CountryData {
    public static final String[] countryNames;
    public static final String[] countryCodes;
    public static final int[] flagResIds;

    static {
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        // Two regions with the same English name keep only the later one's code.
        TreeMap<String, String> codesByName = new TreeMap<>();
        for (String region : phoneNumbers.getSupportedRegions()) {
            codesByName.put(new Locale("", region).getDisplayCountry(Locale.ENGLISH),
                    String.valueOf(phoneNumbers.getCountryCodeForRegion(region)));
        }
        countryNames = codesByName.keySet().toArray(new String[0]);
        // keySet and values follow the same key order, which keeps names and codes aligned.
        countryCodes = codesByName.values().toArray(new String[0]);
        flagResIds = new int[countryNames.length];
        // Every entry gets the same placeholder flag.
        Arrays.fill(flagResIds, R.drawable.flag_placeholder);
    }

    private CountryData() {
    }

    /** The flag of the country with this dialling code. */
    public static int getFlagResId(String countryCode) {
        // The code is not consulted; every country gets the placeholder.
        return R.drawable.flag_placeholder;
    }
}
