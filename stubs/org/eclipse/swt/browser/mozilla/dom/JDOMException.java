// Stand-in for the DOM browser engine's DOM exception.
package org.eclipse.swt.browser.mozilla.dom;

import org.w3c.dom.DOMException;

public class JDOMException extends DOMException {

	private static final long serialVersionUID = 1L;

	public JDOMException(short code, String message) {
		super(code, message);
	}
}
