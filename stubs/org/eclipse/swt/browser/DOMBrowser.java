// Stand-in for the DOM browser engine: its document is a Xerces HTML DOM parsed by NekoHTML, and SWT's
// Browser (WebKitGTK) displays it; the engine's own progress, location and window events are raised here.
package org.eclipse.swt.browser;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cyberneko.html.parsers.DOMParser;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLWindow;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.widgets.Composite;
import org.xml.sax.InputSource;

public class DOMBrowser extends Browser {

	private final List<ProgressListener> progressListeners = new ArrayList<>();

	private final List<LocationListener> locationListeners = new ArrayList<>();

	private final List<OpenWindowListener> openWindowListeners = new ArrayList<>();

	private final SecuritySettings securitySettings = new SecuritySettings(this);

	private JHTMLDocument document;

	private String location = "about:blank";

	private String text;

	private boolean renderPending;

	public DOMBrowser(Composite parent, int style) {
		super(parent, style);
		document = parse(null, location);
	}

	public boolean setUrl(String url) {
		if (!fireChanging(url))
			return false;
		location = url;
		text = null;
		load();
		return true;
	}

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

	public void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	public void addOpenWindowListener(OpenWindowListener listener) {
		openWindowListeners.add(listener);
	}

	public void removeOpenWindowListener(OpenWindowListener listener) {
		openWindowListeners.remove(listener);
	}

	/** Parses the page into a new document with a caret at the start of its body, then reports the load. */
	private void load() {
		document = parse(text, location);
		document.setBrowser(this);
		JRange caret = (JRange) document.createRange();
		caret.setStart(document.getBody(), 0);
		document.getWindow().getSelection().addRange(caret);
		document.addEventListener("DOMSubtreeModified", event -> scheduleRender(), false);
		render();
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
				render();
		});
	}

	/** Shows the document in the display, without its scripts while scripts are not allowed. */
	void render() {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>");
		JHTMLElement.writeHTML(document.getDocumentElement(), html, false, securitySettings.getAllowScript());
		super.setText(html.toString(), true);
	}
}
