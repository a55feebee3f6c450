/*
 * Gives each test a fresh editor in its own 800 by 600 shell on one shared display, along with
 * helpers that run the event loop, read the body's markup and select text. The display is created
 * once per class, and each shell is opened before its test and disposed after it.
 */
package com.ibm.rcp.rte.internal;

import org.eclipse.swt.browser.mozilla.dom.html.JHTMLElement;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/** Opens an editor in a shell, as a host program does, for each test. */
public abstract class EditorTestBase {

	protected static Display display;

	protected Shell shell;

	protected RichTextEditor editor;

	@BeforeClass
	public static void startDisplay() {
		// The osgi.nl property is set before the display is created, so it is in place for
		// everything started afterwards.
		System.setProperty("osgi.nl", "en_US");
		display = Display.getDefault();
	}

	@Before
	public void openEditor() {
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(800, 600);
		shell.open();
		// Subclasses change the toolbar style by overriding toolBarStyle; the other style
		// arguments stay 0.
		editor = new RichTextEditor(shell, 0, toolBarStyle(), 0);
		shell.layout();
	}

	@After
	public void closeEditor() {
		shell.dispose();
		// Pumping after dispose lets pending disposal events run before the next test opens its
		// shell.
		pump(20);
	}

	protected int toolBarStyle() {
		return 0;
	}

	/** Runs the event loop for about ms milliseconds. */
	protected void pump(int ms) {
		long end = System.currentTimeMillis() + ms;
		// The loop yields whenever no event is waiting, so it ends only when the time is up, not
		// when the queue empties.
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.yield();
		}
	}

	protected String body() {
		return ((JHTMLElement) editor.htmlDoc.getBody()).getInnerHTML();
	}

	/** Selects the first occurrence of text inside one text node of the body. */
	protected void select(String text) {
		// Only text nodes are walked, with entity references expanded, so a match must lie within
		// one node; text split by markup is not found.
		TreeWalker walker = ((DocumentTraversal) editor.htmlDoc).createTreeWalker(editor.htmlDoc.getBody(),
				NodeFilter.SHOW_TEXT, null, true);
		for (Node node = walker.nextNode(); node != null; node = walker.nextNode()) {
			int index = node.getNodeValue().indexOf(text);
			if (index >= 0) {
				JRange range = (JRange) editor.htmlDoc.createRange();
				range.setStart(node, index);
				range.setEnd(node, index + text.length());
				// Existing ranges are removed so the new range is the only selection.
				editor.htmlWin.getSelection().removeAllRanges();
				editor.htmlWin.getSelection().addRange(range);
				return;
			}
		}
		// Throwing makes a mistyped target fail the test at once.
		throw new AssertionError("no text " + text);
	}
}
