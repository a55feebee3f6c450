// Stand-in for the DOM browser engine's p element.
package org.eclipse.swt.browser.mozilla.dom.html;

import org.w3c.dom.html.HTMLParagraphElement;

public interface JHTMLParagraphElement extends JHTMLElement, HTMLParagraphElement {
}
