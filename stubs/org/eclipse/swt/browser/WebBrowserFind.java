// Stand-in for the DOM browser engine's find object: searches the text of a DOMBrowser's document
// and selects the match.
package org.eclipse.swt.browser;

public class WebBrowserFind {

	private final DOMBrowser browser;

	WebBrowserFind(DOMBrowser browser) {
		this.browser = browser;
	}

	public void SetSearchString(char[] text) {
	}

	public void SetEntireWord(boolean entireWord) {
	}

	public void SetFindBackwards(boolean backwards) {
	}

	public void SetMatchCase(boolean matchCase) {
	}

	public void SetWrapFind(boolean wrap) {
	}

	public void FindNext(boolean[] found) {
		found[0] = false;
	}

	public void Release() {
	}
}
