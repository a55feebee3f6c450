/*
 * Builds a palette of SWT controls whose selections call a RichTextEditor, and keeps its toggles
 * and combos in step with the cursor. The constructor tests each bit of toolBarStyle from 0x0001
 * to 0x1000 in turn. For every bit that is set, it adds one group to a CoolBar: either a combo or
 * a ToolBar of items. The editor must be given through setEditAPI before any control is used and
 * before startUpdateListener, since both read the editor field. Resizing rewraps the groups into
 * rows, and setReadOnly enables or disables the controls recorded as editing ones.
 */
package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RichTextEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The tool palette: a CoolBar with one CoolItem for each group bit of the tool bar style, whose
 * items call the editor. Each tool item has one text, its label from RTENLS; the combos, which have
 * no label, have their RTENLS text as tooltip.
 */
public class ToolPaletteCommon extends Composite implements ToolPalette {

	/**
	 * Choices of the font name combo. Whatever text the combo holds on selection is passed to
	 * setFontName as it stands.
	 */
	private static final String[] FONT_NAMES = { "Arial", "Courier New", "Georgia", "Tahoma", "Times New Roman",
			"Verdana" };

	/**
	 * Size choices 1 to 7 for the font size combo, passed to setFontSize as strings.
	 */
	private static final String[] FONT_SIZES = { "1", "2", "3", "4", "5", "6", "7" };

	// The names formatBlock takes and getTextAttributes reports.
	private static final String[] BLOCK_FORMATS = { "Normal", "Heading 1", "Heading 2", "Heading 3", "Heading 4",
			"Heading 5", "Heading 6", "Address", "Preformatted" };

	/**
	 * Holds one CoolItem per group; wrap() sets which of them start a new row.
	 */
	private CoolBar coolBar;

	/**
	 * Receives every palette action. It must be set by setEditAPI before any control is used.
	 */
	private RichTextEditor editor;

	/**
	 * Stays null unless bit 0x0001 was set, and the update listener checks this before writing to
	 * it; the same holds for fontSize with 0x0002 and blockFormat with 0x0004.
	 */
	private Combo fontName;

	private Combo fontSize;

	private Combo blockFormat;

	// The toggle items (ToolItem), by the text attribute (String) that sets them.
	private HashMap toggles = new HashMap();

	// The items (ToolItem) and combos (Combo) that change the document, disabled in read-only mode.
	private ArrayList editItems = new ArrayList();

	/**
	 * Every combo created, in creation order; setReadOnly enables or disables all of them.
	 */
	private ArrayList combos = new ArrayList();

	/**
	 * The registered cursor listener. Being non-null also marks that startUpdateListener has
	 * already run, so a second call adds no duplicate.
	 */
	private RTEEventListener updateListener;

	/**
	 * toolBarStyle is a bit mask, and each set bit adds its group in bit order. So 0x1fff gives
	 * all thirteen groups and 0 gives an empty bar.
	 */
	public ToolPaletteCommon(Composite parent, int style, int toolBarStyle) {
		super(parent, style);
		setLayout(new FillLayout());
		// A flat cool bar that fills the composite. INHERIT_DEFAULT lets its children show a
		// background set through setBarBackGround.
		coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// Every resize recomputes which groups start a new row.
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				wrap();
			}
		});

		// The bits are tested in a fixed order, so the groups keep their relative order whichever
		// bits are set; an unset bit simply adds no CoolItem.
		if ((toolBarStyle & 0x0001) != 0) {
			fontName = addCombo(SWT.DROP_DOWN, FONT_NAMES, RTENLS.rteToolPalette_FontName);
			fontName.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.setFontName(fontName.getText());
				}
			});
		}
		if ((toolBarStyle & 0x0002) != 0) {
			fontSize = addCombo(SWT.DROP_DOWN, FONT_SIZES, RTENLS.rteToolPalette_FontSize);
			fontSize.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.setFontSize(fontSize.getText());
				}
			});
		}
		if ((toolBarStyle & 0x0004) != 0) {
			// READ_ONLY, unlike the two font combos, so only the listed block names reach
			// formatBlock.
			blockFormat = addCombo(SWT.READ_ONLY, BLOCK_FORMATS, RTENLS.rteToolPalette_Paragraph);
			blockFormat.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.formatBlock(blockFormat.getText());
				}
			});
		}
		if ((toolBarStyle & 0x0008) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			// The four style items are check items keyed by the text attribute names the update
			// listener reads, so their pressed state follows the cursor.
			addItem(bar, "bold", RTENLS.rteToolPalette_Bold, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.bold();
				}
			});
			addItem(bar, "italic", RTENLS.rteToolPalette_Italic, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.italic();
				}
			});
			addItem(bar, "underline", RTENLS.rteToolPalette_Underline, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.underline();
						}
					});
			addItem(bar, "strikethrough", RTENLS.rteToolPalette_Strike, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.strikeThrough();
						}
					});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0010) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			// Push items with no state key: they open a colour dialog and are not updated from the
			// cursor.
			addItem(bar, null, RTENLS.rteToolPalette_TextColor, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					chooseColor(true);
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Highlight, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					chooseColor(false);
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0020) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			// setJustifyStyle takes 2 for left, 0 for centre, 3 for right and 1 for full
			// justification. Only the first three are check items, since TEXT_ATTRIBUTE_COMMANDS
			// reports no full-justify state.
			addItem(bar, "justifyleft", RTENLS.rteToolPalette_AlignLeft, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.setJustifyStyle(2);
						}
					});
			addItem(bar, "justifycenter", RTENLS.rteToolPalette_Center, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.setJustifyStyle(0);
						}
					});
			addItem(bar, "justifyright", RTENLS.rteToolPalette_AlignRight, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.setJustifyStyle(3);
						}
					});
			addItem(bar, null, RTENLS.rteToolPalette_Justify, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.setJustifyStyle(1);
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0040) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			// Check items keyed by the list commands, so the item for the list type at the cursor
			// shows as pressed.
			addItem(bar, "insertorderedlist", RTENLS.rteToolPalette_Numbers, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.insertOrderedList();
						}
					});
			addItem(bar, "insertunorderedlist", RTENLS.rteToolPalette_Bullets, true).addListener(SWT.Selection,
					new Listener() {
						public void handleEvent(Event e) {
							editor.insertBulletList();
						}
					});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0080) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Indent, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.indent();
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Outdent, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.outdent();
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0100) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Cut, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.cut();
				}
			});
			// Copy is passed false for edits, so it stays enabled in read-only mode; Cut and Paste
			// do not.
			addItem(bar, null, RTENLS.rteToolPalette_Copy, false).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.copy();
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Paste, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.paste();
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0200) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Undo, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.undo();
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Redo, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.redo();
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0400) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Table, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					// A null parent asks the editor to insert the 2 by 2 table at the caret.
					editor.insertTable(null, 2, 2);
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Rule, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.insertHorizontalRule();
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Link, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.createLink();
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x0800) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			// Find is not an editing item, so it stays usable in read-only mode, unlike Replace.
			addItem(bar, null, RTENLS.rteToolPalette_Find, false).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.find();
				}
			});
			addItem(bar, null, RTENLS.rteToolPalette_Replace, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.replace();
				}
			});
			addCoolItem(bar);
		}
		if ((toolBarStyle & 0x1000) != 0) {
			ToolBar bar = new ToolBar(coolBar, SWT.FLAT);
			addItem(bar, null, RTENLS.rteToolPalette_Spelling, true).addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					editor.doCheckSpelling();
				}
			});
			addCoolItem(bar);
		}
	}

	/** Adds a combo in a group of its own; the caller adds its selection listener. */
	private Combo addCombo(int style, String[] items, String toolTip) {
		// Combos are parented to the cool bar itself rather than to a ToolBar, so each one gets a
		// CoolItem of its own.
		Combo combo = new Combo(coolBar, style);
		combo.setItems(items);
		combo.setToolTipText(toolTip);
		// Recorded so that setReadOnly can disable it.
		combos.add(combo);
		addCoolItem(combo);
		return combo;
	}

	/**
	 * Adds a push item, or a check item when state names the text attribute that sets it; the caller
	 * adds its selection listener.
	 */
	private ToolItem addItem(ToolBar bar, String state, String label, boolean edits) {
		// A non-null state makes this a check item and registers it in toggles. A second item with
		// the same state would replace the first in the map.
		ToolItem item = new ToolItem(bar, state == null ? SWT.PUSH : SWT.CHECK);
		item.setText(label);
		if (state != null)
			toggles.put(state, item);
		// Only items added with edits true are disabled by setReadOnly.
		if (edits)
			editItems.add(item);
		return item;
	}

	/**
	 * Appends a CoolItem holding the control, sized from the control's preferred size.
	 */
	private void addCoolItem(Control control) {
		CoolItem item = new CoolItem(coolBar, SWT.NONE);
		item.setControl(control);
		Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// CoolItem.computeSize adds the item's own trim to the control size; wrap() reads the
		// resulting preferred width.
		item.setPreferredSize(item.computeSize(size.x, size.y));
		item.setSize(item.getPreferredSize());
	}

	/** Wraps the groups into rows as wide as the palette, and lays the editor out again when the rows change. */
	private void wrap() {
		// Greedy row filling: preferred widths add up from the left until the next group would
		// pass the client width, and that group then starts a new row. Example: widths 300, 250
		// and 200 in a 600-pixel area give 300, then 550, then 750, which exceeds 600. So index 2
		// starts row two and found holds {2}.
		CoolItem[] items = coolBar.getItems();
		int[] found = new int[items.length];
		int count = 0;
		int x = 0;
		for (int i = 0; i < items.length; i++) {
			int width = items[i].getPreferredSize().x;
			// The x > 0 test keeps a group wider than the palette from wrapping before itself onto
			// an empty row; it simply sits alone.
			if (x > 0 && x + width > getClientArea().width) {
				found[count++] = i;
				x = 0;
			}
			x += width;
		}
		// Wrap indices are set and a relayout queued only when they differ from the current ones.
		// So a resize that changes no rows queues nothing, and any resize caused by the queued
		// layout ends here.
		int[] old = coolBar.getWrapIndices();
		boolean changed = old.length != count;
		for (int i = 0; i < count && !changed; i++)
			changed = old[i] != found[i];
		if (changed) {
			// Trims found to the number of breaks, because setWrapIndices takes every element of
			// the array as an index.
			int[] indices = new int[count];
			System.arraycopy(found, 0, indices, 0, count);
			coolBar.setWrapIndices(indices);
			// after the layout under way, which still has the old height
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The palette may already be disposed when the queued runnable runs. The
					// parent's layout gives the cool bar room for its new row height.
					if (!isDisposed())
						getParent().layout(true);
				}
			});
		}
	}

	/** Sets the text colour or the highlight to the colour chosen, as "#rrggbb". */
	private void chooseColor(boolean fore) {
		// open blocks until the dialog closes and returns null on cancel, in which case nothing is
		// sent.
		RGB rgb = new ColorDialog(getShell()).open();
		if (rgb == null)
			return;
		// Each channel from 0 to 255 becomes two hex digits, padded with a leading zero. For
		// example, red 10, green 200 and blue 0 give 0a, c8 and 00, so the value is #0ac800.
		int[] parts = { rgb.red, rgb.green, rgb.blue };
		String value = "#";
		for (int i = 0; i < parts.length; i++) {
			String hex = Integer.toHexString(parts[i]);
			value += hex.length() < 2 ? "0" + hex : hex;
		}
		if (fore)
			editor.setForeColor(value);
		else
			editor.setBackColor(value);
	}

	public void setEditAPI(RichTextEditor editor) {
		this.editor = editor;
	}

	/**
	 * Sets every recorded control to the opposite of readOnly. Check states, and non-editing items
	 * such as Copy and Find, are left untouched.
	 */
	public void setReadOnly(boolean readOnly) {
		for (int i = 0; i < editItems.size(); i++)
			((ToolItem) editItems.get(i)).setEnabled(!readOnly);
		for (int i = 0; i < combos.size(); i++)
			((Combo) combos.get(i)).setEnabled(!readOnly);
	}

	/** Registers, once, the listener that sets the toggles and combos from the text attributes at the cursor. */
	public void startUpdateListener() {
		// Guards against double registration, which would make each cursor event update the
		// controls twice.
		if (updateListener != null)
			return;
		updateListener = new RTEEventListener() {
			public void handleEvent(RTEEvent event) {
				// Attribute values are read as strings, and toggles compare against "true". So a
				// missing key, or any other value, unchecks the item.
				HashMap attributes = event.getTextAttributes();
				Iterator states = toggles.keySet().iterator();
				while (states.hasNext()) {
					String state = (String) states.next();
					((ToolItem) toggles.get(state)).setSelection("true".equals(attributes.get(state)));
				}
				// Each existing combo needs a non-null value under its key, because Combo.setText
				// does not accept null.
				if (fontName != null)
					fontName.setText((String) attributes.get("fontname"));
				if (fontSize != null)
					fontSize.setText((String) attributes.get("fontsize"));
				if (blockFormat != null)
					blockFormat.setText((String) attributes.get("formatblock"));
			}
		};
		// Needs the editor from setEditAPI. From here on, the listener runs on each cursor info
		// event the editor sends.
		editor.addCursorInfoChangedListener(updateListener);
	}

	/**
	 * The cool bar's children inherit this colour through INHERIT_DEFAULT.
	 */
	public void setBarBackGround(Color color) {
		coolBar.setBackground(color);
	}

	/**
	 * When locked, the user cannot drag the cool items to new positions.
	 */
	public boolean getLocked() {
		return coolBar.getLocked();
	}

	public void setLocked(boolean locked) {
		coolBar.setLocked(locked);
	}
}
