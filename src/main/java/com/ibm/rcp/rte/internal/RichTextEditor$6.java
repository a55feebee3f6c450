package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$6 implements SelectionListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;	

	RichTextEditor$6(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
	}

	/**
	 * Replaces every match when the button is clicked; default selection is ignored.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		dialog.replaceAll();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}
}
