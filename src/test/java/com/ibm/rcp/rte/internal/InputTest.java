/*
 * Exercises the editor through input posted to the display as the system delivers it, so events
 * pass through the embedded browser and the editor's own handlers rather than being called
 * directly. post builds an SWT event and queues it, and key and click wrap press and release
 * pairs. Each pump gives the browser time to react before the body markup, the selection or the
 * recorded listener events are checked. Scripts run in the browser to place selections and to find
 * where text sits on screen.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.RTEEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.Test;

/** The user's keys, mouse, drops and link clicks on the display, posted as real input. */
public class InputTest extends EditorTestBase {

	/**
	 * Fills one event for Display.post; the position is set only when at is given, so a later
	 * press happens wherever the last move left the pointer.
	 */
	private void post(int type, int keyCode, char character, int button, Point at) {
		Event event = new Event();
		event.type = type;
		event.keyCode = keyCode;
		event.character = character;
		event.button = button;
		if (at != null) {
			event.x = at.x;
			event.y = at.y;
		}
		display.post(event);
	}

	/** Presses and releases a key, with Ctrl held when ctrl. */
	private void key(int keyCode, char character, boolean ctrl) {
		// Ctrl goes down first and up last so the key arrives as a Ctrl chord; the 200 ms pump
		// lets the browser handle it.
		if (ctrl)
			post(SWT.KeyDown, SWT.CTRL, '\0', 0, null);
		post(SWT.KeyDown, keyCode, character, 0, null);
		post(SWT.KeyUp, keyCode, character, 0, null);
		if (ctrl)
			post(SWT.KeyUp, SWT.CTRL, '\0', 0, null);
		pump(200);
	}

	private void click(Control control, int x, int y, int button) {
		// The pointer is first moved over the point, converted to display coordinates; button 1 is
		// the left button and 3 the right in SWT.
		post(SWT.MouseMove, 0, '\0', 0, control.toDisplay(x, y));
		pump(100);
		post(SWT.MouseDown, 0, '\0', button, null);
		post(SWT.MouseUp, 0, '\0', button, null);
		// The long wait lets menus, navigation and selection updates finish before the caller
		// checks them.
		pump(800);
	}

	private Browser browser() {
		return editor.htmlDoc.getBrowser();
	}

	@Test
	public void ctrlBIUFormatCtrlVGoesThroughPasteListenersCtrlXCuts() {
		editor.setSourceContent("<p>one two six</p>");
		select("one");
		key('b', 'b', true);
		select("two");
		key('i', 'i', true);
		select("six");
		key('u', 'u', true);
		assertEquals("<p><b>one</b> <i>two</i> <u>six</u></p>", body());
		List<Integer> pastes = new ArrayList<>();
		editor.addPasteListener((RTEEvent event) -> {
			pastes.add(event.getType());
			event.doIt = false;
		});
		// The paste listener records type 7 and cancels, so Ctrl+V leaves the body unchanged.
		key('v', 'v', true);
		assertEquals(List.of(7), pastes);
		assertEquals("<p><b>one</b> <i>two</i> <u>six</u></p>", body());
		editor.addCutListener((RTEEvent event) -> pastes.add(event.getType()));
		select("two");
		// Ctrl+X reaches the cut listener, which adds type 6 to the same list, and removes the
		// selected word.
		key('x', 'x', true);
		assertEquals(List.of(7, 6), pastes);
		assertFalse(body().contains("two"));
	}

	@Test
	public void keyListenerHearsPressesAndReleasesAndCanStopTheCharacter() {
		List<String> heard = new ArrayList<>();
		editor.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				heard.add("press " + event.character);
				// doit false on the press of b stops that character, yet its release is still
				// heard, with the codes 65 and 66 seen here.
				event.doit = event.character != 'b';
			}

			public void keyReleased(KeyEvent event) {
				heard.add("release " + event.keyCode);
			}
		});
		key('a', 'a', false);
		key('b', 'b', false);
		assertEquals(List.of("press a", "release 65", "press b", "release 66"), heard);
		assertEquals("a", body());
	}

	@Test
	public void typedKeysEditOnceEachMarkDirtyAndAreShown() {
		assertFalse(editor.isDirty());
		key('a', 'a', false);
		key('b', 'b', false);
		key(SWT.ARROW_LEFT, '\0', false);
		key(SWT.CR, '\r', false);
		key('c', 'c', false);
		key(SWT.DEL, (char) 127, false);
		key(SWT.BS, '\b', false);
		// Traced: a and b give "ab", Left puts the caret between them, Enter gives "a<br>b", c
		// gives "a<br>cb", Delete removes b and Backspace removes c, leaving "a<br>".
		assertEquals("a<br>", body());
		assertTrue(editor.isDirty());
		pump(300);
		// After a pause the browser's own page text shows the same body, so the typing reached the
		// display.
		assertTrue(browser().getText().contains("<body>a<br></body>"));
		// With no selection typing changes nothing; after new content loads, typing goes into the
		// paragraph after b.
		editor.unselect();
		key('d', 'd', false);
		assertEquals("a<br>", body());
		editor.setSourceContent("<p>b</p>");
		key('a', 'a', false);
		assertEquals("<p>ab</p>", body());
	}

	/** The middle of the text node the script names, in the display, in the control's coordinates. */
	private Point middleOf(String node) {
		// The script returns the centre of the node's bounding box, which arrives as Doubles in an
		// Object array and is truncated to ints.
		Object[] at = (Object[]) browser().evaluate("var r=document.createRange();r.selectNodeContents(" + node
				+ ");var b=r.getBoundingClientRect();return [b.left+b.width/2,b.top+b.height/2];");
		return new Point(((Double) at[0]).intValue(), ((Double) at[1]).intValue());
	}

	@Test
	public void selectionInTheDisplayReachesTheEditorAndARightClickOutsideItMovesTheCaret() {
		editor.setSourceContent("<p>one two three</p>");
		pump(800);
		// The selection is made inside the page, covering offsets 4 to 7, which is "two", and a
		// mouseup is then dispatched; the editor is checked for that text afterwards.
		browser().execute("var t=document.body.firstChild.firstChild,r=document.createRange();r.setStart(t,4);"
				+ "r.setEnd(t,7);getSelection().removeAllRanges();getSelection().addRange(r);"
				+ "document.dispatchEvent(new MouseEvent('mouseup'));");
		pump(300);
		assertEquals("two", editor.getSelectedText());
		editor.bold();
		assertEquals("<p>one <b>two</b> three</p>", body());
		pump(800);
		// After formatting, the page still has the word selected.
		assertEquals("two", browser().evaluate("return getSelection().toString();"));
		Point two = middleOf("document.querySelector('b').firstChild");
		// A right click on the selected word keeps the selection; after Escape, a right click on
		// the first word clears it and leaves the caret in that text node.
		click(browser(), two.x, two.y, 3);
		assertEquals("two", editor.htmlDoc.getSelection());
		key(SWT.ESC, (char) 27, false);
		Point one = middleOf("document.body.firstChild.firstChild");
		click(browser(), one.x, one.y, 3);
		assertEquals("", editor.htmlDoc.getSelection());
		assertEquals("one ", editor.htmlWin.getSelection().getRangeAt(0).getStartContainer().getNodeValue());
	}

	@Test
	public void mouseUpAndArrowKeyUpFireCursorInfoAndRightClickOneContextMenu() {
		editor.setSourceContent("<p>Hello</p>");
		pump(800);
		List<Integer> cursorEvents = new ArrayList<>();
		editor.addCursorInfoChangedListener((RTEEvent event) -> cursorEvents.add(event.getType()));
		// One left click yields two cursor-info events of type 9, and an arrow key yields one
		// more.
		click(browser(), 50, 50, 1);
		assertEquals(List.of(9, 9), cursorEvents);
		key(SWT.ARROW_RIGHT, '\0', false);
		assertEquals(List.of(9, 9, 9), cursorEvents);
		List<String> menus = new ArrayList<>();
		editor.addDocumentEventListener("contextmenu", event -> menus.add(event.getType()));
		// A right click reaches the document as exactly one contextmenu event.
		click(browser(), 50, 50, 3);
		assertEquals(List.of("contextmenu"), menus);
	}

	@Test
	public void rightClickOnAMisspelledWordShowsOneMenuAndTheNextClickReachesTheDocument() {
		editor.setSourceContent("<p>The brwn fox</p>");
		// The misspelt word is looked up below as the document's span once spellchecking is on.
		assertTrue(editor.enableBackgroundSpellchecking(true));
		pump(800);
		List<Widget> menus = new ArrayList<>();
		Listener shown = event -> {
			if (event.widget instanceof Menu)
				menus.add(event.widget);
		};
		// A display filter on Show catches every menu that appears, wherever it comes from, so
		// exactly one may show.
		display.addFilter(SWT.Show, shown);
		Point word = middleOf("document.querySelector('span').firstChild");
		click(browser(), word.x, word.y, 3);
		display.removeFilter(SWT.Show, shown);
		assertEquals(1, menus.size());
		key(SWT.ESC, (char) 27, false);
		Point fox = middleOf("document.body.firstChild.lastChild");
		// After Escape, a left click on the last text node must reach the document and place the
		// caret there.
		click(browser(), fox.x, fox.y, 1);
		assertEquals(" fox", editor.htmlWin.getSelection().getRangeAt(0).getStartContainer().getNodeValue());
	}

	@Test
	public void dropAfterSetSourceContentReachesEachDragListenerOnceAndInsertsText() {
		// A separate shell beside the editor's 800-pixel-wide shell acts as the drag source,
		// offering the text Dropped.
		Shell source = new Shell(display);
		source.setLayout(new FillLayout());
		source.setBounds(820, 0, 150, 60);
		Label label = new Label(source, SWT.NONE);
		label.setText("drag");
		DragSource drag = new DragSource(label, DND.DROP_COPY);
		drag.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		drag.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				event.data = "Dropped";
			}
		});
		source.open();
		List<Integer> heard = new ArrayList<>();
		editor.addDragStartListener((RTEEvent event) -> heard.add(event.getType()));
		editor.addDragOverListener((RTEEvent event) -> heard.add(event.getType()));
		editor.addDropListener((RTEEvent event) -> heard.add(event.getType()));
		// The listeners are added before setSourceContent, so they must survive the document being
		// replaced.
		editor.setSourceContent("");
		pump(800);
		Point from = label.toDisplay(10, 10);
		Point to = browser().toDisplay(100, 100);
		post(SWT.MouseMove, 0, '\0', 0, from);
		pump(100);
		post(SWT.MouseDown, 0, '\0', 1, null);
		for (int i = 1; i <= 10; i++) {
			// The pointer moves in ten steps of a tenth of the distance each, step 5 being
			// halfway, with pauses so drag events can fire.
			post(SWT.MouseMove, 0, '\0', 0, new Point(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
			pump(40);
		}
		pump(300);
		post(SWT.MouseUp, 0, '\0', 1, null);
		pump(800);
		source.dispose();
		// Type 3 must come first and only once, 4 must occur, and 5 must come last and only once;
		// the dropped text becomes the whole body.
		assertEquals(3, (int) heard.get(0));
		assertEquals(1, Collections.frequency(heard, 3));
		assertTrue(heard.contains(4));
		assertEquals(5, (int) heard.get(heard.size() - 1));
		assertEquals(1, Collections.frequency(heard, 5));
		assertEquals("Dropped", body());
	}

	@Test
	public void readOnlyLinksRaiseNavigationThatDoitStops() throws Exception {
		File page = File.createTempFile("linked", ".html");
		page.deleteOnExit();
		Files.writeString(page.toPath(), "<p>Linked page</p>");
		// Both links are 40 px block links to the temporary file, the second with target _blank;
		// the clicks at y 20 and y 80 aim at one link each.
		String links = "<p><a href='" + page.toURI() + "' style='display:block;font-size:40px'>here</a></p>"
				+ "<p><a href='" + page.toURI() + "' target='_blank' style='display:block;font-size:40px'>new</a></p>";
		List<String> heard = new ArrayList<>();
		boolean[] doit = { false };
		editor.addNavigationListener((NavigationEvent event) -> {
			heard.add(event.type + " " + event.url);
			event.doit = doit[0];
		});
		editor.setSourceContent(links);
		pump(800);
		// While the editor is editable, clicking a link raises no navigation event.
		click(browser(), 20, 20, 1);
		assertEquals(List.of(), heard);
		editor.setReadOnly(true);
		click(browser(), 20, 20, 1);
		// The expected address has three slashes after file:, in the form the event reports.
		String url = page.toURI().toString().replace("file:/", "file:///");
		// The plain link reports type 1 and, below, the _blank link type 2; with doit false the
		// page stays.
		assertEquals(List.of("1 " + url), heard);
		assertTrue(body().contains("here"));
		click(browser(), 20, 80, 1);
		assertEquals(List.of("1 " + url, "2 " + url), heard);
		// With doit true the click navigates, and the linked page's markup replaces the body.
		doit[0] = true;
		click(browser(), 20, 20, 1);
		assertEquals("<p>Linked page</p>", body());
	}
}
