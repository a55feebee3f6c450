package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$14 implements SelectionListener {
	
	final RichTextEditor.SearchDialog dialog;	

	RichTextEditor$14(RichTextEditor.SearchDialog searchdialog)
	{
		dialog = searchdialog;
	}

	/**
	 * Closes the search dialog; default selection is ignored, so only a real click closes it.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		dialog.close();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}	
}
