/*
 * Checks the internal RichTextEditor's document operations against the DOM it builds: table,
 * column and row edits; text and element inserts and removals with the dirty flag; metadata;
 * direction; body colours; print preview; scrolling; and DOM event listeners. Most tests set
 * content, place the caret by selecting text, call one editor method and read back the DOM through
 * htmlDoc and htmlWin or the body markup. Tests that assert the dirty flag reopen the editor on a
 * file through open, so each starts from a clean document.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;

/** Tables, inserted content, metadata, direction, colours, printing and listeners. */
public class DocumentEditingTest extends EditorTestBase {

	/**
	 * A 2 by 2 table with every cell at 50%, the starting state for the column and row tests.
	 */
	private static final String TABLE = "<table><tbody><tr><td width=\"50%\">a</td><td width=\"50%\">b</td></tr>"
			+ "<tr><td width=\"50%\">c</td><td width=\"50%\">d</td></tr></tbody></table>";

	/** Opens a new editor on html loaded from a file, so the document starts clean. */
	private void open(String html) throws Exception {
		// Replaces the current editor with one whose document comes from setUrl. The assertion
		// confirms that loading from a file leaves it not dirty.
		editor.dispose();
		// deleteOnExit removes the temporary page when the JVM ends.
		File page = File.createTempFile("doc", ".html");
		page.deleteOnExit();
		Files.writeString(page.toPath(), html);
		editor = new RichTextEditor(shell, 0, 0, 0);
		shell.layout();
		editor.setUrl(page.getPath());
		assertFalse(editor.isDirty());
	}

	private void caretAfter(String text) {
		select(text);
		// Collapsing to the end leaves the caret directly after the selected text.
		editor.htmlWin.getSelection().collapseToEnd();
	}

	private HTMLTableElement table() {
		return (HTMLTableElement) editor.htmlDoc.getElementsByTagName("table").item(0);
	}

	/** The width attributes of each row, as "33%,33%,34%". */
	private List<String> widths() {
		// Rows are read top to bottom and cells left to right, joining each row's width attributes
		// with commas. A cell without a width gives an empty entry.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table().getRows().getLength(); i++) {
			HTMLCollection cells = ((HTMLTableRowElement) table().getRows().item(i)).getCells();
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < cells.getLength(); j++)
				row.append(j == 0 ? "" : ",").append(((Element) cells.item(j)).getAttribute("width"));
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void insertTableAtCaretAndIntoElement() {
		editor.setSourceContent("<p>ab</p><div id=\"box\"></div>");
		caretAfter("a");
		// Three columns split 100% as 33, 33 and 34, with the last cell taking the remainder. The
		// table goes at the caret inside the paragraph, between a and b.
		editor.insertTable(null, 2, 3);
		assertEquals(List.of("33%,33%,34%", "33%,33%,34%"), widths());
		assertTrue(body().startsWith("<p>a<table "));
		assertTrue(body().contains("</table>b</p>"));
		// With a parent element, the table goes inside it, and its single row shows there.
		editor.insertTable((HTMLElement) editor.queryHTMLElementByID("box"), 1, 4);
		assertEquals(1, ((HTMLElement) editor.queryHTMLElementByID("box")).getElementsByTagName("tr").getLength());
	}

	@Test
	public void insertAndDeleteColumnsKeepWidthsWhole() {
		editor.setSourceContent(TABLE);
		caretAfter("a");
		// Adding a column left of a gives three columns, so a moves to index 1 and the widths
		// become 33, 33 and 34. Adding right of b then gives four equal 25% columns.
		editor.insertTableColumnLeft();
		assertEquals(List.of("33%,33%,34%", "33%,33%,34%"), widths());
		assertEquals("a", table().getRows().item(0).getChildNodes().item(1).getTextContent());
		caretAfter("b");
		editor.insertTableColumnRight();
		assertEquals(List.of("25%,25%,25%,25%", "25%,25%,25%,25%"), widths());
		assertEquals("", table().getRows().item(1).getChildNodes().item(3).getTextContent());
		caretAfter("c");
		editor.deleteTableColumn();
		assertEquals(List.of("33%,33%,34%", "33%,33%,34%"), widths());
		// Deleting c's column also removes a, leaving only the empty inserted cells beside b and
		// d.
		assertEquals("bd", table().getTextContent());
	}

	@Test
	public void deleteTableColumnRemovesTheSelectedCellsOfARow() {
		editor.insertTable(null, 2, 3);
		// A range over the first two cells of the second row selects two columns. Both are removed
		// from every row, and the one cell left gets 100%.
		JRange cells = (JRange) editor.htmlDoc.createRange();
		cells.setStart(table().getRows().item(1), 0);
		cells.setEnd(table().getRows().item(1), 2);
		editor.htmlWin.getSelection().removeAllRanges();
		editor.htmlWin.getSelection().addRange(cells);
		editor.deleteTableColumn();
		assertEquals(List.of("100%", "100%"), widths());
	}

	@Test
	public void rowsAreCopiedAboveAndBelowAndDeleted() {
		editor.setSourceContent(TABLE);
		caretAfter("c");
		// Inserting above c adds an empty row at index 1, and the row below goes after c's row,
		// now at index 2. New rows keep the 50% widths but not the text.
		editor.insertTableRowAbove();
		editor.insertTableRowBelow();
		assertEquals(4, table().getRows().getLength());
		assertEquals(List.of("50%,50%", "50%,50%", "50%,50%", "50%,50%"), widths());
		assertEquals("", table().getRows().item(1).getTextContent());
		assertEquals("cd", table().getRows().item(2).getTextContent());
		// Deletes the caret's row, cd, leaving ab and the two empty rows.
		editor.deleteTableRow();
		assertEquals(3, table().getRows().getLength());
		assertEquals("ab", table().getTextContent());
	}

	@Test
	public void eachInsertAndRemoveChangesBodyAndMarksDirty() throws Exception {
		open("<p>ab</p>");
		caretAfter("a");
		// A null parent inserts at the caret, a paragraph parent appends at its end, and
		// appendText adds after the body's last child.
		editor.insertText(null, "X");
		assertEquals("<p>aXb</p>", body());
		assertTrue(editor.isDirty());

		open("<p>ab</p>");
		editor.insertText((HTMLElement) editor.htmlDoc.getElementsByTagName("p").item(0), "X");
		assertEquals("<p>abX</p>", body());
		assertTrue(editor.isDirty());

		open("<p>ab</p>");
		editor.appendText("X");
		assertEquals("<p>ab</p>X", body());
		assertTrue(editor.isDirty());

		open("<p>ab</p>");
		caretAfter("a");
		// An element from createHTMLElement is inserted at the caret, splitting the paragraph text
		// like inserted text.
		Element image = editor.createHTMLElement("img");
		image.setAttribute("id", "pic");
		editor.insertHTMLElementAtCursor(image);
		assertEquals("<p>a<img id=\"pic\">b</p>", body());
		assertTrue(editor.isDirty());

		open("<p>ab</p>");
		editor.insertHTMLElement(editor.htmlDoc.getBody(), editor.createHTMLElement("hr"));
		assertEquals("<p>ab</p><hr>", body());
		assertTrue(editor.isDirty());

		open("<p>a<span id=\"s\">b</span></p>");
		editor.removeHTMLElementByID("s");
		assertEquals("<p>a</p>", body());
		assertTrue(editor.isDirty());

		open("<p>a<span id=\"s\">b</span></p>");
		editor.removeHTMLElement(editor.queryHTMLElementByID("s"));
		assertEquals("<p>a</p>", body());
		assertTrue(editor.isDirty());
		assertNull(editor.queryHTMLElementByID("s"));
	}

	@Test
	public void insertsAtTheEndFollowEachOther() {
		// Two inserts in a row keep their order: the text lands after the hr.
		editor.insertHTMLElementAtCursor(editor.createHTMLElement("hr"));
		editor.insertText(null, "x");
		assertEquals("<hr>x", body());
	}

	@Test
	public void metadataRoundTripsThroughTheDocument() throws Exception {
		// Empty before any set. The second setMetadata replaces the whole map, so topic is gone
		// and only rteauthor is written, on a meta element with id rtedocmeta in the head.
		assertEquals(Map.of(), editor.getMetadata());
		editor.setMetadata(new HashMap<>(Map.of("author", "Ann", "topic", "tables")));
		editor.setMetadata(new HashMap<>(Map.of("author", "Bob")));
		String source = editor.getSourceContent();
		assertTrue(source, source.startsWith("<head><meta id=\"rtedocmeta\" rteauthor=\"Bob\">"));
		// Reopening the saved source reads the metadata back from that meta element.
		open("<html>" + source + "</html>");
		assertEquals(Map.of("author", "Bob"), editor.getMetadata());
	}

	@Test
	public void bidiFlipsTheDirection() {
		// Direction is 1 for left to right and -1 for right to left; bidi flips it and sets the
		// body's dir.
		assertEquals(1, editor.getDirection());
		editor.bidi();
		assertEquals(-1, editor.getDirection());
		assertEquals("rtl", ((HTMLElement) editor.htmlDoc.getBody()).getDir());
		editor.bidi();
		assertEquals(1, editor.getDirection());
	}

	@Test
	public void editorColoursAreSetOnTheBodyUnlessReadOnly() {
		// The colours become the body's bgcolor and text attributes. In read-only mode, the
		// setters leave both unchanged.
		editor.setEditorBackColor("#ffff00");
		editor.setEditorFgColor("#0000ff");
		assertTrue(body(), editor.getSourceContent().contains("<body bgcolor=\"#ffff00\" text=\"#0000ff\">"));
		editor.setReadOnly(true);
		editor.setEditorBackColor("#000000");
		editor.setEditorFgColor("#ffffff");
		assertEquals("#ffff00", editor.getEditorBackColor());
		assertEquals("#0000ff", editor.getEditorFgColor());
	}

	@Test
	public void printPreviewTogglesReadOnlyAndRestoresIt() {
		// The first call turns read-only on and the second restores the earlier state, so a
		// document that was already read-only stays so.
		editor.printPreview();
		assertTrue(editor.isReadOnly());
		editor.printPreview();
		assertFalse(editor.isReadOnly());

		editor.setReadOnly(true);
		editor.printPreview();
		editor.printPreview();
		assertTrue(editor.isReadOnly());
	}

	private double scrollY() {
		// Reads the page's vertical scroll position through the browser, as a Double.
		return (Double) editor.htmlDoc.getBrowser().evaluate("return window.scrollY;");
	}

	@Test
	public void scrollToEndMovesTheViewWhichAnEditKeepsAndScrollToTopTakesBack() {
		editor.setSourceContent("<p>line</p>".repeat(100));
		editor.scrollToEnd();
		pump(800);
		double end = scrollY();
		assertTrue(end > 0);
		editor.appendText("x");
		pump(800);
		// An append after scrolling to the end must keep the view within 30 pixels of where it
		// was.
		assertEquals(end, scrollY(), 30);
		editor.scrollToTop();
		pump(300);
		assertEquals(0, scrollY(), 0);
	}

	private void dispatch(Object target) {
		// A generic Events event that bubbles and is cancelable, dispatched on the given target.
		Event event = editor.htmlDoc.createEvent("Events");
		event.initEvent("custom", true, true);
		((EventTarget) target).dispatchEvent(event);
	}

	@Test
	public void listenersHearEventsUntilRemoved() {
		editor.setSourceContent("<p id=\"p\">text</p>");
		List<String> heard = new ArrayList<>();
		EventListener document = event -> heard.add("document");
		EventListener element = event -> heard.add("element");
		Element p = editor.queryHTMLElementByID("p");
		editor.addDocumentEventListener("custom", document);
		editor.addListener(p, "custom", element);
		dispatch(p);
		// Both listeners hear the event on p, the document's before the element's.
		assertEquals(List.of("document", "element"), heard);

		editor.removeDocumentEventListener("custom", document);
		editor.removeListener(p, "custom", element);
		dispatch(p);
		assertEquals(2, heard.size());

		editor.addDocumentEventListener("custom", document);
		// removeAllDocumentEventListener also drops the re-added document listener, so the count
		// stays at two.
		editor.removeAllDocumentEventListener();
		dispatch(p);
		assertEquals(2, heard.size());
	}
}
