package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RichTextEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The tool palette: a CoolBar with one CoolItem for each group bit of the tool bar style, whose
 * items call the editor. Labels and tooltips are plain text from RTENLS.
 */
public class ToolPaletteCommon extends Composite implements ToolPalette {

	private static final String[] FONT_NAMES = { "Arial", "Courier New", "Georgia", "Tahoma", "Times New Roman",
			"Verdana" };

	private static final String[] FONT_SIZES = { "1", "2", "3", "4", "5", "6", "7" };

	// The names formatBlock takes and getTextAttributes reports.
	private static final String[] BLOCK_FORMATS = { "Normal", "Heading 1", "Heading 2", "Heading 3", "Heading 4",
			"Heading 5", "Heading 6", "Address", "Preformatted" };

	private CoolBar coolBar;

	private RichTextEditor editor;

	private Combo fontName;

	private Combo fontSize;

	private Combo blockFormat;

	// The toggle items, by the text attribute that sets them.
	private Map<String, ToolItem> toggles = new HashMap<>();

	// The items and combos that change the document, disabled in read-only mode.
	private ArrayList<ToolItem> editItems = new ArrayList<>();

	private ArrayList<Combo> combos = new ArrayList<>();

	private RTEEventListener updateListener;

	public ToolPaletteCommon(Composite parent, int style, int toolBarStyle) {
		super(parent, style);
		setLayout(new FillLayout());
		coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		addListener(SWT.Resize, event -> wrap());

		if ((toolBarStyle & 0x0001) != 0)
			fontName = addCombo(SWT.DROP_DOWN, FONT_NAMES, RTENLS.rteToolPalette_FontName,
					() -> editor.setFontName(fontName.getText()));
		if ((toolBarStyle & 0x0002) != 0)
			fontSize = addCombo(SWT.DROP_DOWN, FONT_SIZES, RTENLS.rteToolPalette_FontSize,
					() -> editor.setFontSize(fontSize.getText()));
		if ((toolBarStyle & 0x0004) != 0)
			blockFormat = addCombo(SWT.READ_ONLY, BLOCK_FORMATS, RTENLS.rteToolPalette_Paragraph,
					() -> editor.formatBlock(blockFormat.getText()));
		if ((toolBarStyle & 0x0008) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, "bold", RTENLS.rteToolPalette_Bold, RTENLS.rteToolPalette_BoldTip, true, () -> editor.bold());
			addItem(bar, "italic", RTENLS.rteToolPalette_Italic, RTENLS.rteToolPalette_ItalicTip, true,
					() -> editor.italic());
			addItem(bar, "underline", RTENLS.rteToolPalette_Underline, RTENLS.rteToolPalette_UnderlineTip, true,
					() -> editor.underline());
			addItem(bar, "strikethrough", RTENLS.rteToolPalette_Strike, RTENLS.rteToolPalette_StrikeTip, true,
					() -> editor.strikeThrough());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0010) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_TextColor, RTENLS.rteToolPalette_TextColorTip, true,
					() -> chooseColor(true));
			addItem(bar, null, RTENLS.rteToolPalette_Highlight, RTENLS.rteToolPalette_HighlightTip, true,
					() -> chooseColor(false));
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0020) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, "justifyleft", RTENLS.rteToolPalette_AlignLeft, RTENLS.rteToolPalette_AlignLeftTip, true,
					() -> editor.setJustifyStyle(2));
			addItem(bar, "justifycenter", RTENLS.rteToolPalette_Center, RTENLS.rteToolPalette_CenterTip, true,
					() -> editor.setJustifyStyle(0));
			addItem(bar, "justifyright", RTENLS.rteToolPalette_AlignRight, RTENLS.rteToolPalette_AlignRightTip,
					true, () -> editor.setJustifyStyle(3));
			addItem(bar, null, RTENLS.rteToolPalette_Justify, RTENLS.rteToolPalette_JustifyTip, true,
					() -> editor.setJustifyStyle(1));
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0040) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, "insertorderedlist", RTENLS.rteToolPalette_Numbers, RTENLS.rteToolPalette_NumbersTip,
					true, () -> editor.insertOrderedList());
			addItem(bar, "insertunorderedlist", RTENLS.rteToolPalette_Bullets, RTENLS.rteToolPalette_BulletsTip,
					true, () -> editor.insertBulletList());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0080) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Indent, RTENLS.rteToolPalette_IndentTip, true,
					() -> editor.indent());
			addItem(bar, null, RTENLS.rteToolPalette_Outdent, RTENLS.rteToolPalette_OutdentTip, true,
					() -> editor.outdent());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0100) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Cut, RTENLS.rteToolPalette_CutTip, true, () -> editor.cut());
			addItem(bar, null, RTENLS.rteToolPalette_Copy, RTENLS.rteToolPalette_CopyTip, false, () -> editor.copy());
			addItem(bar, null, RTENLS.rteToolPalette_Paste, RTENLS.rteToolPalette_PasteTip, true,
					() -> editor.paste());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0200) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Undo, RTENLS.rteToolPalette_UndoTip, true, () -> editor.undo());
			addItem(bar, null, RTENLS.rteToolPalette_Redo, RTENLS.rteToolPalette_RedoTip, true, () -> editor.redo());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0400) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Table, RTENLS.rteToolPalette_TableTip, true,
					() -> editor.insertTable(null, 2, 2));
			addItem(bar, null, RTENLS.rteToolPalette_Rule, RTENLS.rteToolPalette_RuleTip, true,
					() -> editor.insertHorizontalRule());
			addItem(bar, null, RTENLS.rteToolPalette_Link, RTENLS.rteToolPalette_LinkTip, true,
					() -> editor.createLink());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0800) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Find, RTENLS.rteToolPalette_FindTip, false, () -> editor.find());
			addItem(bar, null, RTENLS.rteToolPalette_Replace, RTENLS.rteToolPalette_ReplaceTip, true,
					() -> editor.replace());
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x1000) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Spelling, RTENLS.rteToolPalette_SpellingTip, true,
					() -> editor.doCheckSpelling());
			addCoolItem(bar);
		}
	}

	private Combo addCombo(int style, String[] items, String toolTip, Runnable action) {
		Combo combo = new Combo(coolBar, style);
		combo.setItems(items);
		combo.setToolTipText(toolTip);
		combo.addListener(SWT.Selection, event -> action.run());
		combos.add(combo);
		addCoolItem(combo);
		return combo;
	}

	/** Adds a push item, or a check item when state names the text attribute that sets it. */
	private void addItem(ToolBar bar, String state, String label, String toolTip, boolean edits, Runnable action) {
		ToolItem item = new ToolItem(bar, state == null ? SWT.PUSH : SWT.CHECK);
		item.setText(label);
		item.setToolTipText(toolTip);
		item.addListener(SWT.Selection, event -> action.run());
		if (state != null)
			toggles.put(state, item);
		if (edits)
			editItems.add(item);
	}

	private void addCoolItem(Control control) {
		CoolItem item = new CoolItem(coolBar, SWT.NONE);
		item.setControl(control);
		Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		item.setPreferredSize(item.computeSize(size.x, size.y));
		item.setSize(item.getPreferredSize());
	}

	/** Wraps the groups into rows as wide as the palette, and lays the editor out again when the rows change. */
	private void wrap() {
		ArrayList<Integer> wraps = new ArrayList<>();
		int x = 0;
		CoolItem[] items = coolBar.getItems();
		for (int i = 0; i < items.length; i++) {
			int width = items[i].getPreferredSize().x;
			if (x > 0 && x + width > getClientArea().width) {
				wraps.add(i);
				x = 0;
			}
			x += width;
		}
		int[] indices = wraps.stream().mapToInt(Integer::intValue).toArray();
		if (!Arrays.equals(indices, coolBar.getWrapIndices())) {
			coolBar.setWrapIndices(indices);
			// after the layout under way, which still has the old height
			getDisplay().asyncExec(() -> {
				if (!isDisposed())
					getParent().layout(true);
			});
		}
	}

	/** Sets the text colour or the highlight to the colour chosen, as "#rrggbb". */
	private void chooseColor(boolean fore) {
		RGB rgb = new ColorDialog(getShell()).open();
		if (rgb == null)
			return;
		String value = String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
		if (fore)
			editor.setForeColor(value);
		else
			editor.setBackColor(value);
	}

	public void setEditAPI(RichTextEditor editor) {
		this.editor = editor;
	}

	public void setReadOnly(boolean readOnly) {
		for (ToolItem item : editItems)
			item.setEnabled(!readOnly);
		for (Combo combo : combos)
			combo.setEnabled(!readOnly);
	}

	/** Registers, once, the listener that sets the toggles and combos from the text attributes at the cursor. */
	public void startUpdateListener() {
		if (updateListener != null)
			return;
		updateListener = event -> {
			HashMap attributes = event.getTextAttributes();
			for (Map.Entry<String, ToolItem> toggle : toggles.entrySet())
				toggle.getValue().setSelection("true".equals(attributes.get(toggle.getKey())));
			if (fontName != null)
				fontName.setText((String) attributes.get("fontname"));
			if (fontSize != null)
				fontSize.setText((String) attributes.get("fontsize"));
			if (blockFormat != null)
				blockFormat.setText((String) attributes.get("formatblock"));
		};
		editor.addCursorInfoChangedListener(updateListener);
	}

	public void setBarBackGround(Color color) {
		coolBar.setBackground(color);
	}

	public boolean getLocked() {
		return coolBar.getLocked();
	}

	public void setLocked(boolean locked) {
		coolBar.setLocked(locked);
	}
}
