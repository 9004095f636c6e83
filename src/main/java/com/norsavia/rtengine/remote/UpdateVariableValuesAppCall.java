/*
 * Bundles variable names, type codes and new values into a serializable update-variables request
 * for an application path.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

public class UpdateVariableValuesAppCall extends AppCall implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String[] variableNames;
	public Object[] variableValues;
	public byte[] variableTypes;
	
	/**
	 * The constructor takes types before values, unlike the field order, and stores each array
	 * without copying it.
	 */
	public UpdateVariableValuesAppCall(String appPath, String[] varNames, byte[] varTypes, Object[] values)
	{
		super (appPath, UPDATE_VARIABLE_VALUES);
		variableNames = varNames;
		variableValues = values;
		variableTypes = varTypes;
	}	
}
