/*
 * Describes one request sent to a running application as a serialized object: the application's
 * file path plus an integer call type taken from the constants below. The remote interface writes
 * an instance to a socket with ObjectOutputStream and reads back an AppCallResponse.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

/**
 * Application call class for remote calls to a running application
 */
public class AppCall implements Serializable {

    /**
     * A fixed serial version lets both ends of the socket accept the same serialized form, so
     * changing the fields must keep them compatible.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Call type for checking application status
     */
    public static final int CHECK_STATUS_CALL = 1;
    /**
     * Call type for shutting down the application
     */
    public static final int SHUTDOWN_CALL = 2;
    /**
     * Call type for reloading the design in the application
     */
    public static final int RELOAD_DESIGN_CALL = 3;
    /**
     * Call type for subscribing for live data from the application
     */
    public static final int SUBSCRIBE_LIVE_DATA_CALL = 4;
    /**
     * Call type for streaming live data
     */
    public static final int STREAM_LIVE_DATA_CALL = 5;
    /**
     * Call type for streaming the execution path of the application
     */
    public static final int STREAM_EXEC_PATH_CALL = 6;
    /**
     * Call type for updating the values of variables in remote applications
     */
    public static final int UPDATE_VARIABLE_VALUES = 10;
    /**
     * Call type for calling a remote function in the user code
     */
    public static final int REMOTE_FUNCTION_CALL = 11;
    
    /**
     * Default constructor
     */
    public AppCall() {
    }

    /**
     * Constructor for application calls
     * @param appPath The APP file path
     * @param callType The type of call being made
     */
    public AppCall(String appPath, int callType) {
        // The remote interface always passes the absolute path of its application file here.
        this.appPath = appPath;
        this.callType = callType;
    }

    /**
     * Defaults to an empty string, so the no-argument constructor leaves no null path; callType is
     * left at 0 there, which matches none of the constants.
     */
    private String appPath = "";
    /**
     * The call type (CHECK_STATUS_CALL, SHUTDOWN_CALL, etc.)
     */
    protected int callType;

    /**
     * Returns the APP path associated with the application call.
     * @return  The APP path
     */
    public String getAppPath() {
        return appPath;
    }

    /**
     * Sets the APP path for the application call.
     * @param appPath   The APP path
     */
    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    /**
     * Returns the type of application call
     * @return  The application call type
     */
    public int getCallType() {
        return callType;
    }

    /**
     * Sets the type of application call.
     * @param callType The application call type
     */
    public void setCallType(int callType) {
        this.callType = callType;
    }
    
}
