/*
 * Drives the editor's formatting and editing commands against a live document. Each test loads
 * markup with setSourceContent and selects a word with the base class's select helper, so the
 * command acts on that range. It then runs the command and compares the body's inner HTML and the
 * attribute map from getTextAttributes. Running a toggle command twice must undo it, and
 * attributes are reported as strings. A command that opens a dialog is answered from a timer
 * queued before the call, so the blocking call can return.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** Formatting and editing commands, run through the editor at the selection. */
public class EditingCommandsTest extends EditorTestBase {

	/**
	 * Reads one entry of the editor's attribute map for the current selection; values are compared
	 * as strings such as "true" or "false".
	 */
	private String attribute(String name) {
		return (String) editor.getTextAttributes().get(name);
	}

	@Test
	public void inlineStylesToggleOnSelectedWord() {
		editor.setSourceContent("<p>say word here</p>");
		select("word");
		// Each command wraps the selection inside the previous wrapper, so the nesting in the
		// expected markup follows the call order bold, italic, underline, strike.
		editor.bold();
		editor.italic();
		editor.underline();
		editor.strikeThrough();
		assertEquals("<p>say <b><i><u><strike>word</strike></u></i></b> here</p>", body());
		for (String name : new String[] { "bold", "italic", "underline", "strikethrough" })
			assertEquals(name, "true", attribute(name));
		// A second call to the same command removes only that wrapper, leaving underline and
		// strike in place.
		editor.italic();
		editor.bold();
		assertEquals("<p>say <u><strike>word</strike></u> here</p>", body());
		assertEquals("false", attribute("bold"));
		assertEquals("true", attribute("underline"));
		// The range runs from the start of the first text node to two characters into the struck
		// word, so part of it is underlined and part is not, while none of it is bold.
		JRange across = (JRange) editor.htmlDoc.createRange();
		across.setStart(editor.htmlDoc.getBody().getFirstChild().getFirstChild(), 0);
		across.setEnd(editor.htmlDoc.getElementsByTagName("strike").item(0).getFirstChild(), 2);
		editor.htmlWin.getSelection().removeAllRanges();
		editor.htmlWin.getSelection().addRange(across);
		assertTrue(editor.queryCommandIndeterm("underline"));
		assertFalse(editor.queryCommandIndeterm("bold"));
	}

	@Test
	public void fontsAndColoursLandOnSelection() {
		editor.setSourceContent("<p>say word here</p>");
		select("word");
		editor.setFontName("Arial");
		editor.setFontSize("5");
		editor.setForeColor("#FF0000");
		editor.setBackColor("#00ff00");
		assertEquals("<p>say <font face=\"Arial\"><font size=\"5\"><font color=\"#FF0000\">"
				+ "<span style=\"background-color: #00ff00\">word</span></font></font></font> here</p>", body());
		assertEquals("Arial", attribute("fontname"));
		assertEquals("5", attribute("fontsize"));
		// Colours come back as decimal integers: #FF0000 is 0xFF0000, which is 16711680, and
		// #00ff00 is 0x00FF00, which is 65280.
		assertEquals("16711680", attribute("forecolor"));
		assertEquals("65280", attribute("backcolor"));
	}

	@Test
	public void formatBlockMakesHeadingAndWrapsLooseText() {
		editor.setSourceContent("<p>one</p><p>two</p>");
		select("two");
		assertEquals("Normal", attribute("formatblock"));
		editor.formatBlock("Heading 2");
		assertEquals("<p>one</p><h2>two</h2>", body());
		assertEquals("Heading 2", attribute("formatblock"));
		// An unknown block name leaves the existing heading unchanged.
		editor.formatBlock("Heading 9");
		assertEquals("<p>one</p><h2>two</h2>", body());
		editor.setSourceContent("loose <b>text</b><p>kept</p>");
		select("text");
		// Text outside any block is wrapped in the heading as a whole, bold child included, while
		// the following paragraph stays a paragraph.
		editor.heading("<h1>");
		assertEquals("<h1>loose <b>text</b></h1><p>kept</p>", body());
	}

	@Test
	public void listsIndentAndJustify() {
		editor.setSourceContent("<p>item</p>");
		select("item");
		editor.insertOrderedList();
		assertEquals("<ol><li><p>item</p></li></ol>", body());
		assertEquals("true", attribute("insertorderedlist"));
		// Calling the list command again removes the list, so the bullet list is built from the
		// plain paragraph.
		editor.insertOrderedList();
		editor.insertBulletList();
		assertEquals("<ul><li><p>item</p></li></ul>", body());
		assertEquals("true", attribute("insertunorderedlist"));
		editor.insertBulletList();
		editor.indent();
		assertEquals("<blockquote><p>item</p></blockquote>", body());
		// Outdent removes the blockquote before alignment is tested; style 0 gives centre and
		// style 3 right, and the two flags exclude each other.
		editor.outdent();
		editor.setJustifyStyle(0);
		assertEquals("<p align=\"center\">item</p>", body());
		assertEquals("true", attribute("justifycenter"));
		editor.setJustifyStyle(3);
		assertEquals("false", attribute("justifycenter"));
		assertEquals("true", attribute("justifyright"));
	}

	@Test
	public void createLinkAsksForTheAddress() {
		editor.setSourceContent("<p>link</p>");
		select("link");
		// createLink blocks in a modal dialog, so the answer is queued on a timer first: after 300
		// ms the lambda finds the input dialog, types the address and presses OK.
		display.timerExec(300, () -> {
			for (Shell dialog : display.getShells())
				if (dialog.getData() instanceof InputDialog) {
					((Text) find(dialog, Text.class)).setText("http://y.org/");
					((Button) find(dialog, Button.class)).notifyListeners(SWT.Selection, null);
				}
		});
		editor.createLink();
		assertEquals("<p><a href=\"http://y.org/\">link</a></p>", body());
	}

	/**
	 * Depth-first search of the widget tree for the first control of the given type; for buttons,
	 * only the one labelled OK counts, so Cancel is skipped, and null means nothing matched.
	 */
	private Control find(Control control, Class<?> type) {
		if (type.isInstance(control) && (type != Button.class || "OK".equals(((Button) control).getText())))
			return control;
		// Controls that are not composites have no children, so an empty array ends the recursion
		// there.
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Control found = find(child, type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void cutThenPasteMovesTextUnlessAListenerCancels() {
		List<Integer> told = new ArrayList<>();
		editor.addCutListener(event -> told.add(event.getType()));
		editor.setSourceContent("<p>one two</p>");
		select("one ");
		editor.cut();
		assertEquals("<p>two</p>", body());
		// The cut listener hears exactly one event, of type 6.
		assertEquals(List.of(6), told);
		select("two");
		// Collapsing to the end puts the caret after "two", so the pasted text lands there.
		editor.htmlWin.getSelection().collapseToEnd();
		editor.paste();
		assertEquals("<p>twoone </p>", body());
		// A paste listener that sets doIt to false cancels the paste, so the body stays as it was.
		editor.addPasteListener(event -> event.doIt = false);
		editor.paste();
		assertEquals("<p>twoone </p>", body());
	}

	@Test
	public void cursorInfoListenerHearsNewAttributes() {
		editor.setSourceContent("<p>word</p>");
		select("word");
		List<HashMap> heard = new ArrayList<>();
		editor.addCursorInfoChangedListener(event -> {
			assertEquals(9, event.getType());
			// The map is copied so each entry keeps the attributes as they were when heard.
			heard.add(new HashMap(event.getTextAttributes()));
		});
		editor.italic();
		assertEquals("true", heard.get(heard.size() - 1).get("italic"));
	}

	@Test
	public void blankUnknownAndReadOnlyCommandsChangeNothing() {
		editor.setSourceContent("<p>word</p>");
		select("word");
		// An empty or unknown command name returns false, while the support check accepts a name
		// in mixed case.
		assertFalse(editor.executeCommand("", false, null));
		assertFalse(editor.executeCommand("nosuch", false, null));
		assertTrue(editor.queryCommandSupported("Bold"));
		assertFalse(editor.queryCommandSupported("nosuch"));
		// In read-only mode bold changes nothing and reports itself disabled; leaving read-only
		// mode restores both.
		editor.setReadOnly(true);
		editor.bold();
		assertEquals("<p>word</p>", body());
		assertFalse(editor.queryCommandEnabled("bold"));
		editor.setReadOnly(false);
		assertTrue(editor.queryCommandEnabled("bold"));
		editor.bold();
		assertEquals("<p><b>word</b></p>", body());
	}
}
