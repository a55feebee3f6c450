// Stand-in for the DOM browser engine's HTML element: every element of a JHTMLDocument is one.
package org.eclipse.swt.browser.mozilla.dom.html;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cyberneko.html.parsers.DOMFragmentParser;
import org.eclipse.swt.browser.mozilla.dom.JDOMException;
import org.eclipse.swt.browser.mozilla.dom.JNode;
import org.eclipse.swt.browser.mozilla.dom.events.DOMDragEventListener;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLElement;
import org.xml.sax.InputSource;

public interface JHTMLElement extends HTMLElement, EventTarget, JNode {

	/**
	 * This holds fewer tags than a browser's void elements, so wbr, embed, source and track get an
	 * end tag here, which a browser leaves out.
	 */
	Set<String> VOID_TAGS = Set.of("area", "base", "br", "col", "hr", "img", "input", "link", "meta", "param");

	/** The children as HTML: lower-case tag names, the text inside style and script left raw. */
	default String getInnerHTML() {
		StringBuilder out = new StringBuilder();
		boolean raw = isRawTextElement(this);
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
			writeHTML(child, out, raw, true);
		return out.toString();
	}

	/** Replaces the children with the parsed fragment. */
	default void setInnerHTML(String html) {
		DocumentFragment fragment = getOwnerDocument().createDocumentFragment();
		try {
			new DOMFragmentParser().parse(new InputSource(new StringReader(html)), fragment);
		} catch (Exception e) {
			// A parse failure throws SYNTAX_ERR, whereas a browser engine parses any string given
			// to innerHTML without throwing.
			throw new JDOMException(DOMException.SYNTAX_ERR, e.getMessage());
		}
		while (getFirstChild() != null)
			removeChild(getFirstChild());
		appendChild(fragment);
	}

	default void scrollIntoView(boolean top) {
		((JHTMLDocument) getOwnerDocument()).getWindow().scrollIntoView(this, top);
	}

	/** As DOM addEventListener does, a listener already registered is not added again. */
	default void addDragEventListener(DOMDragEventListener listener) {
		List<DOMDragEventListener> listeners = ((JHTMLDocument) getOwnerDocument()).dragEventListeners;
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	static boolean isRawTextElement(Node node) {
		String name = node.getNodeName();
		return "style".equalsIgnoreCase(name) || "script".equalsIgnoreCase(name);
	}

	/** Writes node as HTML; script elements and on* event handler attributes are left out unless withScripts. */
	static void writeHTML(Node node, StringBuilder out, boolean raw, boolean withScripts) {
		switch (node.getNodeType()) {
			case Node.TEXT_NODE:
				out.append(raw ? node.getNodeValue() : escape(node.getNodeValue(), false));
				break;
			case Node.COMMENT_NODE:
				out.append("<!--").append(node.getNodeValue()).append("-->");
				break;
			case Node.ELEMENT_NODE:
				String tag = node.getNodeName().toLowerCase(Locale.ENGLISH);
				if (!withScripts && tag.equals("script"))
					break;
				out.append('<').append(tag);
				NamedNodeMap attrs = node.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);
					String name = attr.getNodeName().toLowerCase(Locale.ENGLISH);
					if (withScripts || !name.startsWith("on"))
						out.append(' ').append(name).append("=\"").append(escape(attr.getNodeValue(), true)).append('"');
				}
				out.append('>');
				if (VOID_TAGS.contains(tag))
					break;
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					writeHTML(child, out, isRawTextElement(node), withScripts);
				out.append("</").append(tag).append('>');
				break;
			default:
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					writeHTML(child, out, raw, withScripts);
		}
	}

	/**
	 * A browser escapes < and > only in text and writes a no-break space as &nbsp;, whereas this
	 * also escapes them in attribute values and leaves no-break spaces as they are.
	 */
	static String escape(String text, boolean attribute) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"' && attribute)
				out.append("&quot;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
