package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;

final class RichTextEditor$12 implements SelectionListener {
	
	final RichTextEditor.SearchDialog dialog;	

	private final Combo cbDirection; 

	RichTextEditor$12(RichTextEditor.SearchDialog searchdialog, Combo combo)
	{
		dialog = searchdialog;
		cbDirection = combo; 
	}

	/**
	 * Index 0 is forward, 1 backwards, 2 wrap; wrap always searches forward. Any other index
	 * leaves both flags as they were.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		if(cbDirection.getSelectionIndex() == 0)
		{
			dialog.isBackwards = false;
			dialog.isWrap = false;
		} else
		if(cbDirection.getSelectionIndex() == 1)
		{
			dialog.isBackwards = true;
			dialog.isWrap = false;
		} else
		if(cbDirection.getSelectionIndex() == 2)
		{
			dialog.isWrap = true;
			dialog.isBackwards = false;
		}
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}
	
}
