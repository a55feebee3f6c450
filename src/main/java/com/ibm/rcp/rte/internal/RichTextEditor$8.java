package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$8 implements SelectionListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;	

	RichTextEditor$8(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
	}

	/**
	 * Closes the search and replace dialog; default selection is ignored, so only a real click
	 * closes it.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		dialog.close();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}
}
