// Stand-in for the DOM browser engine's editing commands (execCommand, queryCommand*, clipboard) on a
// JHTMLDocument at its selection.
package org.eclipse.swt.browser.mozilla.dom.html;

import org.eclipse.swt.browser.Browser;

class EditCommands {

	private final JHTMLDocument document;

	EditCommands(JHTMLDocument document) {
		this.document = document;
	}

	boolean execCommand(String command, boolean showUI, String value) {
		return false;
	}

	boolean queryCommandState(String command) {
		return false;
	}

	String queryCommandValue(String command) {
		return "";
	}

	boolean queryCommandSupported(String command) {
		return false;
	}

	boolean queryCommandEnabled(String command) {
		return false;
	}

	boolean queryCommandIndeterm(String command) {
		return false;
	}

	/** cut, copy or paste through SWT's clipboard. */
	boolean cutCopyPaste(Browser browser, String command) {
		return false;
	}
}
