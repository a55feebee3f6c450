/*
 * Callback that receives each link navigation as a NavigationEvent.
 */
package com.ibm.rcp.rte;

public interface NavigationEventListener {

	void navigate(NavigationEvent event);
}
