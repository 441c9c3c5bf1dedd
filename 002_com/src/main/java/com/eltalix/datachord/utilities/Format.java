/*
 * Builds DecimalFormat instances with a fixed number of decimals and always a dot as the
 * separator. The formatN helpers make a fresh one on each call, so no instance is shared between
 * threads.
 */
package com.eltalix.datachord.utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Fixed-point number formats with a given number of decimals, e.g. format3(0.05) is "0.050".
 */
public class Format {

    /** A new format with exactly digits decimals (a dot, whatever the locale). */
    public static DecimalFormat get(int digits) {
        // get(3) builds "0.000"; get(0) builds just "0", with no dot. The default HALF_EVEN
        // rounding applies, so format2(0.125) gives "0.12".
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) pattern.append('.');
        for (int i = 0; i < digits; i++) pattern.append('0');
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static String format1(double value) {
        return get(1).format(value);
    }

    public static String format2(double value) {
        return get(2).format(value);
    }

    public static String format3(double value) {
        return get(3).format(value);
    }

    public static String format4(double value) {
        return get(4).format(value);
    }
}
