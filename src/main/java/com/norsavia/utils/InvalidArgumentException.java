/*
 * A checked exception that carries only a message about an argument.
 */
package com.norsavia.utils;

public class InvalidArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
