package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$13 implements SelectionListener {
	
	final RichTextEditor.SearchDialog dialog;	

	RichTextEditor$13(RichTextEditor.SearchDialog searchdialog) 
	{
		dialog = searchdialog;
	}

	/**
	 * Clicking the button starts a search in the direction set by the direction combo.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		dialog.beginFind();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}
	
}
