// Stand-in for the text analyzer's misspelled word.
package com.ibm.rcp.textanalyzer.spellchecker;

public class MisspelledWord {

	private final String word;

	private final String[] suggestions;

	private final int beginIndex;

	public MisspelledWord(String word, String[] suggestions, int beginIndex) {
		this.word = word;
		this.suggestions = suggestions;
		this.beginIndex = beginIndex;
	}

	public String getWord() {
		return word;
	}

	public String[] getSuggestions() {
		return suggestions;
	}

	public int getBeginIndex() {
		return beginIndex;
	}
}
