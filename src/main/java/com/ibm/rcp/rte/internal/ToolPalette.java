package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.RichTextEditor;

import org.eclipse.swt.graphics.Color;

/**
 * The editor's tool palette; its implementations are Composites.
 */
public interface ToolPalette {

	/**
	 * Must come before startUpdateListener or any item selection, since both call the editor.
	 */
	void setEditAPI(RichTextEditor editor);

	void setReadOnly(boolean readOnly);

	void startUpdateListener();

	void setBarBackGround(Color color);

	boolean getLocked();

	void setLocked(boolean locked);
}
