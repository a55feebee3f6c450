package com.ibm.rcp.rte.internal;

import org.eclipse.swt.widgets.Composite;

/**
 * The palette of the extended SWT bundle; that bundle is not here, so it is the common palette.
 */
public class ToolPaletteEX extends ToolPaletteCommon {

	public ToolPaletteEX(Composite parent, int style, int toolBarStyle) {
		// Adds nothing; every group and item comes from ToolPaletteCommon.
		super(parent, style, toolBarStyle);
	}
}
