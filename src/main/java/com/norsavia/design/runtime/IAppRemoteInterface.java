/*
 * Controls one running application from outside it. Callers can read its live data and runtime
 * ports, shut it down or refresh it, set its variables by name, call a function on a named bean,
 * and register listeners for live data and execution paths. The three update methods differ in the
 * kinds of values they take.
 */
package com.norsavia.design.runtime;

import com.norsavia.design.runtime.data.IAppLiveData;

/**
 * Remote interface to a running application
 */
public interface IAppRemoteInterface {

    IAppLiveData getAppLiveData();

    AppRuntimeInfo getApplicationRuntimeInfo();

    void shutdownApplication() throws Exception;

    void refreshApplication() throws Exception;

    void updateApplicationVariables(String[] varNames, double[] varValues) throws Exception;

    void updateApplicationVariables(String[] varNames, byte[] varTypes, Object[] values) throws Exception;

    void updateApplicationStringVariables(String[] varNames, String[] varValues) throws Exception;

    Object remoteFunctionCall(String beanName, String func, Object[] arguments) throws Exception;

    void addAppRealtimeDataListener(IAppRealtimeDataListener listener);

    void removeAppRealtimeDataListener(IAppRealtimeDataListener listener);

    void addAppExecutionPathListener(IAppExecutionPathListener listener);

    void removeAppExecutionPathListener(IAppExecutionPathListener listener);
}
