/*
 * Carries a serializable request to run a named function on a named bean with the given arguments,
 * tagged as a remote function call through its AppCall base. The arguments array is stored and
 * returned as passed in, not copied.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

public class RemoteFunctionCall extends AppCall implements Serializable
{
	private static final long serialVersionUID = 1L;
	String beanName;
	String functionName;
	Object[] functionArguments;
	
	public RemoteFunctionCall(String appPath, String beanName, String functionName, Object[] arguments)
	{
		super(appPath, REMOTE_FUNCTION_CALL);
		this.beanName = beanName;
		this.functionName = functionName;
		this.functionArguments = arguments;
	}
	
	public String getBeanName()
	{
		return beanName;
	}
	
	public String getFunctionName()
	{
		return functionName;
	}
	
	public Object[] getFunctionArguments()
	{
		return functionArguments;
	}
}
