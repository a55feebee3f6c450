package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.RichTextEditor;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class ToolPaletteCommon extends Composite implements ToolPalette {

	public ToolPaletteCommon(Composite parent, int style, int toolBarStyle) {
		super(parent, style);
	}

	public void setEditAPI(RichTextEditor editor) {
	}

	public void setReadOnly(boolean readOnly) {
	}

	public void startUpdateListener() {
	}

	public void setBarBackGround(Color color) {
	}

	public boolean getLocked() {
		return false;
	}

	public void setLocked(boolean locked) {
	}
}
