// Stand-in for the DOM browser engine's br element.
package org.eclipse.swt.browser.mozilla.dom.html;

import org.w3c.dom.html.HTMLBRElement;

public interface JHTMLBRElement extends JHTMLElement, HTMLBRElement {
}
