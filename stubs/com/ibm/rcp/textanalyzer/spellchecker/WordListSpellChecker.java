// Stand-in for the text analyzer's spell checking engine: a word list, Debian's wamerican.
package com.ibm.rcp.textanalyzer.spellchecker;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordListSpellChecker implements SpellChecker {

	private static final Pattern WORD = Pattern.compile("\\p{L}+('\\p{L}+)*");

	private static Set<String> wordList;

	private Set<String> words;

	public boolean setLocale(String locale) throws TextAnalyzerException {
		if (!"en-US".equals(locale) && !"en".equals(locale))
			throw new TextAnalyzerException(4, "No dictionary for " + locale);
		words = loadWords();
		return true;
	}

	private static Set<String> loadWords() throws TextAnalyzerException {
		if (wordList == null) {
			String file = "/usr/share/dict/american-english";
			try {
				wordList = new HashSet<String>(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new TextAnalyzerException(6, "Cannot read " + file);
			}
		}
		return wordList;
	}

	public MisspelledWord[] checkSpelling(String text, int maxSuggestions, boolean flag) {
		List<MisspelledWord> misspelled = new ArrayList<MisspelledWord>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			String word = m.group();
			if (!isListed(word))
				misspelled.add(new MisspelledWord(word, suggest(word, maxSuggestions), m.start()));
		}
		return misspelled.toArray(new MisspelledWord[0]);
	}

	private boolean isListed(String word) {
		return words.contains(word) || words.contains(word.toLowerCase());
	}

	// Listed words one deletion, transposition, substitution or insertion away.
	private String[] suggest(String word, int max) {
		Set<String> edits = new LinkedHashSet<String>();
		for (int i = 0; i <= word.length(); i++) {
			String before = word.substring(0, i);
			String after = word.substring(i);
			if (i < word.length())
				edits.add(before + after.substring(1));
			if (i < word.length() - 1)
				edits.add(before + after.charAt(1) + after.charAt(0) + after.substring(2));
			for (char c = 'a'; c <= 'z'; c++) {
				if (i < word.length())
					edits.add(before + c + after.substring(1));
				edits.add(before + c + after);
			}
		}
		List<String> suggestions = new ArrayList<String>();
		for (String edit : edits) {
			if (suggestions.size() == max)
				break;
			if (!edit.equals(word) && !edit.isEmpty() && isListed(edit))
				suggestions.add(edit);
		}
		return suggestions.toArray(new String[0]);
	}

	public void dispose() {
		words = null;
	}
}
