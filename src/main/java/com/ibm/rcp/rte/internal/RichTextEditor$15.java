package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Shell;

final class RichTextEditor$15 implements SelectionListener {
	
	final RichTextEditor.SearchDialog dialog;	

	private final Shell msgShell;

	RichTextEditor$15(RichTextEditor.SearchDialog searchdialog, Shell shell)
	{
		dialog = searchdialog;
		msgShell = shell;
	}

	/**
	 * Disposes the message shell and collapses the editor selection to its end, so the next search
	 * starts after the last match.
	 */
	public void widgetSelected(SelectionEvent selectionevent)
	{
		msgShell.dispose();
		dialog.editor.htmlWin.getSelection().collapseToEnd();
	}

	public void widgetDefaultSelected(SelectionEvent selectionevent)
	{
		msgShell.dispose();
		dialog.editor.htmlWin.getSelection().collapseToEnd();
	}
}
