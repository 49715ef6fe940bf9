/*
 * Formats a price as plain text without trailing zeros; for example, 19.90 gives "19.9" and null
 * gives "0".
 */
package com.talrizo.core.util;

import java.math.BigDecimal;

/**
 * Prices as shown: without trailing zeros, "0" for none.
 */
public class PriceFormatter {

    public static String format(BigDecimal price) {
        if (price == null) {
            return "0";
        }
        BigDecimal p = price.stripTrailingZeros();
        // Stripping turns 100 into 1E+2, whose scale is -2; that scale is reset to 0, so the text
        // is "100".
        return p.scale() < 0 ? p.setScale(0).toPlainString() : p.toPlainString();
    }
}
