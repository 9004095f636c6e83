/*
 * Carries the outcome of a call back to the caller as a serialized object: success alone, or a
 * failure with its message, plus any value the call returned.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

/**
 * Response of a running application to an {@link AppCall}
 */
public class AppCallResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorMessage;
    /**
     * The value returned by the call, such as the result of a remote function call
     */
    Object responseData;

    public AppCallResponse(boolean success) {
        this.success = success;
        this.errorMessage = null;
    }

    /**
     * A failed call with the reason it failed
     */
    public AppCallResponse(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The value is serialized with the response, so it must be Serializable or writing the
     * response fails.
     */
    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }
}
