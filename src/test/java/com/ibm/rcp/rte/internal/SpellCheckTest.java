/*
 * Drives the editor's spell checking end to end: the modal check dialog, the background marking of
 * misspelt words with SPAN elements, their context menu, and the key handling that checks a word
 * again. Dialog tests queue actions in steps and call drive before starting the check. A 100 ms
 * timer then finds the topmost dialog, logs what it shows into seen, and runs the next step, or
 * closes the dialog when no step is left. The assertions after each check rely on seen already
 * holding the whole exchange by the time the check returns. Background tests read the document's
 * SPAN elements and their attributes directly, and contextMenu catches the popup menu through a
 * display filter before picking one of its items.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rcp.rte.internal.spellchecker.RTESpellChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.mozilla.dom.events.JKeyEvent;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLElement;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

public class SpellCheckTest extends EditorTestBase {

	/** What the dialogs showed: "word:X" for the spell-check dialog, the text of a message. */
	private final List<String> seen = new ArrayList<>();

	/**
	 * Actions for the dialogs in the order they will appear; each timer tick that finds a
	 * filled-in dialog takes one action off the front.
	 */
	private final LinkedList<Consumer<Shell>> steps = new LinkedList<>();

	/** Runs each step on the topmost dialog (a message over the spell-check dialog), one per 100 ms. */
	private void drive() {
		display.timerExec(100, new Runnable() {
			public void run() {
				if (shell.isDisposed())
					return;
				// Rescheduled before any early return below, so the timer keeps polling while no
				// dialog is up or the dialog is not filled in yet;
				// closedDialogOpensAgainOnNextCheck relies on this to serve its second check
				// without calling drive again.
				display.timerExec(100, this);
				Shell top = null;
				// A shell without a Text replaces any earlier pick, so a message box (no Text)
				// wins over the spell-check dialog under it; the spell-check dialog is taken only
				// when it is the first shell and no text-less shell follows it.
				for (Shell s : shell.getShells())
					if (top == null || find(s, Text.class, null) == null)
						top = s;
				if (top == null)
					return;
				Text word = find(top, Text.class, null);
				if (word != null && word.getText().isEmpty())
					return; // not started yet
				// A message box is logged by its first Label whose text contains a period, and the
				// spell-check dialog by the word in its first Text, e.g. word:wrold.
				seen.add(word != null ? "word:" + word.getText() : find(top, Label.class, ".").getText());
				// With no steps left, the dialog is closed rather than answered; the second run in
				// checkerStartsAnEngineAgainAfterACleanRunReleasedIt ends this way.
				if (steps.isEmpty())
					top.close();
				else
					steps.removeFirst().accept(top);
			}
		});
	}

	/** The first control of the type whose text contains text (null: any text). */
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// Depth first, testing the control itself before its children, so the first match in tree
		// order is returned.
		if (type.isInstance(control)) {
			// Only Buttons and Labels have their text compared; any other control counts as having
			// "", so it matches only a null or empty text. Since every string contains "",
			// press("") finds the first Button.
			String t = control instanceof Button ? ((Button) control).getText()
					: control instanceof Label ? ((Label) control).getText() : "";
			if (text == null || t.contains(text))
				return type.cast(control);
		}
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The button is looked up when the step runs, not when it is queued; with the label "" the
	 * first Button in the dialog is pressed, which the tests use to dismiss message boxes.
	 */
	private static Consumer<Shell> press(String label) {
		return s -> find(s, Button.class, label).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Selects suggestion in the dialog's list and raises Selection so the dialog takes it up, then
	 * presses Change.
	 */
	private static Consumer<Shell> choose(String suggestion) {
		return s -> {
			org.eclipse.swt.widgets.List list = find(s, org.eclipse.swt.widgets.List.class, null);
			list.setSelection(list.indexOf(suggestion));
			list.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			press(RTENLS.rteSpellChecker_Change).accept(s);
		};
	}

	@Test
	public void dialogChangesFirstWordIgnoresSecondAndFinishes() {
		editor.setSourceContent("<p>The wrold is speling out</p>");
		// Three answers for three dialogs: world for wrold, Ignore for speling, then the first
		// button of the closing message box; the expected seen list follows the same order.
		steps.add(choose("world"));
		steps.add(press(RTENLS.rteBgSpellChecker_Ignore));
		steps.add(press(""));
		drive();
		editor.doCheckSpelling();
		assertEquals(Arrays.asList("word:wrold", "word:speling", RTENLS.rteSpellChecker_Message2), seen);
		assertTrue(body(), body().contains("The world is speling out"));
		assertEquals(0, shell.getShells().length);
	}

	@Test
	public void changeAllReplacesEveryOccurrence() {
		editor.setSourceContent("<p>wrold one wrold</p><p>two wrold</p>");
		steps.add(press(RTENLS.rteSpellChecker_ChangeAll));
		steps.add(press(""));
		drive();
		editor.doCheckSpelling();
		assertEquals(Arrays.asList("word:wrold", RTENLS.rteSpellChecker_Message2), seen);
		assertFalse(body(), body().contains("wrold"));
		// split drops trailing empty strings, so length minus one counts the occurrences only
		// because the body ends in markup after the last world; here 3, one for each replaced
		// wrold.
		assertEquals(3, body().split("world").length - 1);
	}

	@Test
	public void noMisspellingShowsMessageOnly() {
		editor.setSourceContent("<p>All words here are right</p>");
		// No spell-check dialog comes up, so the only step dismisses the Message1 box.
		steps.add(press(""));
		drive();
		editor.doCheckSpelling();
		assertEquals(Arrays.asList(RTENLS.rteSpellChecker_Message1), seen);
	}

	@Test
	public void closedDialogOpensAgainOnNextCheck() {
		editor.setSourceContent("<p>wrold</p>");
		steps.add(press(RTENLS.rteSpellChecker_Close));
		drive();
		editor.doCheckSpelling();
		// Queued only after the first check has returned; the timer armed by drive is still
		// polling and serves the second check.
		steps.add(press(RTENLS.rteSpellChecker_Close));
		editor.doCheckSpelling();
		assertEquals(Arrays.asList("word:wrold", "word:wrold"), seen);
		assertTrue(body().contains("wrold"));
	}

	@Test
	public void checkerStartsAnEngineAgainAfterACleanRunReleasedIt() {
		// The checker is used directly rather than through doCheckSpelling, and one instance is
		// run twice.
		RTESpellChecker checker = new RTESpellChecker(shell, "en_US", editor);
		editor.setSourceContent("<p>All right</p>");
		steps.add(press(""));
		drive();
		checker.invokeSpellChecker();
		editor.setSourceContent("<p>wrold</p>");
		// No step is queued for this run, so the timer closes the dialog once it has logged
		// word:wrold.
		checker.invokeSpellChecker();
		assertEquals(Arrays.asList(RTENLS.rteSpellChecker_Message1, "word:wrold"), seen);
	}

	/**
	 * Every SPAN in the edited document; in these tests they are the spell checker's marks.
	 */
	private NodeList spans() {
		return editor.htmlDoc.getElementsByTagName("SPAN");
	}

	@Test
	public void backgroundCheckingMarksAndUnmarksWords() {
		editor.setSourceContent("<p>The wrold turns</p>");
		assertTrue(editor.enableBackgroundSpellchecking(true));
		assertTrue(editor.isBackgroundSpellcheckingEnabled());
		assertEquals(1, spans().getLength());
		Element span = (Element) spans().item(0);
		assertEquals("misspelling", span.getAttribute("class"));
		assertEquals("wrold", span.getTextContent());
		// The suggestions are carried in the span's SUGGESTIONS attribute, with world followed by
		// a slash.
		assertTrue(span.getAttribute("SUGGESTIONS"), span.getAttribute("SUGGESTIONS").contains("world/"));
		String head = ((JHTMLElement) editor.htmlDoc.getHead()).getInnerHTML();
		// The misspelling style rule is added to the head of the live document but is left out of
		// the source the editor returns.
		assertTrue(head, head.contains("SPAN.misspelling"));
		assertFalse(editor.getSourceContent().contains("SPAN.misspelling"));

		// Turning checking off removes both the marks, keeping their text in place, and the style
		// rule.
		assertTrue(editor.enableBackgroundSpellchecking(false));
		assertEquals(0, spans().getLength());
		assertTrue(body(), body().contains("The wrold turns"));
		assertFalse(((JHTMLElement) editor.htmlDoc.getHead()).getInnerHTML().contains("SPAN.misspelling"));
	}

	/** Puts the caret in the first span holding word, raises contextmenu there and picks the item. */
	private void contextMenu(String word, String item, String subItem) {
		// A one-element array lets the listener store the menu; only the first Menu shown is kept.
		Menu[] menu = new Menu[1];
		Listener show = e -> {
			if (e.widget instanceof Menu && menu[0] == null)
				menu[0] = (Menu) e.widget;
		};
		display.addFilter(SWT.Show, show);
		for (int i = 0; i < spans().getLength(); i++) {
			Element span = (Element) spans().item(i);
			if (span.getTextContent().equals(word)) {
				JRange caret = (JRange) editor.htmlDoc.createRange();
				// Offset 1 puts the caret inside the word, one character in.
				caret.setStart(span.getFirstChild(), 1);
				editor.htmlWin.getSelection().removeAllRanges();
				editor.htmlWin.getSelection().addRange(caret);
				// A bubbling, cancelable DOM contextmenu event raised on the span itself.
				UIEvent event = (UIEvent) ((DocumentEvent) editor.htmlDoc).createEvent("UIEvents");
				event.initUIEvent("contextmenu", true, true, null, 0);
				((EventTarget) span).dispatchEvent(event);
				break;
			}
		}
		// Waits at most 3000 ms, calling pump between checks, for the Show filter to catch the
		// menu.
		long end = System.currentTimeMillis() + 3000;
		while (menu[0] == null && System.currentTimeMillis() < end)
			pump(50);
		display.removeFilter(SWT.Show, show);
		MenuItem chosen = null;
		// The last item with matching text is taken; with a subItem, that item's cascade menu is
		// then searched the same way.
		for (MenuItem menuItem : menu[0].getItems())
			if (item.equals(menuItem.getText()))
				chosen = menuItem;
		if (subItem != null)
			for (MenuItem menuItem : chosen.getMenu().getItems())
				if (subItem.equals(menuItem.getText()))
					chosen = menuItem;
		// The menu is hidden before the chosen item's Selection is raised directly, since no real
		// click reaches it.
		menu[0].setVisible(false);
		chosen.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	public void contextMenuIgnoreAllAndAutoCorrectReachEveryOccurrence() {
		editor.setSourceContent("<p>wrold speling wrold</p><p>speling wrold</p>");
		assertTrue(editor.enableBackgroundSpellchecking(true));
		// Five marks: three for wrold and two for speling, across both paragraphs.
		assertEquals(5, spans().getLength());

		contextMenu("wrold", RTENLS.rteBgSpellChecker_IgnoreAll, null);
		// Ignore All on one wrold unmarks all three but keeps their text: the two speling marks
		// remain, and wrold still occurs 3 times.
		assertEquals(2, spans().getLength());
		assertEquals(3, body().split("wrold").length - 1);

		// Auto Correct takes its replacement from a submenu and fixes both speling marks, leaving
		// no marks and two occurrences of spelling.
		contextMenu("speling", RTENLS.rteBgSpellChecker_AutoCorrect, "spelling");
		assertEquals(0, spans().getLength());
		assertFalse(body(), body().contains("speling"));
		assertEquals(2, body().split("spelling").length - 1);
	}

	@Test
	public void contextMenuSuggestionAndIgnoreTouchOneOccurrence() {
		editor.setSourceContent("<p>wrold and wrold</p>");
		assertTrue(editor.enableBackgroundSpellchecking(true));
		// Picking the suggestion fixes only the wrold under the caret, the first one; the second
		// keeps its mark.
		contextMenu("wrold", "world", null);
		assertEquals(1, spans().getLength());
		assertTrue(body(), body().contains("world and "));

		// Ignore keeps the span but sets IGNORED to 1 and drops its class, so the word no longer
		// shows as a misspelling.
		contextMenu("wrold", RTENLS.rteBgSpellChecker_Ignore, null);
		Element span = (Element) spans().item(0);
		assertEquals("1", span.getAttribute("IGNORED"));
		assertFalse(span.hasAttribute("class"));
		assertTrue(body(), body().contains("world and <span"));
	}

	/**
	 * Raises only a DOM keyup at the caret's container, with no key press, so the event itself
	 * changes no text; 32 is the code of the space key and 8 that of Backspace.
	 */
	private void keyUp(int keyCode) {
		JKeyEvent event = new JKeyEvent();
		event.initKeyEvent("keyup", false, false, false, keyCode, 0);
		((EventTarget) editor.htmlWin.getSelection().getRangeAt(0).getStartContainer()).dispatchEvent(event);
	}

	@Test
	public void keysCheckTheWordAgain() {
		editor.setSourceContent("<p>The world</p>");
		assertTrue(editor.enableBackgroundSpellchecking(true));
		select("world");
		editor.replace("wrold ");
		// The space keyup after the typed text makes the checker mark the new word.
		keyUp(32);
		assertEquals(1, spans().getLength());
		assertEquals("wrold", spans().item(0).getTextContent());

		JRange caret = (JRange) editor.htmlDoc.createRange();
		// Caret at offset 5, the end of wrold inside its mark; a Backspace keyup there removes the
		// mark even though no character is deleted, and the text stays The wrold.
		caret.setStart(spans().item(0).getFirstChild(), 5);
		editor.htmlWin.getSelection().removeAllRanges();
		editor.htmlWin.getSelection().addRange(caret);
		keyUp(8);
		assertEquals(0, spans().getLength());
		assertTrue(body(), body().contains("The wrold"));
	}

	@Test
	public void localeWithoutDictionaryLeavesCheckingOff() {
		editor.setSourceContent("<p>wrold</p>");
		editor.setSpellCheckerLocale("xx-YY");
		steps.add(press(""));
		drive();
		// With no dictionary for xx-YY, enabling fails, a single NoNLDirection message is shown
		// and dismissed with its first button, and nothing is marked.
		assertFalse(editor.enableBackgroundSpellchecking(true));
		assertFalse(editor.isBackgroundSpellcheckingEnabled());
		assertEquals(Arrays.asList(RTENLS.rteSpellChecker_NoNLDirection), seen);
		assertEquals(0, spans().getLength());
	}
}
