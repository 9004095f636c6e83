/*
 * Holds one sample: a time, a value boxed as Object so that numbers and strings share the type,
 * and a status that only isBad reads; number reads go through getDoubleValue.
 */
package com.norsavia.common;

import com.norsavia.utils.DoubleMath;

/**
 * A value with its time and status; a string matrix cell holds a String value
 */
public class Data {

    public static final int GOOD = 0;
    public static final int BAD = 2;

    private final long time;
    private final Object value;
    private final int status;

    public Data(long time, double value, int status) {
        // Casting to Object boxes the double as a Double, so getDoubleValue later sees a Number.
        this(time, (Object) value, status);
    }

    public Data(long time, Object value, int status) {
        this.time = time;
        this.value = value;
        this.status = status;
    }

    public boolean isBad() {
        return status == BAD;
    }

    /**
     * @return the number held, or -99999.0 when the value is not a number
     */
    public double getDoubleValue() {
        return value instanceof Number ? ((Number) value).doubleValue() : DoubleMath.BAD_VALUE;
    }

    public int getIntValue() {
        // The cast truncates toward zero: 3.9 gives 3 and -2.5 gives -2.
        return (int) getDoubleValue();
    }

    public Object getValue() {
        return value;
    }
}
