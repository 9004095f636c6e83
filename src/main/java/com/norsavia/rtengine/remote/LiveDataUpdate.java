/*
 * Holds one decoded live-data value with its variable name, type code and status; the fields are
 * public so a stream reader can fill value and status after construction, as readFrame does
 * starting from a bad status.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.data.ILiveData;

public class LiveDataUpdate implements ILiveData {
	public String variableName;
	public int variableType;
	public Object value;
	public int status;

	public LiveDataUpdate(String varName, int type, int status, Object value) {
		this.variableName = varName;
		this.variableType = type;
		this.status = status;
		this.value = value;
	}

	@Override
	public String getVariableName() {
		return variableName;
	}

	@Override
	public int getVariableType() {
		return variableType;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public int getStatus() {
		return status;
	}
}
