package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

/**
 * Keeps the replace buttons in step with the editor selection each time the watched control gains
 * focus.
 */
final class RichTextEditor$1 implements FocusListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;

	RichTextEditor$1(RichTextEditor.SearchReplaceDialog searchreplacedialog)
	{
		dialog = searchreplacedialog;
	}

	public void focusGained(FocusEvent focusevent)
	{
		// Replacing is only possible while something is selected
		if(dialog.editor.htmlDoc.getSelection() != null && dialog.editor.htmlDoc.getSelection().length() >= 1)
		{
			dialog.btReplace.setEnabled(true);
			dialog.btReplaceAll.setEnabled(true);
		} else
		{
			dialog.btReplace.setEnabled(false);
			dialog.btReplaceAll.setEnabled(false);
		}
	}

	/**
	 * Nothing to do on focus loss; the button state is refreshed on the next gain.
	 */
	public void focusLost(FocusEvent focusevent)
	{
	}
}
