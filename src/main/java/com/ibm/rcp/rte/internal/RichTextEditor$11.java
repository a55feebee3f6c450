package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$11 implements SelectionListener {
	
	final RichTextEditor.SearchDialog dialog;	

	RichTextEditor$11(RichTextEditor.SearchDialog searchdialog)
	{
		dialog = searchdialog;
	}

	public void widgetSelected(SelectionEvent selectionevent)
	{
	}

	/**
	 * Pressing Enter in the watched control starts a search; a plain selection does nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
		dialog.beginFind();
	}
	
}
