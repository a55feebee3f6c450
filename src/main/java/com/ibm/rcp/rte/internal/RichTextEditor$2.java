package com.ibm.rcp.rte.internal;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class RichTextEditor$2 implements ModifyListener {
	
	final RichTextEditor.SearchReplaceDialog dialog;	

	RichTextEditor$2(RichTextEditor.SearchReplaceDialog searchreplacedialog){
		dialog = searchreplacedialog;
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
