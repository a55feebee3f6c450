/*
 * Runs an interactive spell check over a RichTextEditor's text. start() sends the whole text to
 * the engine once, flags later repeats of the same misspelled word so they are skipped, and opens
 * the dialog. The dialog then drives the check through the SpellCheckerUIControl methods. currWord
 * indexes the current entry of misSpellArray, and isFirstSearch is passed to the editor so that
 * each new word gets a fresh first search. The engine is created lazily by initSpellChecker and
 * released by stop() or when a check finds nothing.
 */
package com.ibm.rcp.rte.internal.spellchecker;

import com.ibm.rcp.rte.internal.RTENLS;
import com.ibm.rcp.rte.internal.RichTextEditor;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.text.Collator;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class RTESpellChecker implements SpellCheckerUIControl {

	private String sLocaleCode;

  private SpellCheckerUI spellCheckerDlg;


  private Shell shell;

	//The Text Analyzer's SpellChecker object.
	private SpellChecker spellChecker = null;

	private RichTextEditor doc;
//	Current Spelling word, starting with 0
	private int currWord = 0;

	private String strMisSpelledWord;
 // An array of misspelled words
	private MisspelledWord[] misSpellArray;
	/**
	 * Parallel to misSpellArray: a true entry is a repeat of an earlier word, and nextWord skips
	 * it.
	 */
	private boolean[] misSpellIgnoreList;

	/**
	 * Set back to true whenever a new word becomes current, and cleared after that word's first
	 * selection.
	 */
	private boolean isFirstSearch = true;

	public RTESpellChecker(Shell shell, String locale, RichTextEditor doc) {
		this.shell = shell;
		this.doc = doc;
		this.sLocaleCode = locale;

	}

	public boolean initSpellChecker() {
		spellChecker = TextAnalyzerFactory.getSpellCheckerInstance();
		try {
			// The editor locale uses an underscore and the engine expects a hyphen, so "en_US"
			// becomes "en-US".
			sLocaleCode = sLocaleCode.replace('_', '-');
			// An engine without a locale is dropped; the next start() sets one up again
			if (!spellChecker.setLocale(sLocaleCode))
				spellChecker = null;
			return spellChecker != null;
		} catch (MissingResourceException e) {
			spellChecker = null;
			return false;
		} catch (TextAnalyzerException exp) {
			spellChecker = null;
			// 6: the spell checking engine could not be loaded
			if (exp.errorCode == 6) {
				MessageDialog.openInformation(shell, RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_NoEngine);
			}
			return false;
		}
	}

	public void invokeSpellChecker() {

    try {

      // A UI set through setSpellCheckerUI is reused, and the default dialog is built only when
      // none was set.
      spellCheckerDlg = getSpellCheckerUI();
      if (spellCheckerDlg == null) {
        spellCheckerDlg = new SpellCheckerDefaultDialog(shell);
      }
 
      start();

    } catch (Exception ex) {
      Logger logger = Logger.getLogger(RTESpellChecker.class.getPackage().toString()); 
      if (logger != null && logger.isLoggable(Level.SEVERE)) { 
        logger.logp(Level.SEVERE, RTESpellChecker.class.toString(), "invokeSpellChecker", ex.toString(), ex); //$NON-NLS-1$
      }
    }
  }
	
	public void setDictionaryLocaleCode(String sLocaleCode) {
		this.sLocaleCode = sLocaleCode;
		// The result is ignored here; on failure spellChecker stays null and start() tries again.
		initSpellChecker();
	}

	public String getDictionaryLocaleCode() {
		return sLocaleCode;
	}
	
	public SpellCheckerUI getSpellCheckerUI() {
		return spellCheckerDlg;
	}

	public void setSpellCheckerUI(SpellCheckerUI dlg) {
		spellCheckerDlg = dlg;
	}

  public Shell getShell() {
    return this.shell;
  }
	
	private void start() {
		isFirstSearch = true;
		currWord = 0;
		// The text is read before the engine check, so the whole document is checked in one call.
		String strTextToCheck = doc.getAllTextString();
		if (spellChecker == null) {
			if (!initSpellChecker()) {
				return;
			}
		}
		misSpellArray = spellChecker.checkSpelling(strTextToCheck, RichTextEditor.MAX_SUGGESTION_NUM, false);
		//This marks duplicate misspelled words in the document as ignored,
		//keeping only the first occurrence of each word.
		if(misSpellArray!=null){
		  misSpellIgnoreList=new boolean[misSpellArray.length];
		  // Each entry is compared with every later one, and each later match is flagged. For
		  // example, words [teh, wrold, teh] give the flags [false, false, true].
		  Collator localCollator=Collator.getInstance();
		  for(int i=0;i<misSpellArray.length;i++){
		    misSpellIgnoreList[i]=false;
		  }
	    for(int i=0;i<misSpellArray.length;i++){
	      MisspelledWord misSpelledWord1 = misSpellArray[i];
	      for(int j=i+1;j<misSpellArray.length;j++){
	        MisspelledWord misSpelledWord2 = misSpellArray[j];
	        if(localCollator.compare(misSpelledWord1.getWord(),misSpelledWord2.getWord())==0){
	          misSpellIgnoreList[j]=true;
	        }
	      }
	    }
		}
		// When there are no misspellings, the engine is released and a message is shown instead of
		// the dialog.
		if (misSpellArray == null || misSpellArray.length == 0) {
			spellChecker.dispose();
			spellChecker = null;
			MessageDialog.openInformation(shell, RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_Message1);
			return;
		}
		spellCheckerDlg.open(this);
			
	}

	private void setUpUI() {
		// Entry 0 is never flagged, so startSpellChecker always begins on a real word.
		MisspelledWord mWord = misSpellArray[currWord];

		strMisSpelledWord = mWord.getWord();
		spellCheckerDlg.setWord(strMisSpelledWord);
	
		selectMisSpellWord(strMisSpelledWord);

		String [] suggestions = mWord.getSuggestions();
		spellCheckerDlg.setSuggestions(suggestions);
			
	}

	private boolean nextWord() {
		boolean hasNextWord = true;
		// Scans forward past flagged entries. With flags [f, f, t] and currWord 1, i moves from 2
		// to 3, which equals the length, so the check ends and false is returned.
		int i = currWord + 1;
		if (i < misSpellArray.length) {
			while(i!=misSpellArray.length){
				if(!misSpellIgnoreList[i]){
					break;
				}
				i++;
			}
			currWord = i;
			isFirstSearch = true;
		}
		if (i >= misSpellArray.length) { // we're done with the last word
			MessageDialog.openInformation(shell, RTENLS.rteSpellChecker_SpellChecker, RTENLS.rteSpellChecker_Message2);
			spellCheckerDlg.stopUI();
			hasNextWord = false;
		} 
		return hasNextWord;
	}

	private boolean selectMisSpellWord(String misSpelledWord) {
		// Only the first search for a word passes true; later searches for the same word pass
		// false.
		boolean result = doc.makeSelection(misSpelledWord, isFirstSearch);
		if(isFirstSearch)
			isFirstSearch = false;
		return result;
	}
	
	// SpellCheckerUIControl implementation
	public void startSpellChecker() {
		setUpUI();
	}

	public void ignore(String word) {
		// Stays on the same word while another occurrence can be selected, and moves on only when
		// none is left.
		if (!selectMisSpellWord(strMisSpelledWord)) {//Move to the next word
			if (nextWord()) {
				setUpUI();
			}
		}
	}

	public void ignoreAll(String word) {
		// Goes straight to the next distinct word, because its repeats were already flagged in
		// start().
		if (nextWord()) {
			setUpUI();
		}
	}

	public void changeTo(String word, String toWord) {
		// Replaces the current selection, then looks for the next occurrence of the same
		// misspelling.
		doc.replace(toWord);
		if (!selectMisSpellWord(strMisSpelledWord)) {//Move to the next word
			if (nextWord()) {
				setUpUI();
			}
		}
	}

	public void changeToAll(String word, String toWord) {
		doc.replace(toWord);
		// Replaces every remaining occurrence until makeSelection finds no more.
		while (selectMisSpellWord(strMisSpelledWord)) {
			doc.replace(toWord);
		}
		if (nextWord()) {
			setUpUI();
		}
	}
	

	public void stop() {
		// The next start() builds a new engine through initSpellChecker.
		spellChecker.dispose();
		spellChecker = null;
	}
}
