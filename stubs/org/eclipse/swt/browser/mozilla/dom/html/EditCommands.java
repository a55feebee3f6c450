// Stand-in for the DOM browser engine's editing commands (execCommand, queryCommand*, clipboard) on a
// JHTMLDocument at its selection.
package org.eclipse.swt.browser.mozilla.dom.html;

import static java.util.Map.entry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class EditCommands {

	/**
	 * Each command's kind, then what it works with: the tag it toggles or wraps in, the attribute
	 * and the text before the value there, the align it sets.
	 */
	private static final Map<String, String[]> COMMANDS = Map.ofEntries(
			entry("bold", new String[] { "toggle", "b" }),
			entry("italic", new String[] { "toggle", "i" }),
			entry("underline", new String[] { "toggle", "u" }),
			entry("strikethrough", new String[] { "toggle", "strike" }),
			entry("fontname", new String[] { "wrap", "font", "face", "" }),
			entry("fontsize", new String[] { "wrap", "font", "size", "" }),
			entry("forecolor", new String[] { "wrap", "font", "color", "" }),
			entry("hilitecolor", new String[] { "wrap", "span", "style", "background-color: " }),
			entry("backcolor", new String[] { "wrap", "span", "style", "background-color: " }),
			entry("createlink", new String[] { "wrap", "a", "href", "" }),
			entry("unlink", new String[] { "unwrap", "a" }),
			entry("removeformat", new String[] { "removeformat" }),
			entry("formatblock", new String[] { "block" }),
			entry("heading", new String[] { "block" }),
			entry("indent", new String[] { "around", "blockquote" }),
			entry("outdent", new String[] { "unwrap", "blockquote" }),
			entry("insertorderedlist", new String[] { "list", "ol" }),
			entry("insertunorderedlist", new String[] { "list", "ul" }),
			entry("justifyleft", new String[] { "align", "left" }),
			entry("justifycenter", new String[] { "align", "center" }),
			entry("justifyright", new String[] { "align", "right" }),
			entry("justifyfull", new String[] { "align", "justify" }),
			entry("inserthorizontalrule", new String[] { "insert" }),
			entry("delete", new String[] { "delete" }),
			entry("cut", new String[] { "delete" }),
			entry("paste", new String[] { "text" }),
			entry("copy", new String[] { "copy" }),
			entry("selectall", new String[] { "selectall" }),
			entry("undo", new String[] { "undo" }),
			entry("redo", new String[] { "undo" }),
			entry("readonly", new String[] { "readonly" }));

	/** The blocks a block command changes. */
	private static final Set<String> BLOCKS = Set.of("p", "h1", "h2", "h3", "h4", "h5", "h6", "div", "address", "pre", "li");

	/** Where loose text stands, to be wrapped in a p for a block command. */
	private static final Set<String> CONTAINERS = Set.of("body", "td", "th", "blockquote");

	/** What ends a run of loose text. */
	private static final Set<String> BREAKS = Set.of("p", "h1", "h2", "h3", "h4", "h5", "h6", "div", "address", "pre",
			"li", "ol", "ul", "blockquote", "table", "hr");

	/** What removeformat unwraps. */
	private static final Set<String> FORMATS = Set.of("b", "i", "u", "strike", "font", "span");

	private final JHTMLDocument document;

	private final Deque<String> undo = new ArrayDeque<>();

	private final Deque<String> redo = new ArrayDeque<>();

	private String readOnly = "";

	EditCommands(JHTMLDocument document) {
		this.document = document;
	}

	boolean execCommand(String command, boolean showUI, String value) {
		String name = command.toLowerCase(Locale.ENGLISH);
		String[] entry = COMMANDS.get(name);
		if (entry == null)
			return false;
		switch (entry[0]) {
			case "readonly":
				readOnly = value;
				return true;
			case "selectall":
				JRange all = (JRange) document.createRange();
				all.selectNodeContents(document.getBody());
				select(all);
				return true;
			case "copy":
				return copy();
		}
		if (!"on".equalsIgnoreCase(document.getDesignMode()) || document.getJSelection().getRangeCount() == 0)
			return false;
		if (entry[0].equals("undo"))
			return undo(name.equals("undo") ? undo : redo, name.equals("undo") ? redo : undo);
		if (name.equals("createlink") && value == null && showUI) {
			InputDialog dialog = new InputDialog(Display.getCurrent().getActiveShell(), "Link", "Address:", "http://", null);
			value = dialog.open() == Window.OK ? dialog.getValue() : null;
		}
		if (name.equals("paste")) {
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			value = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
		}
		if (value == null && (entry[0].equals("wrap") || entry[0].equals("block") || entry[0].equals("text"))
				|| name.equals("cut") && !copy()
				|| entry[0].equals("block") && !BLOCKS.contains(value.replace("<", "").replace(">", "").trim().toLowerCase(Locale.ENGLISH)))
			return false;
		String before = html();
		JRange range = document.getJSelection().getRangeAt(0);
		Node startContainer = range.getStartContainer(), endContainer = range.getEndContainer();
		int startOffset = range.getStartOffset(), endOffset = range.getEndOffset();
		Node changed = run(entry, value, range.cloneRange());
		if (changed != null) {
			// The text nodes a command only moves keep the selection; else it goes round what changed.
			JRange kept = (JRange) document.createRange();
			if (startContainer.getNodeType() == Node.TEXT_NODE && endContainer.getNodeType() == Node.TEXT_NODE) {
				kept.setStart(startContainer, startOffset);
				kept.setEnd(endContainer, endOffset);
				select(kept);
			} else
				selectIn(changed);
		}
		if (!html().equals(before)) {
			undo.push(before);
			redo.clear();
		}
		return true;
	}

	/** Carries out a command; gives the node to select round when the command leaves the selection to the caller. */
	private Node run(String[] entry, String value, JRange range) {
		Node start = node(true);
		switch (entry[0]) {
			case "toggle":
				Element around = ancestor(start, entry[1]);
				return around != null ? unwrap(around) : wrap(range, document.createElement(entry[1]));
			case "wrap":
				Element element = document.createElement(entry[1]);
				element.setAttribute(entry[2], entry[3] + value);
				return wrap(range, element);
			case "unwrap":
				Element outer = ancestor(start, entry[1]);
				return outer == null ? null : unwrap(outer);
			case "removeformat":
				List<Node> found = new ArrayList<>();
				collect(document.getBody(), found);
				for (Node format : found)
					unwrap(format);
				return document.getBody();
			case "block":
				Element block = block(start, true);
				Element renamed = document.createElement(value.replace("<", "").replace(">", "").trim());
				while (block.getFirstChild() != null)
					renamed.appendChild(block.getFirstChild());
				block.getParentNode().replaceChild(renamed, block);
				return renamed;
			case "around":
				Element quote = document.createElement(entry[1]);
				return around(block(start, true), quote, quote);
			case "list":
				Element list = ancestor(start, entry[1]);
				if (list == null) {
					list = document.createElement(entry[1]);
					return around(block(start, true), list, list.appendChild(document.createElement("li")));
				}
				for (Node item = list.getFirstChild(), next; item != null; item = next) {
					next = item.getNextSibling();
					if (name(item).equals("li"))
						unwrap(item);
				}
				return unwrap(list);
			case "align":
				Element aligned = block(start, true);
				aligned.setAttribute("align", entry[1]);
				return aligned;
			case "insert":
				Node rule = document.createElement("hr");
				range.deleteContents();
				range.insertNode(rule);
				range.setStartAfter(rule);
				range.setEndAfter(rule);
				break;
			case "text":
				Node text = document.createTextNode(value);
				range.deleteContents();
				range.insertNode(text);
				range.setStart(text, value.length());
				range.setEnd(text, value.length());
				break;
			case "delete":
				if (range.getCollapsed() && range.getStartOffset() > 0)
					range.setStart(range.getStartContainer(), range.getStartOffset() - 1);
				range.deleteContents();
		}
		select(range);
		return null;
	}

	/** Puts the body back as it was before (undo) or after (redo) the last command; the caret goes to its end. */
	private boolean undo(Deque<String> from, Deque<String> to) {
		if (from.isEmpty())
			return false;
		to.push(html());
		((JHTMLElement) document.getBody()).setInnerHTML(from.pop());
		JRange caret = (JRange) document.createRange();
		caret.selectNodeContents(document.getBody());
		caret.collapse(false);
		select(caret);
		return true;
	}

	private boolean copy() {
		String text = document.getSelection();
		if (text.isEmpty())
			return false;
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
		return true;
	}

	/** Wraps the selection's contents in element and selects them. */
	private Node wrap(JRange range, Element element) {
		element.appendChild(range.extractContents());
		range.insertNode(element);
		selectIn(element);
		return null;
	}

	/** Puts block into inner, with outer standing where block stood. */
	private Node around(Element block, Element outer, Node inner) {
		block.getParentNode().insertBefore(outer, block);
		inner.appendChild(block);
		return outer;
	}

	/** Moves element's children out in its place and removes it; gives its parent. */
	private Node unwrap(Node element) {
		Node parent = element.getParentNode();
		while (element.getFirstChild() != null)
			parent.insertBefore(element.getFirstChild(), element);
		parent.removeChild(element);
		return parent;
	}

	/** The formatting elements below node that the selection takes in, wholly or partly. */
	private void collect(Node node, List<Node> found) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (FORMATS.contains(name(child)) && document.getJSelection().containsNode(child, true))
				found.add(child);
			collect(child, found);
		}
	}

	/** The nearest element named tag from node up, below the body. */
	private Element ancestor(Node node, String tag) {
		for (Node n = node; n != null && n != document.getBody(); n = n.getParentNode())
			if (name(n).equals(tag))
				return (Element) n;
		return null;
	}

	/**
	 * The block around node. Where there is none, with create the run of loose text around node in
	 * its container is wrapped in a new p; without, null.
	 */
	private Element block(Node node, boolean create) {
		for (Node child = null, n = node; n != null; child = n, n = n.getParentNode()) {
			if (BLOCKS.contains(name(n)))
				return (Element) n;
			if (CONTAINERS.contains(name(n))) {
				if (!create)
					return null;
				Element p = document.createElement("p");
				if (child == null)
					return (Element) n.appendChild(p);
				while (child.getPreviousSibling() != null && !BREAKS.contains(name(child.getPreviousSibling())))
					child = child.getPreviousSibling();
				n.insertBefore(p, child);
				while (p.getNextSibling() != null && !BREAKS.contains(name(p.getNextSibling())))
					p.appendChild(p.getNextSibling());
				return p;
			}
		}
		return null;
	}

	/** The node at the selection's start, or the last one before its end. */
	private Node node(boolean start) {
		if (document.getJSelection().getRangeCount() == 0)
			return null;
		JRange range = document.getJSelection().getRangeAt(0);
		Node container = start ? range.getStartContainer() : range.getEndContainer();
		int offset = start ? range.getStartOffset() : range.getEndOffset() - 1;
		if (container.getNodeType() != Node.TEXT_NODE && offset >= 0 && offset < container.getChildNodes().getLength())
			return container.getChildNodes().item(offset);
		return container;
	}

	/** Selects the text inside node, or its contents when it holds no text. */
	private void selectIn(Node node) {
		Node first = text(node, true), last = text(node, false);
		JRange range = (JRange) document.createRange();
		if (first == null)
			range.selectNodeContents(node);
		else {
			range.setStart(first, 0);
			range.setEnd(last, last.getNodeValue().length());
		}
		select(range);
	}

	private void select(JRange range) {
		document.getJSelection().removeAllRanges();
		document.getJSelection().addRange(range);
	}

	/** The first or last text node in node, itself included. */
	private static Node text(Node node, boolean first) {
		if (node.getNodeType() == Node.TEXT_NODE)
			return node;
		for (Node child = first ? node.getFirstChild() : node.getLastChild(); child != null; child = first
				? child.getNextSibling() : child.getPreviousSibling()) {
			Node text = text(child, first);
			if (text != null)
				return text;
		}
		return null;
	}

	private static String name(Node node) {
		return node.getNodeName().toLowerCase(Locale.ENGLISH);
	}

	private String html() {
		return ((JHTMLElement) document.getBody()).getInnerHTML();
	}

	boolean queryCommandState(String command) {
		return state(command, node(true));
	}

	/** inline ones from the ancestors of node, justify* from its block's align, lists from an ol or ul around it. */
	private boolean state(String command, Node node) {
		String[] entry = COMMANDS.get(command.toLowerCase(Locale.ENGLISH));
		if (entry == null || node == null)
			return false;
		switch (entry[0]) {
			case "toggle":
			case "list":
				return ancestor(node, entry[1]) != null;
			case "align":
				Element block = block(node, false);
				return block != null && block.getAttribute("align").equalsIgnoreCase(entry[1]);
			default:
				return false;
		}
	}

	/** A wrap command's value from the nearest element around the selection's start; formatblock's block tag. */
	String queryCommandValue(String command) {
		String name = command.toLowerCase(Locale.ENGLISH);
		String[] entry = COMMANDS.get(name);
		Node node = node(true);
		if (name.equals("readonly"))
			return readOnly;
		if (entry == null || node == null)
			return "";
		if (name.equals("formatblock")) {
			Element block = block(node, false);
			return block == null ? "" : name(block);
		}
		for (Node n = node; entry[0].equals("wrap") && n != null && n != document.getBody(); n = n.getParentNode()) {
			String value = name(n).equals(entry[1]) ? ((Element) n).getAttribute(entry[2]) : "";
			if (value.startsWith(entry[3]) && value.length() > entry[3].length()) {
				value = value.substring(entry[3].length());
				return name.endsWith("color") ? value.toLowerCase(Locale.ENGLISH) : value;
			}
		}
		return "";
	}

	boolean queryCommandSupported(String command) {
		return COMMANDS.containsKey(command.toLowerCase(Locale.ENGLISH));
	}

	boolean queryCommandEnabled(String command) {
		return queryCommandSupported(command) && "on".equalsIgnoreCase(document.getDesignMode());
	}

	/** Whether the selection's start and end differ in the command's state. */
	boolean queryCommandIndeterm(String command) {
		return state(command, node(true)) != state(command, node(false));
	}

	/** cut, copy or paste through SWT's clipboard. */
	boolean cutCopyPaste(Browser browser, String command) {
		return execCommand(command, false, null);
	}
}
