package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$3 implements SelectionListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;	

	RichTextEditor$3(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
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
