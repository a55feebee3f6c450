// Stand-in for the DOM browser engine's range: a live Xerces range of a JHTMLDocument.
package org.eclipse.swt.browser.mozilla.dom.range;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.RangeImpl;

public class JRange extends RangeImpl {

	public JRange(DocumentImpl document) {
		super(document);
	}

	public JRange cloneRange() {
		return (JRange) super.cloneRange();
	}

	/** The editor passes int constants (0 start to start, 2 end to end). */
	public short compareBoundaryPoints(int how, JRange sourceRange) {
		return super.compareBoundaryPoints((short) how, sourceRange);
	}
}
