// Stand-in for the DOM browser engine's key event, raised by DOMBrowser from SWT key input.
package org.eclipse.swt.browser.mozilla.dom.events;

import org.apache.xerces.dom.events.UIEventImpl;

public class JKeyEvent extends UIEventImpl {

	private boolean ctrlKey;

	private boolean shiftKey;

	private boolean altKey;

	private int charCode;

	private int keyCode;

	public void initKeyEvent(String type, boolean ctrl, boolean shift, boolean alt, int keyCode, int charCode) {
		initUIEvent(type, true, true, null, 0);
		this.ctrlKey = ctrl;
		this.shiftKey = shift;
		this.altKey = alt;
		this.keyCode = keyCode;
		this.charCode = charCode;
	}

	public boolean getCtrlKey() {
		return ctrlKey;
	}

	public boolean getShiftKey() {
		return shiftKey;
	}

	public boolean getAltKey() {
		return altKey;
	}

	public int getCharCode() {
		return charCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
