/*
 * Holds the editor's translated strings as public static fields that NLS fills once, when the
 * class is first initialised. Each field name is a key in the properties bundle named by
 * BUNDLE_NAME. The tool palette and the spell-check dialog read the fields directly, for example
 * RTENLS.rteToolPalette_Bold. Because the loading happens in the static block, any read of a field
 * triggers it first, so no caller needs to set anything up.
 */
package com.ibm.rcp.rte.internal;

import org.eclipse.osgi.util.NLS;

/**
 * The editor's messages, read from messages.properties beside this class.
 */
public class RTENLS extends NLS {

	/**
	 * Base name of the properties bundle, with dots as package separators. NLS resolves it against
	 * the current locale and falls back to the plain messages.properties.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rcp.rte.internal.messages"; //$NON-NLS-1$

	/**
	 * Error texts. Each field name must match its bundle key exactly, because NLS assigns values
	 * by field name. A field with no matching key gets a missing-message text instead of staying
	 * null.
	 */
	public static String Err_Msg01;
	public static String Err_Msg03;
	public static String Err_Msg05;
	public static String Err_Msg06;
	public static String Err_Msg09;
	public static String Err_Msg10;
	public static String Err_Msg11;
	public static String Err_Msg12;
	public static String Err_Msg17;
	public static String Err_Msg18;
	public static String Err_Msg20;
	public static String Err_Msg21;
	public static String Err_Msg22;
	public static String Err_Msg23;
	public static String Err_Msg24;
	public static String Err_Msg25;
	public static String Err_Msg26;
	public static String Err_Msg27;
	public static String Err_Msg28;
	public static String Err_Msg29;
	public static String Err_Msg30;
	public static String Err_Msg31;
	public static String Err_Msg32;
	public static String Err_Msg33;
	public static String Err_Msg35;
	public static String Err_Msg36;
	public static String Err_Msg37;
	public static String Err_Msg38;
	public static String Err_Msg39;
	public static String Err_Msg41;
	/**
	 * Spell-checker texts. The dialog uses Ignore and IgnoreAll as the labels of its two ignore
	 * buttons.
	 */
	public static String rteBgSpellChecker_AutoCorrect;
	public static String rteBgSpellChecker_Ignore;
	public static String rteBgSpellChecker_IgnoreAll;
	public static String rteBgSpellChecker_NoSuggestions;
	/**
	 * Texts whose keys start with rteFindReplace_, used for finding and replacing.
	 */
	public static String rteFindReplace_AlertTitle;
	public static String rteFindReplace_Cancel;
	public static String rteFindReplace_Directions;
	public static String rteFindReplace_Find;
	public static String rteFindReplace_FindDialog;
	public static String rteFindReplace_FindNext;
	public static String rteFindReplace_FindReplaceDialog;
	public static String rteFindReplace_Matchcase;
	public static String rteFindReplace_Matchentireword;
	public static String rteFindReplace_OK;
	public static String rteFindReplace_Replace;
	public static String rteFindReplace_ReplaceAll;
	public static String rteFindReplace_ReplaceAllFinished;
	public static String rteFindReplace_ReplaceForValue;
	public static String rteFindReplace_SearchAll;
	public static String rteFindReplace_SearchDown;
	public static String rteFindReplace_SearchForValue;
	public static String rteFindReplace_SearchUp;
	public static String rteFindReplace_StrNotFound;
	public static String rteFindReplace_StrToReplace;
	public static String rteFindReplace_StrToSearch;
	/**
	 * The default spell-check dialog takes its title from SpellChecker. Its three labels are
	 * NotInDictionary, Suggestions and ChangeTo, and its Change, Change all and Close buttons use
	 * the entries of the same names.
	 */
	public static String rteSpellChecker_Message1;
	public static String rteSpellChecker_Message2;
	public static String rteSpellChecker_NoEngine;
	public static String rteSpellChecker_NoNLDirection;
	public static String rteSpellChecker_SpellChecker;
	public static String rteSpellChecker_NotInDictionary;
	public static String rteSpellChecker_Suggestions;
	public static String rteSpellChecker_ChangeTo;
	public static String rteSpellChecker_Change;
	public static String rteSpellChecker_ChangeAll;
	public static String rteSpellChecker_Close;
	/**
	 * ToolPaletteCommon uses the first three entries as combo tooltips and the rest as tool item
	 * labels, added in this same order.
	 */
	public static String rteToolPalette_FontName;
	public static String rteToolPalette_FontSize;
	public static String rteToolPalette_Paragraph;
	public static String rteToolPalette_Bold;
	public static String rteToolPalette_Italic;
	public static String rteToolPalette_Underline;
	public static String rteToolPalette_Strike;
	public static String rteToolPalette_TextColor;
	public static String rteToolPalette_Highlight;
	public static String rteToolPalette_AlignLeft;
	public static String rteToolPalette_Center;
	public static String rteToolPalette_AlignRight;
	public static String rteToolPalette_Justify;
	public static String rteToolPalette_Numbers;
	public static String rteToolPalette_Bullets;
	public static String rteToolPalette_Indent;
	public static String rteToolPalette_Outdent;
	public static String rteToolPalette_Cut;
	public static String rteToolPalette_Copy;
	public static String rteToolPalette_Paste;
	public static String rteToolPalette_Undo;
	public static String rteToolPalette_Redo;
	public static String rteToolPalette_Table;
	public static String rteToolPalette_Rule;
	public static String rteToolPalette_Link;
	public static String rteToolPalette_Find;
	public static String rteToolPalette_Replace;
	public static String rteToolPalette_Spelling;

	static {
		// Runs once, when the class is initialised, so every field has its text before any code
		// reads it. It loads the bundle for the current NLS locale and copies each key into the
		// field of the same name.
		NLS.initializeMessages(BUNDLE_NAME, RTENLS.class);
	}
}
