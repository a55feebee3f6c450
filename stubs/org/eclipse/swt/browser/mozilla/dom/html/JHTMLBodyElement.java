// Stand-in for the DOM browser engine's body element.
package org.eclipse.swt.browser.mozilla.dom.html;

import org.w3c.dom.html.HTMLBodyElement;

public interface JHTMLBodyElement extends JHTMLElement, HTMLBodyElement {
}
