/*
 * Tests finding and replacing, both through makeSelection and replace(String) and through the
 * modal Find and Find/Replace dialogs. Because find() and replace() block while their dialog is
 * open, drive queues the test steps with asyncExec, runs them inside the open dialog, and presses
 * Cancel afterwards so the blocking call returns. Each click records the current selection in the
 * shared seen list. The tests compare that list with the expected run of matches, each shown as
 * the text before the match followed by the match in brackets.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** makeSelection and replace(String), and the Find and Find/Replace dialogs driven through their widgets. */
public class FindReplaceTest extends EditorTestBase {

	/**
	 * Selections recorded by click, in order; each test instance has its own list.
	 */
	private final List<String> seen = new ArrayList<>();

	@Test
	public void makeSelectionFindsWholeWordsIgnoringCaseOnward() {
		editor.setSourceContent("<p>Cat cats cat</p><p>scat CAT</p>");
		// true starts over from the top and false continues after the current selection; matching
		// ignores case and skips cat inside cats and scat, so the hits are Cat, cat, then CAT.
		assertTrue(editor.makeSelection("cat", true));
		assertEquals("[Cat]", selection());
		assertTrue(editor.makeSelection("cat", false));
		assertEquals("Cat cats [cat]", selection());
		assertTrue(editor.makeSelection("cat", false));
		assertEquals("scat [CAT]", selection());
		// Past the last match there is nothing more to find, so false comes back.
		assertFalse(editor.makeSelection("cat", false));
		assertTrue(editor.makeSelection("cat", true));
		assertEquals("[Cat]", selection());
	}

	@Test
	public void replaceStringReplacesSelectionAndMarksDirty() {
		// Appending a node straight into the DOM does not mark the editor dirty, but replace does.
		editor.htmlDoc.getBody().appendChild(editor.htmlDoc.createTextNode("one two three"));
		assertFalse(editor.isDirty());
		select("two");
		editor.replace("2");
		assertEquals("one 2 three", body());
		assertTrue(editor.isDirty());
	}

	@Test
	public void findDialogSelectsMatchesDownThenUpAndReportsNotFound() {
		editor.setSourceContent("<p>cat one cat two cat</p>");
		drive(RTENLS.rteFindReplace_FindDialog, dialog -> {
			Button find = button(dialog, RTENLS.rteFindReplace_Find);
			assertFalse(find.isEnabled());
			// Pressing Enter with an empty field raises the not-found message, and the Find button
			// stays disabled until text is typed.
			text(dialog, 0).notifyListeners(SWT.DefaultSelection, new Event());
			message(dialog, RTENLS.rteFindReplace_StrNotFound).close();
			text(dialog, 0).setText("cat");
			assertTrue(find.isEnabled());
			// There are three matches, so the fourth Find raises the not-found box and the
			// selection stays on the last match, which is recorded a second time; the OK button is
			// disposed with its box but its click still records that selection once more.
			for (int i = 0; i < 4; i++)
				click(find);
			click(button(message(dialog, RTENLS.rteFindReplace_StrNotFound), RTENLS.rteFindReplace_OK));
			// Index 1 of the direction combo is chosen here; the first Find after the switch
			// yields the middle match, and the second stays on it.
			direction(dialog, 1);
			click(find);
			click(find);
		});
		assertEquals("[[cat], cat one [cat], cat one cat two [cat], cat one cat two [cat], cat one cat two [cat], "
				+ "cat one [cat]]", seen.toString());
	}

	@Test
	public void replaceReplacesCurrentMatchAndMovesOn() {
		editor.setSourceContent("<p>cat dog cat</p>");
		drive(RTENLS.rteFindReplace_FindReplaceDialog, dialog -> {
			// Find Next selects the first cat, and each Replace swaps the current match and
			// selects the next; after the second Replace the selection is empty and the not-found
			// message is open.
			findAndReplace(dialog, "cat", "cow");
			for (int i = 0; i < 2; i++) {
				assertTrue(button(dialog, RTENLS.rteFindReplace_Replace).isEnabled());
				click(button(dialog, RTENLS.rteFindReplace_Replace));
			}
			message(dialog, RTENLS.rteFindReplace_StrNotFound);
		});
		assertEquals("<p>cow dog cow</p>", body());
		assertEquals("[[cat],  dog [cat], []]", seen.toString());
	}

	@Test
	public void replaceAllReplacesEveryMatchHonouringMatchCase() {
		editor.setSourceContent("<p>cat Cat dog cat</p><p>Cat</p>");
		drive(RTENLS.rteFindReplace_FindReplaceDialog, dialog -> {
			// With Match case on, only the lower-case cat is replaced and every Cat stays.
			button(dialog, RTENLS.rteFindReplace_Matchcase).setSelection(true);
			findAndReplace(dialog, "cat", "cow");
			click(button(dialog, RTENLS.rteFindReplace_ReplaceAll));
			message(dialog, RTENLS.rteFindReplace_ReplaceAllFinished);
		});
		assertEquals("<p>cow Cat dog cow</p><p>Cat</p>", body());
	}

	@Test
	public void replaceAllInAllTheDocumentStopsAfterOnePass() {
		editor.setSourceContent("<p>a cat</p><p>b cat</p>");
		// The caret starts in the second paragraph, and direction index 2 covers the whole
		// document, so the first paragraph is reached too; each cat becomes cats once, although
		// the replacement itself contains cat.
		select("b");
		drive(RTENLS.rteFindReplace_FindReplaceDialog, dialog -> {
			direction(dialog, 2);
			findAndReplace(dialog, "cat", "cats");
			click(button(dialog, RTENLS.rteFindReplace_ReplaceAll));
			message(dialog, RTENLS.rteFindReplace_ReplaceAllFinished);
		});
		assertEquals("<p>a cats</p><p>b cats</p>", body());
	}

	/** Runs steps on the dialog titled title once find() or replace() has opened it, then cancels it. */
	private void drive(String title, Consumer<Shell> steps) {
		// find() and replace() do not return until their dialog closes, so the steps are queued to
		// run inside the dialog's event loop.
		display.asyncExec(() -> {
			for (Shell dialog : shell.getShells())
				if (dialog.getText().equals(title)) {
					// The dialog is activated and given time to settle before the steps start.
					dialog.forceActive();
					pump(300);
					try {
						steps.accept(dialog);
					} finally {
						// Cancel runs in finally so the dialog closes even when a step throws.
						click(button(dialog, RTENLS.rteFindReplace_Cancel));
					}
				}
		});
		if (title.equals(RTENLS.rteFindReplace_FindDialog))
			editor.find();
		else
			editor.replace();
	}

	/**
	 * Fills the search and replacement fields, the first and second Text in creation order, and
	 * runs Find Next so a match is selected before any Replace.
	 */
	private void findAndReplace(Shell dialog, String term, String replacement) {
		text(dialog, 0).setText(term);
		text(dialog, 1).setText(replacement);
		click(button(dialog, RTENLS.rteFindReplace_FindNext));
	}

	/** Presses the button, which takes the focus as under a mouse, then notes what is selected. */
	private void click(Button button) {
		// Focus moves first, as a mouse press would move it, before the Selection event; a button
		// disposed by its own click records nothing.
		button.setFocus();
		button.notifyListeners(SWT.Selection, new Event());
		if (!button.isDisposed() && editor.htmlWin.getSelection().getRangeCount() > 0)
			seen.add(selection());
	}

	/**
	 * Every combo directly under the dialog gets the entry, and Selection is fired by hand because
	 * select() alone raises no event.
	 */
	private void direction(Shell dialog, int index) {
		for (Control control : dialog.getChildren())
			if (control instanceof Combo) {
				((Combo) control).select(index);
				control.notifyListeners(SWT.Selection, new Event());
			}
	}

	/**
	 * Collects only the dialog's direct Text children, in creation order; an index out of range
	 * throws.
	 */
	private Text text(Shell dialog, int index) {
		List<Text> texts = new ArrayList<>();
		for (Control control : dialog.getChildren())
			if (control instanceof Text)
				texts.add((Text) control);
		return texts.get(index);
	}

	private Button button(Shell dialog, String label) {
		for (Control control : dialog.getChildren())
			if (control instanceof Button && ((Button) control).getText().equals(label))
				return (Button) control;
		throw new AssertionError("no button " + label);
	}

	/** The open message box that tells text. */
	private Shell message(Shell dialog, String text) {
		// Searches the dialog's child shells for one holding a label with exactly this text, and
		// fails the test when no such box is open.
		for (Shell box : dialog.getShells())
			for (Control control : box.getChildren())
				if (control instanceof Label && text.equals(((Label) control).getText()))
					return box;
		throw new AssertionError("no message " + text);
	}

	/** The text before the selection in its node, then the selection in brackets. */
	private String selection() {
		JRange range = editor.htmlWin.getSelection().getRangeAt(0);
		// The range must start in a text node, whose value is cut at the start offset, and the
		// range's string form is the selected text, giving for example "cat one [cat]".
		return range.getStartContainer().getNodeValue().substring(0, range.getStartOffset()) + "[" + range + "]";
	}
}
