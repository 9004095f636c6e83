/*
 * Formats numbers and values as text, and splits the bracketed subscripts out of variable
 * expressions.
 */
package com.norsavia.utils.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class TextUtils {

    /**
     * There is one DecimalFormat per thread because the class is not thread-safe, and Locale.ROOT
     * keeps the decimal point a dot. For example, 2.50 gives 2.5 and 1.23456789 gives 1.234568.
     */
    private static final ThreadLocal<DecimalFormat> DOUBLE_FORMAT =
            ThreadLocal.withInitial(() -> new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT)));

    /**
     * @return the number with up to six decimals and no trailing zeros
     */
    public static String FormatDouble(double value) {
        return DOUBLE_FORMAT.get().format(value);
    }

    /**
     * @return the value as text, arrays with their elements
     */
    public static String FormatObject(Object value) {
        // Primitive arrays such as double[] are not Object[], so they fall through to
        // String.valueOf.
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }

    /**
     * @return the subscripts of an expression: "a.b[1][c]" gives {"1", "c"}; a subscript may hold
     * its own subscripts
     */
    public static String[] GetArraySubscripts(String expression) {
        ArrayList<String> subscripts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            // Only brackets at depth zero start or end a subscript, so a[b[1]][2] gives b[1] and
            // 2. A stray ] is ignored, and an unclosed [ yields nothing.
            if (c == '[' && depth++ == 0) {
                start = i + 1;
            } else if (c == ']' && depth > 0 && --depth == 0) {
                subscripts.add(expression.substring(start, i).trim());
            }
        }
        return subscripts.toArray(new String[0]);
    }
}
