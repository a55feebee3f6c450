// Stand-in for the DOM browser engine's HTML document: a Xerces HTML DOM whose nodes are the J types,
// with the engine's selection, design mode and editing commands.
package org.eclipse.swt.browser.mozilla.dom.html;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.html.dom.HTMLBRElementImpl;
import org.apache.html.dom.HTMLBodyElementImpl;
import org.apache.html.dom.HTMLDocumentImpl;
import org.apache.html.dom.HTMLElementImpl;
import org.apache.html.dom.HTMLHeadElementImpl;
import org.apache.html.dom.HTMLHtmlElementImpl;
import org.apache.html.dom.HTMLParagraphElementImpl;
import org.apache.html.dom.HTMLTableCellElementImpl;
import org.apache.html.dom.HTMLTableElementImpl;
import org.apache.html.dom.HTMLTableRowElementImpl;
import org.apache.html.dom.HTMLTableSectionElementImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.dom.TextImpl;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.mozilla.dom.JText;
import org.eclipse.swt.browser.mozilla.dom.events.DOMDragEventListener;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.ranges.Range;

public class JHTMLDocument extends HTMLDocumentImpl {

	private static final long serialVersionUID = 1L;

	private final JSelection selection = new JSelection(this);

	private JHTMLWindow window;

	private String designMode = "off";

	private Browser browser;

	final List<DOMDragEventListener> dragEventListeners = new ArrayList<>();

	private final EditCommands commands = new EditCommands(this);

	private final Map<List<Object>, EventListener> targetListeners = new HashMap<>();

	public JHTMLDocument() {
		// DOMBrowser renders the display again after each change through the mutation events.
		mutationEvents = true;
	}

	public Element createElement(String tagName) throws DOMException {
		String name = tagName.toUpperCase(Locale.ENGLISH);
		switch (name) {
			case "HTML":
				return new Html(this, name);
			case "HEAD":
				return new Head(this, name);
			case "BODY":
				return new Body(this, name);
			case "P":
				return new Paragraph(this, name);
			case "BR":
				return new BR(this, name);
			case "TABLE":
				return new Table(this, name);
			case "THEAD":
			case "TBODY":
			case "TFOOT":
				return new TableSection(this, name);
			case "TR":
				return new TableRow(this, name);
			case "TD":
			case "TH":
				return new TableCell(this, name);
			default:
				return new Generic(this, name);
		}
	}

	/**
	 * The namespace URI is ignored, so every element is made as an HTML element from the qualified
	 * name, whereas a browser engine creates the element in the given namespace.
	 */
	public Element createElementNS(String namespaceURI, String qualifiedName) {
		return createElement(qualifiedName);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
		return createElement(qualifiedName);
	}

	public Text createTextNode(String data) {
		return new TextNode(this, data);
	}

	/** A live range: Xerces keeps each range in the ranges list up to date as the DOM changes. */
	public Range createRange() {
		if (ranges == null) {
			ranges = new LinkedList();
			rangeReferenceQueue = new ReferenceQueue();
		}
		JRange range = new JRange(this);
		ranges.add(new WeakReference(range, rangeReferenceQueue));
		return range;
	}

	/** The engine calls a capturing listener for events at its own node too; Xerces calls only bubbling ones there. */
	protected void addEventListener(NodeImpl node, String type, EventListener listener, boolean useCapture) {
		super.addEventListener(node, type, listener, useCapture);
		if (useCapture) {
			EventListener atTarget = event -> {
				if (event.getTarget() == node)
					listener.handleEvent(event);
			};
			targetListeners.put(List.of(node, type, listener), atTarget);
			super.addEventListener(node, type, atTarget, false);
		}
	}

	protected void removeEventListener(NodeImpl node, String type, EventListener listener, boolean useCapture) {
		super.removeEventListener(node, type, listener, useCapture);
		EventListener atTarget = useCapture ? targetListeners.remove(List.of(node, type, listener)) : null;
		if (atTarget != null)
			super.removeEventListener(node, type, atTarget, false);
	}

	public JHTMLWindow getWindow() {
		if (window == null)
			window = new JHTMLWindow(this);
		return window;
	}

	public Browser getBrowser() {
		return browser;
	}

	/** The browser that shows this document; DOMBrowser sets it on each load. */
	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	/** The listeners JHTMLElement.addDragEventListener registered; DOMBrowser's drop target calls them. */
	public List<DOMDragEventListener> getDragEventListeners() {
		return dragEventListeners;
	}

	JSelection getJSelection() {
		return selection;
	}

	/** The selected text, "" when nothing is selected. */
	public String getSelection() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < selection.getRangeCount(); i++)
			text.append(selection.getRangeAt(i).toString());
		return text.toString();
	}

	/**
	 * Any string is stored as given, whereas a browser engine accepts only "on" or "off" in any
	 * case and ignores other values.
	 */
	public void setDesignMode(String mode) {
		designMode = mode;
	}

	public String getDesignMode() {
		return designMode;
	}

	public String getBgColor() {
		return getBody() == null ? null : ((HTMLBodyElement) getBody()).getBgColor();
	}

	/**
	 * With no body element this throws a NullPointerException, whereas a browser engine then does
	 * nothing.
	 */
	public void setBgColor(String color) {
		((HTMLBodyElement) getBody()).setBgColor(color);
	}

	public String getFgColor() {
		return getBody() == null ? null : ((HTMLBodyElement) getBody()).getText();
	}

	/**
	 * As with setBgColor, a missing body throws a NullPointerException here, whereas a browser
	 * engine does nothing.
	 */
	public void setFgColor(String color) {
		((HTMLBodyElement) getBody()).setText(color);
	}

	public boolean execCommand(String command, boolean showUI, String value) {
		return commands.execCommand(command, showUI, value);
	}

	public boolean queryCommandState(String command) {
		return commands.queryCommandState(command);
	}

	public String queryCommandValue(String command) {
		return commands.queryCommandValue(command);
	}

	public boolean queryCommandSupported(String command) {
		return commands.queryCommandSupported(command);
	}

	public boolean queryCommandEnabled(String command) {
		return commands.queryCommandEnabled(command);
	}

	public boolean queryCommandIndeterm(String command) {
		return commands.queryCommandIndeterm(command);
	}

	/** cut, copy or paste through SWT's clipboard. */
	public boolean execCutCopyPaste(Browser browser, String command) {
		return commands.cutCopyPaste(browser, command);
	}

	static class TextNode extends TextImpl implements JText {
		private static final long serialVersionUID = 1L;

		TextNode(CoreDocumentImpl owner, String data) {
			super(owner, data);
		}
	}

	static class Generic extends HTMLElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		Generic(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class Html extends HTMLHtmlElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		Html(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class Head extends HTMLHeadElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		Head(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class Body extends HTMLBodyElementImpl implements JHTMLBodyElement {
		private static final long serialVersionUID = 1L;

		Body(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class Paragraph extends HTMLParagraphElementImpl implements JHTMLParagraphElement {
		private static final long serialVersionUID = 1L;

		Paragraph(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class BR extends HTMLBRElementImpl implements JHTMLBRElement {
		private static final long serialVersionUID = 1L;

		BR(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class Table extends HTMLTableElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		Table(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class TableSection extends HTMLTableSectionElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		TableSection(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class TableRow extends HTMLTableRowElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		TableRow(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}

	static class TableCell extends HTMLTableCellElementImpl implements JHTMLElement {
		private static final long serialVersionUID = 1L;

		TableCell(HTMLDocumentImpl owner, String name) {
			super(owner, name);
		}
	}
}
