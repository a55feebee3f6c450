/*
 * Checks the editor's lifecycle: the blank document it opens with, markup loaded and read back,
 * pages loaded by setUrl, and the listeners for completed loads and document events. Each test
 * starts from the fresh editor the base class opens, and pump runs the event loop wherever a load
 * finishes asynchronously.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** Start, content in and out, loads and the listeners that follow them. */
public class EditorStartTest extends EditorTestBase {

	@Test
	public void startsWithBlankEditableDocument() {
		assertNotNull(editor.htmlDoc.getBody());
		// A fresh editor has no text and is in design mode, so it can be edited at once.
		assertEquals("", editor.getAllTextString());
		assertEquals("on", editor.htmlDoc.getDesignMode());
		assertFalse(editor.isReadOnly());
	}

	@Test
	public void sourceContentRoundTrips() {
		editor.setSourceContent("<p>Hello <b>world</b></p>");
		// getSourceContent returns both head and body markup, and loading content marks the editor
		// dirty.
		assertEquals("<head></head><body><p>Hello <b>world</b></p></body>", editor.getSourceContent());
		assertEquals("Hello world", editor.getAllTextString().trim());
		assertTrue(editor.isDirty());
	}

	@Test
	public void setUrlLoadsLocalFilesOnly() throws Exception {
		File page = File.createTempFile("page", ".html");
		page.deleteOnExit();
		Files.writeString(page.toPath(), "<html><body><p>From a file</p></body></html>");
		editor.setUrl(page.getPath());
		assertEquals("From a file", editor.getAllTextString().trim());
		// An address that is not a local file clears the document instead of loading it; a missing
		// file after a good one clears it too, so the previous content is not kept.
		editor.setUrl("ftp://localhost/page.html");
		assertEquals("", editor.getAllTextString());
		editor.setUrl(page.getPath());
		editor.setUrl(page.getPath() + ".missing");
		assertEquals("", editor.getAllTextString());
	}

	@Test
	public void setUrlsWaitEndsOnTimeWhenNoEventsCome() throws Exception {
		// runLoopTimer is private and static, so it is reached by reflection and invoked with a
		// null target; after pending events are pumped, a 5 ms wait with no events arriving must
		// return well inside 500 ms.
		Method wait = RichTextEditor.class.getDeclaredMethod("runLoopTimer", Shell.class, int.class);
		wait.setAccessible(true);
		pump(1000);
		long start = System.currentTimeMillis();
		wait.invoke(null, shell, 5);
		assertTrue(System.currentTimeMillis() - start < 500);
	}

	@Test
	public void completedListenersHearEachLoadUntilRemoved() {
		List<Integer> types = new ArrayList<>();
		RTEEventListener listener = (RTEEvent event) -> types.add(event.getType());
		editor.addCompletedListener(listener);
		editor.setSourceContent("<p>one</p>");
		pump(200);
		editor.setUrl("about:blank");
		// The source load and the blank page each raise one completed event, of type 8.
		assertEquals(List.of(8, 8), types);
		editor.removeCompletedListener(listener);
		// After removal a further load adds nothing, so the count stays at two.
		editor.setSourceContent("<p>two</p>");
		pump(200);
		assertEquals(2, types.size());
	}

	@Test
	public void documentListenerMovesToTheNewDocument() {
		List<String> heard = new ArrayList<>();
		EventListener listener = (Event event) -> heard.add(event.getType());
		// The listener is registered before the document is replaced, so hearing a dispatch on the
		// new body shows it was carried over.
		editor.addDocumentEventListener("custom", listener);
		editor.setSourceContent("<p>new</p>");
		Event event = editor.htmlDoc.createEvent("Events");
		event.initEvent("custom", true, true);
		((org.w3c.dom.events.EventTarget) editor.htmlDoc.getBody()).dispatchEvent(event);
		assertEquals(List.of("custom"), heard);
	}
}
