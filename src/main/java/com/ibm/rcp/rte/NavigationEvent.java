package com.ibm.rcp.rte;

/**
 * A link navigation in read-only mode: type 1 in place, type 2 in a new window. A listener may
 * clear doit to stop it.
 */
public class NavigationEvent {

	public int type;

	public String url;

	/**
	 * Starts true, so a navigation goes ahead unless some listener objects.
	 */
	public boolean doit = true;
}
