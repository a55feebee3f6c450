// Stand-in for the DOM browser engine's drag and drop listener; DOMBrowser calls it from SWT's drop target.
package org.eclipse.swt.browser.mozilla.dom.events;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public interface DOMDragEventListener extends EventListener {

	void dragEnter(Event event);

	void dragOver(Event event);

	void dragExit(Event event);

	void dragDrop(Event event);

	void dragGesture(Event event);
}
