package com.ibm.rcp.rte;

import java.util.HashMap;

/**
 * An event of the rich text editor. The type tells what happened (3 drag start, 4 drag over, 5 drop,
 * 6 cut, 7 paste, 8 load completed, 9 cursor info changed); a listener may clear doIt to cancel.
 */
public class RTEEvent {

	/**
	 * The commands whose state or value getTextAttributes reports, in the order of the editor's
	 * textCommandsType: three value commands, four state commands, two value commands, seven state
	 * commands. "ltr" and "rtl" stay these literals, since the editor compares them by reference.
	 */
	public static final String[] TEXT_ATTRIBUTE_COMMANDS = { "fontname", "fontsize", "formatblock", "bold",
			"italic", "underline", "strikethrough", "forecolor", "backcolor", "justifyleft", "justifycenter",
			"justifyright", "insertorderedlist", "insertunorderedlist", "ltr", "rtl" };

	/**
	 * Starts true, so the action goes ahead unless a listener clears it.
	 */
	public boolean doIt = true;

	private int type;

	/**
	 * Keyed by TEXT_ATTRIBUTE_COMMANDS names; the palette reads toggle states as the string "true"
	 * and the combo values as strings.
	 */
	private HashMap textAttributes;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public HashMap getTextAttributes() {
		return textAttributes;
	}

	public void setTextAttributes(HashMap textAttributes) {
		this.textAttributes = textAttributes;
	}
}
