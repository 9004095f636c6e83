/*
 * Pairs an update-thread name with its variable names through the base class, and can resolve each
 * name against a Design into a ResolvedVariable. The resolved array stays null until
 * resolveVariables runs.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.Design;
import com.norsavia.design.variables.ResolvedVariable;

public class LiveDataSubscriptionInfo extends com.norsavia.design.runtime.LiveDataSubscriptionInfo {
	
	private ResolvedVariable[] resolvedVariables;
	
	public LiveDataSubscriptionInfo(String updateThread, String[] variables)
	{
		super(updateThread, variables);
	}

	public LiveDataSubscriptionInfo(com.norsavia.design.runtime.LiveDataSubscriptionInfo info)
	{
		super(info.getUpdateThread(), info.getVariables());
	}

	public ResolvedVariable[] getResolvedVariables()
	{
		return resolvedVariables;
	}
	
	public void resolveVariables(Design design)
	{
		String[] variables = super.getVariables();
		// Entries line up by index with getVariables; a name that fails to resolve leaves null at
		// its index instead of aborting the loop, so callers must check each entry.
		resolvedVariables = new ResolvedVariable[variables.length];
		for (int i = 0; i < variables.length; i++) {
			try {
				resolvedVariables[i] = new ResolvedVariable(variables[i], design);
			} catch (Exception ex) {
				resolvedVariables[i] = null;
			}
		}
	}
	
}
