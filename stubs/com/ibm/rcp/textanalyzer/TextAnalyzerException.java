// Stand-in for the text analyzer's exception: errorCode 4 no dictionary for the locale, 6 no engine.
package com.ibm.rcp.textanalyzer;

public class TextAnalyzerException extends Exception {

	private static final long serialVersionUID = 1L;

	public int errorCode;

	public TextAnalyzerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
