// Stand-in for the text analyzer's factory.
package com.ibm.rcp.textanalyzer;

import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

public class TextAnalyzerFactory {

	public static SpellChecker getSpellCheckerInstance() {
		return null;
	}
}
