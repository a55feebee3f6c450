// Stand-in for the DOM browser engine's text node type.
package org.eclipse.swt.browser.mozilla.dom;

import org.w3c.dom.Text;

public interface JText extends JNode, Text {
}
