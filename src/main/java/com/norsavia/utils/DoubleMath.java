/*
 * Marks unreadable numbers with one reserved value and tests for it by exact equality.
 */
package com.norsavia.utils;

public class DoubleMath {

    /**
     * The value that stands for a bad or unreadable number
     */
    public static final double BAD_VALUE = -99999.0;

    public static boolean IsBad(double value) {
        return value == BAD_VALUE;
    }
}
