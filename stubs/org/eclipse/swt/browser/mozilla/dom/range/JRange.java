// Stand-in for the DOM browser engine's range: a live Xerces range of a JHTMLDocument.
package org.eclipse.swt.browser.mozilla.dom.range;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.RangeImpl;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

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

	/** As in the engine, a start set after the end collapses the range to it (Xerces leaves it reversed). */
	public void setStart(Node refNode, int offset) {
		super.setStart(refNode, offset);
		if (super.compareBoundaryPoints(Range.START_TO_END, this) < 0)
			collapse(true);
	}

	/** An end set before the start collapses the range to it. */
	public void setEnd(Node refNode, int offset) {
		super.setEnd(refNode, offset);
		if (super.compareBoundaryPoints(Range.START_TO_END, this) < 0)
			collapse(false);
	}
}
