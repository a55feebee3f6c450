// Stand-in for the text analyzer's spell checker.
package com.ibm.rcp.textanalyzer.spellchecker;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;

public interface SpellChecker {

	boolean setLocale(String locale) throws TextAnalyzerException;

	MisspelledWord[] checkSpelling(String text, int maxSuggestions, boolean flag);

	void dispose();
}
