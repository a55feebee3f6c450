package com.ibm.rcp.rte.internal.spellchecker;

/**
 * The spell-check dialog as its controller drives it.
 */
public interface SpellCheckerUI {

	void open(SpellCheckerUIControl control);

	void setWord(String word);

	void setSuggestions(String[] suggestions);

	/**
	 * Closes the dialog; the default dialog then calls the control's stop().
	 */
	void stopUI();
}
