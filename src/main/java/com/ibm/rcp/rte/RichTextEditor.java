package com.ibm.rcp.rte;

import org.w3c.dom.html.HTMLElement;

/**
 * The rich text editor as its tool palette and a host program use it; the SWT control
 * com.ibm.rcp.rte.internal.RichTextEditor implements it.
 */
public interface RichTextEditor {

	void setSourceContent(String content);

	void addCursorInfoChangedListener(RTEEventListener listener);

	void setFontName(String value);

	void setFontSize(String value);

	void formatBlock(String value);

	void bold();

	void italic();

	void underline();

	void strikeThrough();

	void setForeColor(String value);

	void setBackColor(String value);

	/**
	 * The palette passes 2 for left, 0 for centre, 3 for right and 1 for justify.
	 */
	void setJustifyStyle(int style);

	void insertOrderedList();

	void insertBulletList();

	void indent();

	void outdent();

	void cut();

	void copy();

	void paste();

	void undo();

	void redo();

	/**
	 * A null parent inserts at the caret; the palette always inserts 2 rows by 2 columns.
	 */
	void insertTable(HTMLElement parent, int rows, int cols);

	void insertHorizontalRule();

	void createLink();

	void find();

	void replace();

	void doCheckSpelling();
}
