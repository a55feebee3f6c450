// Stand-in for the DOM browser engine's selection: the ranges selected in a JHTMLDocument.
package org.eclipse.swt.browser.mozilla.dom.html;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.mozilla.dom.JDOMException;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class JSelection {

	private final JHTMLDocument document;

	private final List<JRange> ranges = new ArrayList<>();

	JSelection(JHTMLDocument document) {
		this.document = document;
	}

	public JRange getRangeAt(int index) {
		if (index < 0 || index >= ranges.size())
			throw new JDOMException(DOMException.INDEX_SIZE_ERR, "No range at " + index);
		return ranges.get(index);
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public void addRange(JRange range) {
		if (!ranges.contains(range))
			ranges.add(range);
	}

	public void removeAllRanges() {
		ranges.clear();
	}

	/** Leaves one collapsed range at the end of the last range. */
	public void collapseToEnd() {
		// No ranges gives no change here, where a DOM Selection throws an invalid state error.
		if (ranges.isEmpty())
			return;
		JRange last = ranges.get(ranges.size() - 1);
		JRange caret = (JRange) document.createRange();
		caret.setStart(last.getEndContainer(), last.getEndOffset());
		ranges.clear();
		ranges.add(caret);
	}

	/** Whether a range holds the node whole, or with partly any part of it. */
	public boolean containsNode(Node node, boolean partly) {
		JRange nodeRange = (JRange) document.createRange();
		nodeRange.selectNode(node);
		for (JRange range : ranges) {
			if (partly) {
				if (range.compareBoundaryPoints(Range.END_TO_START, (Range) nodeRange) < 0
						&& range.compareBoundaryPoints(Range.START_TO_END, (Range) nodeRange) > 0)
					return true;
			} else if (range.compareBoundaryPoints(Range.START_TO_START, (Range) nodeRange) <= 0
					&& range.compareBoundaryPoints(Range.END_TO_END, (Range) nodeRange) >= 0)
				return true;
		}
		return false;
	}
}
