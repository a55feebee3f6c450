package com.ibm.rcp.rte.internal.spellchecker;

import org.eclipse.swt.widgets.Shell;

public class SpellCheckerDefaultDialog implements SpellCheckerUI {

	public SpellCheckerDefaultDialog(Shell parent) {
	}

	public void open(SpellCheckerUIControl control) {
	}

	public void setWord(String word) {
	}

	public void setSuggestions(String[] suggestions) {
	}

	public void stopUI() {
	}
}
