package com.ibm.rcp.rte.internal.spellchecker;

/**
 * What the spell-check dialog calls on its controller.
 */
public interface SpellCheckerUIControl {

	/**
	 * Called by the dialog once its widgets are built and shown.
	 */
	void startSpellChecker();

	void ignore(String word);

	void ignoreAll(String word);

	void changeTo(String word, String toWord);

	void changeToAll(String word, String toWord);

	void stop();
}
