/*
 * Callback that receives the editor's RTEEvents, such as cursor info changes.
 */
package com.ibm.rcp.rte;

public interface RTEEventListener {

	void handleEvent(RTEEvent event);
}
