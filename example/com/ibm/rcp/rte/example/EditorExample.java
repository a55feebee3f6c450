package com.ibm.rcp.rte.example;

import com.ibm.rcp.rte.RichTextEditor;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A host program: a window holding the editor with every palette group and a sample document.
 */
public class EditorExample {

	public static void main(String[] args) {
		// Platform.getNL() reads osgi.nl outside an OSGi framework; the editor's constructor needs it.
		if (System.getProperty("osgi.nl") == null)
			System.setProperty("osgi.nl", "en_US");
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Rich Text Editor");
		shell.setLayout(new FillLayout());
		shell.setSize(900, 600);
		shell.open();
		// 0x1fff sets all thirteen palette group bits, 0x0001 through 0x1000, so every group of
		// the palette is shown.
		RichTextEditor editor = new com.ibm.rcp.rte.internal.RichTextEditor(shell, 0, 0x1fff, 0);
		editor.setSourceContent("<p>This is the <b>rich text editor</b>. Select some text and use the palette above."
				+ "</p><p>A word that is misspeled, and a <a href=\"https://www.eclipse.org\">link</a>.</p>"
				+ "<table border=\"1\" width=\"100%\"><tbody><tr><td width=\"50%\">one</td><td width=\"50%\">two</td>"
				+ "</tr></tbody></table>");
		// The shell was opened before the editor was added, so it is laid out again to give the
		// new control its size.
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
