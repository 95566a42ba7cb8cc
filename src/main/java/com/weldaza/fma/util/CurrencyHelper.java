/*
 * Builds currency formatters from the studio's locale code and its region-currency setting,
 * falling back to the device's locale.
 */
package com.weldaza.fma.util;

import com.weldaza.fma.model.LocationMBOSettings;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Prices are formatted with the studio's locale and currency settings, not the device's.
 */
public class CurrencyHelper {

    private static final String DEFAULT_CURRENCY = "USD";

    /**
     * A currency formatter for the studio locale code (e.g. "en_GB"; the device locale when
     * missing). With useRegionCurrency the currency is the region's, otherwise US dollars.
     */
    public static NumberFormat getFormatter(String studioLocale, Boolean useRegionCurrency) {
        Locale locale = toLocale(studioLocale);
        NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
        // US dollars are used unless the region currency is requested and the locale has a
        // country; "en" alone has no country, so it gets USD.
        if (useRegionCurrency == null || !useRegionCurrency || locale.getCountry().length() == 0) {
            formatter.setCurrency(Currency.getInstance(DEFAULT_CURRENCY));
        }
        return formatter;
    }

    /**
     * The formatter for the studio's settings; the device's currency formatter when none are
     * loaded.
     */
    public static NumberFormat getFormatter(LocationMBOSettings mboSettings) {
        // With no settings loaded, both the locale and the currency are the device's.
        return mboSettings != null ? getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency())
                : NumberFormat.getCurrencyInstance();
    }

    /** The locale of a code such as "en_GB" or "en-GB"; the device locale when missing. */
    public static Locale toLocale(String code) {
        if (code == null || code.length() == 0) {
            return Locale.getDefault();
        }
        // "en-GB" and "en_GB" both split into "en" and "GB". Any third part, such as a variant, is
        // ignored.
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
