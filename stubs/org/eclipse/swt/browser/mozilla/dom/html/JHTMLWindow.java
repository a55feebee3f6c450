// Stand-in for the DOM browser engine's window: the selection, focus, scrolling and printing of a
// JHTMLDocument shown in an SWT Browser.
package org.eclipse.swt.browser.mozilla.dom.html;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Node;

public class JHTMLWindow {

	private final JHTMLDocument document;

	JHTMLWindow(JHTMLDocument document) {
		this.document = document;
	}

	public JSelection getSelection() {
		return document.getJSelection();
	}

	public void focus() {
		Browser browser = document.getBrowser();
		if (browser != null && !browser.isDisposed())
			browser.setFocus();
	}

	/** The printer is a device: the stand-in prints the document's text to standard output. */
	public void print() {
		System.out.println(document.getBody() == null ? "" : document.getBody().getTextContent());
	}

	/** The display scrolls by a script of its own, which the document's scripts setting does not stop. */
	public void scrollTo(int x, int y) {
		Browser browser = document.getBrowser();
		if (browser != null && !browser.isDisposed())
			browser.execute("window.scrollTo(" + x + "," + y + ");");
	}

	/**
	 * Does nothing for an element without an id, unlike the engine, which scrolls any element.
	 */
	void scrollIntoView(Node element, boolean top) {
		Browser browser = document.getBrowser();
		String id = element instanceof JHTMLElement ? ((JHTMLElement) element).getId() : "";
		if (browser != null && !browser.isDisposed() && id.length() > 0)
			browser.execute("document.getElementById('" + id.replace("'", "\\'") + "').scrollIntoView(" + top + ");");
	}

	public Screen getScreen() {
		return new Screen();
	}

	public static class Screen {
		public int getWidth() {
			return Display.getDefault().getPrimaryMonitor().getBounds().width;
		}
	}
}
