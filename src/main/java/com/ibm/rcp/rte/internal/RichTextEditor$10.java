package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class RichTextEditor$10 implements ModifyListener {
	
	final RichTextEditor.SearchDialog dialog;	

	RichTextEditor$10(RichTextEditor.SearchDialog searchdialog) 
	{
		dialog = searchdialog;
	}

	/**
	 * Find stays disabled while the search field is empty, so a search never runs without a term.
	 */
	public void modifyText(ModifyEvent modifyevent)
	{
		if(dialog.textFind.getText().equals("")) //$NON-NLS-1$
			dialog.btFind.setEnabled(false);
		else
			dialog.btFind.setEnabled(true);
	}	
}
