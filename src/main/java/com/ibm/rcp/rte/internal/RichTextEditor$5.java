package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class RichTextEditor$5 implements SelectionListener {

	final RichTextEditor.SearchReplaceDialog dialog;

	RichTextEditor$5(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
	}

	/**
	 * Replaces the current match when the button is clicked; default selection is ignored.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		dialog.beginReplace();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
	}
}
