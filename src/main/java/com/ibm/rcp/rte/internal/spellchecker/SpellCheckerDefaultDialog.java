/*
 * Shows a modal dialog for a misspelt word and forwards the user's choices to a
 * SpellCheckerUIControl. open builds the dialog, starts the checker and then runs its own event
 * loop until the shell is disposed, so it does not return while the dialog is up. The control
 * fills in each word through setWord and setSuggestions. Disposal, whether from Close, from stopUI
 * or from the window's close box, calls control.stop().
 */
package com.ibm.rcp.rte.internal.spellchecker;

import com.ibm.rcp.rte.internal.RTENLS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The modal spell-check dialog: the word not found, its suggestions and the Change to field, with
 * buttons that call the control. Closing it, by stopUI or by the user, calls the control's stop().
 */
public class SpellCheckerDefaultDialog implements SpellCheckerUI {

	private Shell parent;

	private Shell shell;

	private SpellCheckerUIControl control;

	private Text wordText;

	private List suggestionList;

	private Text changeToText;

	public SpellCheckerDefaultDialog(Shell parent) {
		this.parent = parent;
	}

	public void open(SpellCheckerUIControl control) {
		this.control = control;
		// APPLICATION_MODAL blocks input to the application's other windows while the check runs.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(RTENLS.rteSpellChecker_SpellChecker);
		// The grid fills two columns left to right. The empty labels keep the button column
		// aligned, placing Ignore beside the word field and Ignore All beside the Suggestions
		// label.
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText(RTENLS.rteSpellChecker_NotInDictionary);
		new Label(shell, SWT.NONE);
		wordText = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		wordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button ignore = button(RTENLS.rteBgSpellChecker_Ignore);

		new Label(shell, SWT.NONE).setText(RTENLS.rteSpellChecker_Suggestions);
		Button ignoreAll = button(RTENLS.rteBgSpellChecker_IgnoreAll);
		suggestionList = new List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans three rows so that Change, Change All and Close sit beside the list.
		listData.verticalSpan = 3;
		listData.heightHint = 100;
		listData.widthHint = 200;
		suggestionList.setLayoutData(listData);
		Button change = button(RTENLS.rteSpellChecker_Change);
		Button changeAll = button(RTENLS.rteSpellChecker_ChangeAll);
		Button close = button(RTENLS.rteSpellChecker_Close);

		new Label(shell, SWT.NONE).setText(RTENLS.rteSpellChecker_ChangeTo);
		new Label(shell, SWT.NONE);
		changeToText = new Text(shell, SWT.BORDER);
		changeToText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		suggestionList.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// An index of -1 means nothing is selected. Copying the choice into Change to lets
				// the user edit it before changing.
				if (suggestionList.getSelectionIndex() >= 0)
					changeToText.setText(suggestionList.getItem(suggestionList.getSelectionIndex()));
			}
		});
		ignore.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// The buttons pass the word as shown in the field, so the control must have set it
				// through setWord first.
				SpellCheckerDefaultDialog.this.control.ignore(wordText.getText());
			}
		});
		ignoreAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				SpellCheckerDefaultDialog.this.control.ignoreAll(wordText.getText());
			}
		});
		change.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				SpellCheckerDefaultDialog.this.control.changeTo(wordText.getText(), changeToText.getText());
			}
		});
		changeAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				SpellCheckerDefaultDialog.this.control.changeToAll(wordText.getText(), changeToText.getText());
			}
		});
		close.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				stopUI();
			}
		});
		// Close, stopUI and the title bar's close button all end in disposal, so control.stop()
		// runs once for each opened dialog.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				SpellCheckerDefaultDialog.this.control.stop();
			}
		});

		shell.pack();
		shell.open();
		// The checker starts after the widgets exist and the shell is open, so its first setWord
		// and setSuggestions calls find them ready.
		control.startSpellChecker();
		Display display = shell.getDisplay();
		// A nested event loop keeps open() from returning until the dialog is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private Button button(String text) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return button;
	}

	public void setWord(String word) {
		wordText.setText(word);
	}

	public void setSuggestions(String[] suggestions) {
		suggestionList.setItems(suggestions);
		// With suggestions, the first one is selected and proposed. With none, Change to gets the
		// word itself, so Change leaves it as it was unless the user edits it.
		if (suggestions.length > 0) {
			suggestionList.select(0);
			changeToText.setText(suggestions[0]);
		} else {
			changeToText.setText(wordText.getText());
		}
	}

	public void stopUI() {
		shell.dispose();
	}
}
