// Stand-in for the DOM browser engine's node type: every node of its documents is one.
package org.eclipse.swt.browser.mozilla.dom;

import org.w3c.dom.Node;

public interface JNode extends Node {
}
