package com.weldaza.fma.util;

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
        if (useRegionCurrency == null || !useRegionCurrency || locale.getCountry().length() == 0) {
            formatter.setCurrency(Currency.getInstance(DEFAULT_CURRENCY));
        }
        return formatter;
    }

    private static Locale toLocale(String code) {
        if (code == null || code.length() == 0) {
            return Locale.getDefault();
        }
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
