// Stand-in for the DOM browser engine's find object: searches the text of a DOMBrowser's document
// and selects the match.
package org.eclipse.swt.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.browser.mozilla.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.mozilla.dom.html.JSelection;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class WebBrowserFind {

	/** Elements that run on within a line; any other element breaks the text, as a block does. */
	private static final List<String> INLINE = Arrays.asList("A", "B", "BIG", "CODE", "EM", "FONT", "I", "S",
			"SMALL", "SPAN", "STRIKE", "STRONG", "SUB", "SUP", "TT", "U");

	private final DOMBrowser browser;

	private String search = "";

	private boolean entireWord;

	private boolean backwards;

	private boolean matchCase;

	private boolean wrap;

	/** The document's text nodes, where each starts in text, and the text with '\n' between blocks. */
	private final List<Node> nodes = new ArrayList<>();

	private final List<Integer> starts = new ArrayList<>();

	private final StringBuilder text = new StringBuilder();

	WebBrowserFind(DOMBrowser browser) {
		this.browser = browser;
	}

	/** The text ends at the first '\0'. */
	public void SetSearchString(char[] chars) {
		int length = 0;
		while (length < chars.length && chars[length] != '\0')
			length++;
		search = new String(chars, 0, length);
	}

	public void SetEntireWord(boolean entireWord) {
		this.entireWord = entireWord;
	}

	public void SetFindBackwards(boolean backwards) {
		this.backwards = backwards;
	}

	public void SetMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public void SetWrapFind(boolean wrap) {
		this.wrap = wrap;
	}

	/**
	 * Searches from the end of the selection (its start when backwards) and selects the match; with
	 * wrap on, starts again from the other end of the document.
	 */
	public void FindNext(boolean[] found) {
		JHTMLDocument document = browser.getDocument();
		JSelection selection = document.getWindow().getSelection();
		nodes.clear();
		starts.clear();
		text.setLength(0);
		collect(document.getBody());
		int from = backwards ? 0 : text.length();
		if (selection.getRangeCount() > 0) {
			JRange range = selection.getRangeAt(0);
			from = backwards ? indexOf(range.getStartContainer(), range.getStartOffset())
					: indexOf(range.getEndContainer(), range.getEndOffset());
		}
		int match = search(from);
		if (match < 0 && wrap)
			match = search(backwards ? text.length() : 0);
		found[0] = match >= 0;
		if (match < 0)
			return;
		JRange range = (JRange) document.createRange();
		int start = nodeAt(match, false);
		range.setStart(nodes.get(start), match - starts.get(start));
		int end = nodeAt(match + search.length(), true);
		range.setEnd(nodes.get(end), match + search.length() - starts.get(end));
		selection.removeAllRanges();
		selection.addRange(range);
	}

	public void Release() {
	}

	private void collect(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			nodes.add(node);
			starts.add(text.length());
			text.append(node.getNodeValue());
			return;
		}
		boolean block = node.getNodeType() == Node.ELEMENT_NODE && !INLINE.contains(node.getNodeName());
		if (block)
			text.append('\n');
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			collect(child);
		if (block)
			text.append('\n');
	}

	/** The offset in text of a boundary point: a text node's own offset, else where the next text node starts. */
	private int indexOf(Node container, int offset) {
		int index = nodes.indexOf(container);
		if (index >= 0)
			return starts.get(index) + offset;
		JRange point = new JRange(browser.getDocument());
		point.setStart(container, offset);
		for (int i = 0; i < nodes.size(); i++) {
			JRange node = new JRange(browser.getDocument());
			node.setStart(nodes.get(i), 0);
			if (point.compareBoundaryPoints(Range.START_TO_START, (Range) node) <= 0)
				return starts.get(i);
		}
		return text.length();
	}

	/** The start of the first match at or after from, or when backwards the last one ending by from; -1 if none or nothing is searched for. */
	private int search(int from) {
		String all = text.toString();
		int length = search.length();
		int step = backwards ? -1 : 1;
		for (int i = backwards ? from - length : from; length > 0 && i >= 0 && i + length <= text.length(); i += step) {
			if (all.regionMatches(!matchCase, i, search, 0, length)
					&& (!entireWord || !isWordChar(i - 1) && !isWordChar(i + length)))
				return i;
		}
		return -1;
	}

	private boolean isWordChar(int index) {
		return index >= 0 && index < text.length() && Character.isLetterOrDigit(text.charAt(index));
	}

	/** The text node holding offset; at a node's end when end is true, else at its start. */
	private int nodeAt(int offset, boolean end) {
		for (int i = 0; i < nodes.size(); i++) {
			int start = starts.get(i);
			int stop = start + nodes.get(i).getNodeValue().length();
			if (end ? offset > start && offset <= stop : offset >= start && offset < stop)
				return i;
		}
		return nodes.size() - 1;
	}
}
