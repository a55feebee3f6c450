// Stand-in for the text analyzer's factory.
package com.ibm.rcp.textanalyzer;

import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rcp.textanalyzer.spellchecker.WordListSpellChecker;

public class TextAnalyzerFactory {

	public static SpellChecker getSpellCheckerInstance() {
		return new WordListSpellChecker();
	}
}
