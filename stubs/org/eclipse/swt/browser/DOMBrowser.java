// Stand-in for the DOM browser engine: its document is a Xerces HTML DOM parsed by NekoHTML, and SWT's
// Browser (WebKitGTK) displays it; the engine's own progress, location and window events are raised here.
// The selection goes both ways between the engine and the display, by the display's own scripts.
package org.eclipse.swt.browser;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.xerces.dom.events.EventImpl;
import org.cyberneko.html.parsers.DOMParser;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.mozilla.dom.events.DOMDragEventListener;
import org.eclipse.swt.browser.mozilla.dom.events.JKeyEvent;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLWindow;
import org.eclipse.swt.browser.mozilla.dom.html.JSelection;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.InputSource;

public class DOMBrowser extends Browser {

	private final List<ProgressListener> progressListeners = new ArrayList<>();

	private final List<LocationListener> locationListeners = new ArrayList<>();

	private final List<OpenWindowListener> openWindowListeners = new ArrayList<>();

	private final SecuritySettings securitySettings = new SecuritySettings();

	private JHTMLDocument document;

	private String location = "about:blank";

	private String text;

	private boolean renderPending;

	/** Whether the display is loading the document, and the scripts it runs once it has loaded. */
	private boolean loading;

	private String afterLoad = "";

	/**
	 * The display's script functions, set up on each load: texts() gives the body's text nodes, which match the engine's
	 * runs of adjacent text nodes one for one (see textRuns); at(range) gives a range as the numbers of
	 * its start and end text nodes and the offsets in them, or null where it is not in text.
	 */
	private static final String TEXTS = "function texts(){var w=document.createTreeWalker(document.body,4,"
			+ "{acceptNode:function(n){return n.parentNode.nodeName=='SCRIPT'?2:1;}}),a=[],n;"
			+ "while(n=w.nextNode())a.push(n);return a;}"
			+ "function at(r){var t=texts(),i=t.indexOf(r.startContainer),j=t.indexOf(r.endContainer);"
			+ "return i<0||j<0?null:[i,r.startOffset,j,r.endOffset];}";

	/** The SWT input passed on in the last half second, with when: WebKit hands some of it over twice. */
	private final Map<String, Long> recentInput = new HashMap<>();

	private boolean menuDoit = true;

	public DOMBrowser(Composite parent, int style) {
		super(parent, style);
		document = parse(null, location);
		addListener(SWT.KeyDown, this::key);
		addListener(SWT.KeyUp, this::key);
		// The display calls this from its own mouseup listener, once it has set its selection.
		new BrowserFunction(this, "rteMouseUp") {
			public Object function(Object[] at) {
				getDisplay().asyncExec(() -> {
					if (isDisposed())
						return;
					takeSelection(at);
					dispatch(domEvent("mouseup"));
				});
				return null;
			}
		};
		addListener(SWT.MenuDetect, event -> {
			if (!repeated(event)) {
				// the point under the mouse (the event's own is 0,0), selected in the display too, unless it
				// is in the selection
				Point point = toControl(getDisplay().getCursorLocation());
				takeSelection(loading ? null : evaluate("var r=document.caretRangeFromPoint(" + point.x + "," + point.y
						+ "),s=getSelection();if(r&&s.rangeCount&&s.getRangeAt(0).isPointInRange(r.startContainer,"
						+ "r.startOffset))r=s.getRangeAt(0);else if(r){s.removeAllRanges();s.addRange(r);}return r?at(r):null;"));
				menuDoit = !dispatch(domEvent("contextmenu"));
			}
			event.doit = menuDoit;
		});
		super.addProgressListener(ProgressListener.completedAdapter(event -> {
			loading = false;
			String scripts = TEXTS + "document.addEventListener('mouseup',function(){var s=getSelection();"
					+ "rteMouseUp.apply(null,s.rangeCount&&at(s.getRangeAt(0))||[]);});" + afterLoad + showSelection();
			afterLoad = "";
			super.execute(scripts);
		}));
		// WebKit's view is a drop site of its own; made none, it lets drops through to this widget.
		GTK3.gtk_drag_dest_unset(((WebKit) webBrowser).webView);
		DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				copy(event);
				drag(DOMDragEventListener::dragEnter, "dragenter");
			}

			public void dragOver(DropTargetEvent event) {
				copy(event);
				drag(DOMDragEventListener::dragOver, "dragover");
			}

			public void dragLeave(DropTargetEvent event) {
				drag(DOMDragEventListener::dragExit, "dragexit");
			}

			/** Takes a drop the source leaves to the target as a copy. */
			private void copy(DropTargetEvent event) {
				if (event.detail == DND.DROP_NONE || event.detail == DND.DROP_DEFAULT)
					event.detail = event.operations & DND.DROP_COPY;
			}

			public void drop(DropTargetEvent event) {
				drag(DOMDragEventListener::dragDrop, "dragdrop");
				if ("on".equals(document.getDesignMode()) && event.data instanceof String)
					type((String) event.data);
			}
		});
		// WebKit's own navigations: the display's own loads go through, a link is cancelled and
		// followed here, unless the document is being edited.
		super.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				if ("about:blank".equals(event.location))
					return;
				event.doit = false;
				String url = event.location;
				if (!"on".equals(document.getDesignMode()))
					getDisplay().asyncExec(() -> {
						if (!isDisposed())
							setUrl(url);
					});
			}
		});
		super.addOpenWindowListener(event -> {
			if ("on".equals(document.getDesignMode()))
				return;
			WindowEvent open = new WindowEvent(this);
			open.display = getDisplay();
			open.widget = this;
			open.required = event.required;
			for (OpenWindowListener listener : new ArrayList<>(openWindowListeners))
				listener.open(open);
			event.browser = open.browser;
		});
	}

	/**
	 * A null url gives an empty page here, where SWT's Browser throws IllegalArgumentException.
	 */
	public boolean setUrl(String url) {
		if (!fireChanging(url))
			return false;
		location = url;
		text = null;
		load();
		return true;
	}

	/**
	 * A null html also gives an empty page, where SWT's Browser throws IllegalArgumentException.
	 */
	public boolean setText(String html) {
		if (!fireChanging("about:blank"))
			return false;
		location = "about:blank";
		text = html;
		load();
		return true;
	}

	public void refresh() {
		if (fireChanging(location))
			load();
	}

	public JHTMLDocument getDocument() {
		return document;
	}

	public JHTMLWindow getHTMLWindow() {
		return document.getWindow();
	}

	public SecuritySettings getSecuritySettings() {
		return securitySettings;
	}

	public WebBrowserFind getFindObject() {
		return new WebBrowserFind(this);
	}

	public static boolean enableLocalImageLoad() {
		return true;
	}

	public static boolean execCutCopyPaste(JHTMLDocument doc, DOMBrowser browser, String command) {
		return doc.execCutCopyPaste(browser, command);
	}

	/** The print preview is a device's: the stand-in shows none. */
	public void printPreview() {
	}

	/** The page setup is a printer's: the stand-in shows none. */
	public void showPageSetupDialog() {
	}

	/**
	 * Listeners go to this stub's own lists and are raised only by it. A null one is accepted,
	 * where SWT's Browser throws IllegalArgumentException.
	 */
	public void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	/**
	 * SWT's removeLocationListener and removeOpenWindowListener are not overridden, so they don't
	 * take a listener off these lists.
	 */
	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void addOpenWindowListener(OpenWindowListener listener) {
		openWindowListeners.add(listener);
	}

	/**
	 * Parses the page into a new document with a caret at the start of its first text, or of its body
	 * where it has none, then reports the load.
	 */
	private void load() {
		document = parse(text, location);
		document.setBrowser(this);
		JRange caret = (JRange) document.createRange();
		Node first = document.createTreeWalker(document.getBody(), NodeFilter.SHOW_TEXT, null, true).nextNode();
		caret.setStart(first == null ? document.getBody() : first, 0);
		document.getWindow().getSelection().addRange(caret);
		document.addEventListener("DOMSubtreeModified", event -> scheduleRender(), false);
		render(true);
		LocationEvent changed = new LocationEvent(this);
		changed.location = location;
		changed.top = true;
		for (LocationListener listener : new ArrayList<>(locationListeners))
			listener.changed(changed);
		getDisplay().asyncExec(() -> {
			if (isDisposed())
				return;
			ProgressEvent completed = new ProgressEvent(this);
			for (ProgressListener listener : new ArrayList<>(progressListeners))
				listener.completed(completed);
		});
	}

	/**
	 * Parses html, or the page at url when html is null; about:blank or a page that can't be read
	 * gives an empty html, head and body.
	 */
	private static JHTMLDocument parse(String html, String url) {
		JHTMLDocument doc;
		try {
			DOMParser parser = new DOMParser();
			parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", JHTMLDocument.class.getName());
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			if (html != null || url.equalsIgnoreCase("about:blank")) {
				parser.parse(new InputSource(new StringReader(html == null ? "" : html)));
			} else {
				URL address = new File(url).exists() ? new File(url).toURI().toURL() : new URL(url);
				try (InputStream in = address.openStream()) {
					parser.parse(new InputSource(in));
				}
			}
			doc = (JHTMLDocument) parser.getDocument();
		} catch (Exception e) {
			doc = new JHTMLDocument();
		}
		doc.getHead();
		doc.getBody();
		return doc;
	}

	boolean fireChanging(String url) {
		LocationEvent event = new LocationEvent(this);
		event.location = url;
		event.top = true;
		event.doit = true;
		for (LocationListener listener : new ArrayList<>(locationListeners))
			listener.changing(event);
		return event.doit;
	}

	private void scheduleRender() {
		if (renderPending)
			return;
		renderPending = true;
		getDisplay().asyncExec(() -> {
			renderPending = false;
			if (!isDisposed())
				render(false);
		});
	}

	/**
	 * Raises an SWT key press as a keypress, a release as a keyup, on the node at the caret. Unless a
	 * listener prevents it, a press in design mode then edits the document as a browser does.
	 */
	private void key(Event event) {
		if ((event.keyCode & SWT.MODIFIER_MASK) != 0 || event.type == SWT.KeyDown && repeated(event))
			return;
		boolean ctrl = (event.stateMask & SWT.CTRL) != 0;
		boolean shift = (event.stateMask & SWT.SHIFT) != 0;
		boolean alt = (event.stateMask & SWT.ALT) != 0;
		int keyCode = domKeyCode(event.keyCode);
		int charCode = 0;
		if (ctrl || alt) {
			if (event.keyCode >= 'a' && event.keyCode <= 'z')
				charCode = shift ? keyCode : event.keyCode;
		} else if (event.character >= ' ' && event.character != SWT.DEL)
			charCode = event.character;
		JKeyEvent keyEvent = new JKeyEvent();
		keyEvent.initKeyEvent(event.type == SWT.KeyDown ? "keypress" : "keyup", ctrl, shift, alt, keyCode, charCode);
		if (dispatch(keyEvent) || event.type != SWT.KeyDown || !"on".equals(document.getDesignMode()))
			return;
		if (ctrl || alt) {
			if (charCode == 'x')
				document.execCutCopyPaste(this, "cut");
		} else if (charCode != 0)
			type(String.valueOf((char) charCode));
		else if (keyCode == 8)
			document.execCommand("delete", false, null);
		else if (keyCode == 46)
			deleteForward();
		else if (keyCode == 13)
			insertBreak();
		else if (keyCode == 37 || keyCode == 39)
			moveCaret(keyCode == 37 ? -1 : 1);
	}

	/**
	 * Whether event repeats one of its kind passed on less than half a second ago: a key of the same
	 * time, or a menu request at the same mouse point (SWT raises one for the press and one for
	 * WebKit's menu, of other times once a menu has opened).
	 */
	private boolean repeated(Event event) {
		long now = System.currentTimeMillis();
		recentInput.values().removeIf(time -> now - time > 500);
		String input = event.type + " " + event.keyCode + " " + (int) event.character + " " + event.stateMask + " "
				+ (event.type == SWT.MenuDetect ? getDisplay().getCursorLocation() : event.time);
		return recentInput.put(input, now) != null;
	}

	/** The DOM key code: letters upper-case, digits, the editing, paging and arrow keys, punctuation. */
	private static int domKeyCode(int key) {
		if (key >= 'a' && key <= 'z')
			return key - 32;
		if (key >= '0' && key <= '9' || key == SWT.BS || key == SWT.TAB || key == SWT.CR || key == SWT.ESC || key == ' ')
			return key;
		switch (key) {
			case SWT.KEYPAD_CR:
				return 13;
			case SWT.PAGE_UP:
				return 33;
			case SWT.PAGE_DOWN:
				return 34;
			case SWT.END:
				return 35;
			case SWT.HOME:
				return 36;
			case SWT.ARROW_LEFT:
				return 37;
			case SWT.ARROW_UP:
				return 38;
			case SWT.ARROW_RIGHT:
				return 39;
			case SWT.ARROW_DOWN:
				return 40;
			case SWT.INSERT:
				return 45;
			case SWT.DEL:
				return 46;
		}
		int punctuation = ";=-,./`[\\]'".indexOf(key);
		// Function keys and other unlisted keys give key code 0 here, where browsers give their
		// own codes, such as 112 for F1.
		return punctuation < 0 ? 0 : new int[] { 59, 61, 109, 188, 190, 191, 192, 219, 220, 221, 222 }[punctuation];
	}

	/** Calls each drag listener of the document with a new event of type. */
	private void drag(BiConsumer<DOMDragEventListener, org.w3c.dom.events.Event> call, String type) {
		for (DOMDragEventListener listener : new ArrayList<>(document.getDragEventListeners()))
			call.accept(listener, domEvent(type));
	}

	private org.w3c.dom.events.Event domEvent(String type) {
		org.w3c.dom.events.Event event = document.createEvent("Events");
		event.initEvent(type, true, true);
		return event;
	}

	/** Dispatches event to the node at the caret; returns whether a listener prevented its default. */
	private boolean dispatch(org.w3c.dom.events.Event event) {
		JSelection selection = getHTMLWindow().getSelection();
		Node target = selection.getRangeCount() == 0 ? document.getBody() : selection.getRangeAt(0).getStartContainer();
		((EventTarget) target).dispatchEvent(event);
		return ((EventImpl) event).preventDefault;
	}

	private void setCaret(Node node, int offset) {
		JRange caret = (JRange) document.createRange();
		caret.setStart(node, offset);
		caret.collapse(true);
		getHTMLWindow().getSelection().removeAllRanges();
		getHTMLWindow().getSelection().addRange(caret);
	}

	/** Types text over the selection, into the text node at the caret if there is one. */
	private void type(String text) {
		JSelection selection = getHTMLWindow().getSelection();
		if (selection.getRangeCount() == 0)
			return;
		JRange range = selection.getRangeAt(0);
		range.deleteContents();
		Node node = range.getStartContainer();
		int offset = range.getStartOffset();
		if (node.getNodeType() != Node.TEXT_NODE) {
			node = document.createTextNode("");
			range.insertNode(node);
			offset = 0;
		}
		((Text) node).insertData(offset, text);
		setCaret(node, offset + text.length());
	}

	private void insertBreak() {
		JSelection selection = getHTMLWindow().getSelection();
		if (selection.getRangeCount() == 0)
			return;
		JRange range = selection.getRangeAt(0);
		range.deleteContents();
		Node br = document.createElement("br");
		range.insertNode(br);
		JRange caret = (JRange) document.createRange();
		caret.setStartAfter(br);
		caret.collapse(true);
		selection.removeAllRanges();
		selection.addRange(caret);
	}

	/** Deletes the selection, or the character or element after a collapsed caret. */
	private void deleteForward() {
		JSelection selection = getHTMLWindow().getSelection();
		if (selection.getRangeCount() == 0)
			return;
		JRange range = selection.getRangeAt(0).cloneRange();
		Node node = range.getStartContainer();
		int offset = range.getStartOffset();
		if (range.getCollapsed()) {
			Node next = node.getNodeType() != Node.TEXT_NODE ? node.getChildNodes().item(offset)
					: offset < node.getNodeValue().length() ? node : node.getNextSibling();
			if (next == null)
				return;
			if (next.getNodeType() != Node.TEXT_NODE || next.getNodeValue().length() == 0)
				range.selectNode(next);
			else {
				range.setStart(next, next == node ? offset : 0);
				range.setEnd(next, range.getStartOffset() + 1);
			}
		}
		range.deleteContents();
		setCaret(node, offset);
	}

	/** Moves a collapsed caret one character left (-1) or right (1), on into the next text node. */
	private void moveCaret(int step) {
		JSelection selection = getHTMLWindow().getSelection();
		if (selection.getRangeCount() == 0 || !selection.getRangeAt(0).getCollapsed())
			return;
		Node node = selection.getRangeAt(0).getStartContainer();
		int offset = selection.getRangeAt(0).getStartOffset() + step;
		int length = node.getNodeType() == Node.TEXT_NODE ? node.getNodeValue().length() : node.getChildNodes().getLength();
		if (offset < 0 || offset > length) {
			if (node.getNodeType() != Node.TEXT_NODE)
				return;
			TreeWalker walker = document.createTreeWalker(document.getBody(), NodeFilter.SHOW_TEXT, null, true);
			walker.setCurrentNode(node);
			node = step < 0 ? walker.previousNode() : walker.nextNode();
			if (node == null)
				return;
			offset = step < 0 ? node.getNodeValue().length() : 0;
		}
		setCaret(node, offset);
	}

	/** While the display loads the document, a script waits until it has loaded. */
	public boolean execute(String script) {
		// While loading, true is returned before the script has run; SWT's Browser returns whether
		// it ran.
		if (!loading)
			return super.execute(script);
		afterLoad += script;
		return true;
	}

	/**
	 * Shows the document in the display, without its scripts while scripts are not allowed, at the
	 * top or where the display is scrolled to; once loaded, the display shows the engine's selection.
	 */
	private void render(boolean top) {
		if (top)
			afterLoad = "";
		else if (!loading) {
			Object[] scroll = (Object[]) evaluate("return [window.scrollX,window.scrollY];");
			afterLoad = "window.scrollTo(" + scroll[0] + "," + scroll[1] + ");";
		}
		loading = true;
		StringBuilder html = new StringBuilder("<!DOCTYPE html>");
		JHTMLElement.writeHTML(document.getDocumentElement(), html, false, securitySettings.getAllowScript());
		super.setText(html.toString(), true);
	}

	/**
	 * The body's text nodes, in runs of adjacent ones, as the display parses the HTML written of them:
	 * a run is one text node there, and an empty run none. Text in a script is left out.
	 */
	private List<List<Node>> textRuns() {
		List<List<Node>> runs = new ArrayList<>();
		List<Node> run = null;
		TreeWalker walker = document.createTreeWalker(document.getBody(), NodeFilter.SHOW_TEXT, null, true);
		for (Node node = walker.nextNode(); node != null; node = walker.nextNode()) {
			if ("SCRIPT".equals(node.getParentNode().getNodeName()))
				continue;
			Node previous = node.getPreviousSibling();
			if (run == null || previous == null || previous.getNodeType() != Node.TEXT_NODE)
				runs.add(run = new ArrayList<>());
			run.add(node);
		}
		runs.removeIf(each -> each.stream().allMatch(node -> node.getNodeValue().isEmpty()));
		return runs;
	}

	/** Sets the engine's selection to the display's one, given by at(); where it is not in text, it stays. */
	private void takeSelection(Object result) {
		if (!(result instanceof Object[]) || ((Object[]) result).length < 4)
			return;
		Object[] at = (Object[]) result;
		List<List<Node>> runs = textRuns();
		JRange range = (JRange) document.createRange();
		for (int i = 0; i < 4; i += 2) {
			int run = ((Number) at[i]).intValue(), offset = ((Number) at[i + 1]).intValue();
			if (run >= runs.size())
				return;
			for (Node node : runs.get(run)) {
				if (offset <= node.getNodeValue().length()) {
					if (i == 0)
						range.setStart(node, offset);
					else
						range.setEnd(node, offset);
					break;
				}
				offset -= node.getNodeValue().length();
			}
		}
		getHTMLWindow().getSelection().removeAllRanges();
		getHTMLWindow().getSelection().addRange(range);
	}

	/** The display's script that selects what the engine has selected; "" when it can't be shown. */
	private String showSelection() {
		JSelection selection = getHTMLWindow().getSelection();
		if (selection.getRangeCount() == 0)
			return "";
		JRange range = selection.getRangeAt(0);
		List<List<Node>> runs = textRuns();
		int[] start = inDisplay(runs, range.getStartContainer(), range.getStartOffset());
		int[] end = inDisplay(runs, range.getEndContainer(), range.getEndOffset());
		if (start == null || end == null)
			return "";
		return "var t=texts(),r=document.createRange();r.setStart(t[" + start[0] + "]," + start[1]
				+ ");r.setEnd(t[" + end[0] + "]," + end[1] + ");getSelection().removeAllRanges();getSelection().addRange(r);";
	}

	/**
	 * A boundary point as the number of the display's text node and the offset in it: in text, where
	 * it stands; else at the start of the next text, or the end of the last; null where there is no text.
	 */
	private int[] inDisplay(List<List<Node>> runs, Node container, int offset) {
		boolean inText = container.getNodeType() == Node.TEXT_NODE;
		JRange point = new JRange(document);
		point.setStart(container, offset);
		int before = 0;
		for (int i = 0; i < runs.size(); i++) {
			before = 0;
			for (Node node : runs.get(i)) {
				if (node == container)
					return new int[] { i, before + offset };
				JRange start = new JRange(document);
				start.setStart(node, 0);
				if (!inText && point.compareBoundaryPoints(Range.START_TO_START, (Range) start) <= 0)
					return new int[] { i, before };
				before += node.getNodeValue().length();
			}
		}
		return runs.isEmpty() || inText ? null : new int[] { runs.size() - 1, before };
	}
}
