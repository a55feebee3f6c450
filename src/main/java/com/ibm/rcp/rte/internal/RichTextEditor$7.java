package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$7 implements SelectionListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;	
	
	RichTextEditor$7(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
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
