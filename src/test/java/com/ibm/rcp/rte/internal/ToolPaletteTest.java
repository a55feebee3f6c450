/*
 * Checks the editor's tool palette against the live document: which groups a style builds, that
 * items and combos change the body, that toggle and paragraph states follow the caret, and that
 * read-only mode and the background colour setter take effect. The palette is the editor's first
 * child, and its CoolBar is the palette's first child. control finds a group's control by its
 * tooltip and item finds a tool item by its text, and both fail the test when nothing matches.
 * Actions are raised with notifyListeners, so no real click is involved.
 */
package com.ibm.rcp.rte.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/** The tool palette: its groups, its items calling the editor, its states, read-only and colour. */
public class ToolPaletteTest extends EditorTestBase {

	@Override
	protected int toolBarStyle() {
		// 0x1fff sets the 13 low bits, and everyBitAddsItsGroup expects 13 groups, one for each
		// bit.
		return 0x1fff;
	}

	private static CoolBar coolBar(RichTextEditor rte) {
		return (CoolBar) ((ToolPaletteCommon) rte.getChildren()[0]).getChildren()[0];
	}

	private Control control(String toolTip) {
		for (CoolItem group : coolBar(editor).getItems())
			if (toolTip.equals(group.getControl().getToolTipText()))
				return group.getControl();
		throw new AssertionError("no control " + toolTip);
	}

	private ToolItem item(String text) {
		for (CoolItem group : coolBar(editor).getItems())
			if (group.getControl() instanceof ToolBar)
				for (ToolItem item : ((ToolBar) group.getControl()).getItems())
					if (text.equals(item.getText()))
						return item;
		throw new AssertionError("no item " + text);
	}

	/** Moves the caret into text and releases the mouse there, as a click does. */
	private void click(String text) {
		select(text);
		editor.htmlWin.getSelection().collapseToEnd();
		// A bubbling mouseup on the body, raised after the caret is collapsed to the end of the
		// text; togglesAndParagraphFollowTheCaret shows the palette refreshing its states on it.
		Event event = editor.htmlDoc.createEvent("MouseEvents");
		event.initEvent("mouseup", true, true);
		((EventTarget) editor.htmlDoc.getBody()).dispatchEvent(event);
	}

	@Test
	public void everyBitAddsItsGroup() {
		assertEquals(13, coolBar(editor).getItemCount());
		// Style 0x0040, a single bit, builds one group holding Numbers and then Bullets.
		RichTextEditor lists = new RichTextEditor(shell, 0, 0x0040, 0);
		assertEquals(1, coolBar(lists).getItemCount());
		ToolBar bar = (ToolBar) coolBar(lists).getItem(0).getControl();
		assertEquals(RTENLS.rteToolPalette_Numbers, bar.getItem(0).getText());
		assertEquals(RTENLS.rteToolPalette_Bullets, bar.getItem(1).getText());
	}

	@Test
	public void boldItemBoldsTheSelection() {
		editor.setSourceContent("<p>one two</p>");
		select("two");
		item(RTENLS.rteToolPalette_Bold).notifyListeners(SWT.Selection, null);
		assertEquals("<p>one <b>two</b></p>", body().toLowerCase());
		// The Bold toggle is now on, because the selection is bold.
		assertTrue(item(RTENLS.rteToolPalette_Bold).getSelection());
	}

	@Test
	public void combosAndAlignItemsPassTheirValues() {
		editor.setSourceContent("<p>one two</p>");
		select("two");
		Combo size = (Combo) control(RTENLS.rteToolPalette_FontSize);
		// Font size index 4 gives size 5, paragraph index 1 gives h1, and Justify sets align on
		// that same block, as the expected HTML shows.
		size.select(4);
		size.notifyListeners(SWT.Selection, null);
		Combo paragraph = (Combo) control(RTENLS.rteToolPalette_Paragraph);
		paragraph.select(1);
		paragraph.notifyListeners(SWT.Selection, null);
		item(RTENLS.rteToolPalette_Justify).notifyListeners(SWT.Selection, null);
		assertEquals("<h1 align=\"justify\">one <font size=\"5\">two</font></h1>", body().toLowerCase());
	}

	@Test
	public void togglesAndParagraphFollowTheCaret() {
		editor.setSourceContent("<p>plain <b>strong</b></p><h2>title</h2>");
		pump(200);
		ToolItem bold = item(RTENLS.rteToolPalette_Bold);
		Combo paragraph = (Combo) control(RTENLS.rteToolPalette_Paragraph);
		click("plain");
		assertFalse(bold.getSelection());
		assertEquals("Normal", paragraph.getText());
		click("strong");
		assertTrue(bold.getSelection());
		click("title");
		assertFalse(bold.getSelection());
		assertEquals("Heading 2", paragraph.getText());
		// Clicking changes no markup.
		assertEquals("<p>plain <b>strong</b></p><h2>title</h2>", body().toLowerCase());
	}

	@Test
	public void readOnlyDisablesTheEditingItemsOnly() {
		editor.setReadOnly(true);
		// Read-only disables Bold, Paste and the font name combo but leaves Copy and Find enabled,
		// since they do not edit.
		assertFalse(item(RTENLS.rteToolPalette_Bold).getEnabled());
		assertFalse(item(RTENLS.rteToolPalette_Paste).getEnabled());
		assertFalse(control(RTENLS.rteToolPalette_FontName).getEnabled());
		assertTrue(item(RTENLS.rteToolPalette_Copy).getEnabled());
		assertTrue(item(RTENLS.rteToolPalette_Find).getEnabled());
		editor.setReadOnly(false);
		assertTrue(item(RTENLS.rteToolPalette_Bold).getEnabled());
		assertTrue(control(RTENLS.rteToolPalette_FontName).getEnabled());
	}

	@Test
	public void toolBarBackColorTakesSevenCharactersOnly() {
		editor.setToolBarBackColor("#ff0000");
		assertEquals(new RGB(255, 0, 0), coolBar(editor).getBackground().getRGB());
		// A six-character and an eight-character value are both ignored, so the red set by the
		// seven-character value stays.
		editor.setToolBarBackColor("#00ff0");
		editor.setToolBarBackColor("#00ff000");
		assertEquals(new RGB(255, 0, 0), coolBar(editor).getBackground().getRGB());
	}
}
