/*
 * Runs an SWT composite that turns a DOMBrowser into a rich text editor, with an optional tool
 * palette above it. The constructor builds the controls, registers browser listeners and loads a
 * blank page. Every completed load runs loadcompleted, which drops the old document listeners,
 * picks up the new window and document, attaches listeners again and turns design mode on unless
 * the editor is read-only. Formatting methods pass named commands through executeCommand and set
 * the dirty flag, while table, text and element methods edit the DOM around the current selection.
 * Two nested dialogs drive the browser's find object for find and replace, and background spell
 * checking wraps misspelled words in marked span elements that keyup events and a context menu
 * keep up to date.
 */
package com.ibm.rcp.rte.internal;

import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RTEException;
import com.ibm.rcp.rte.internal.spellchecker.RTESpellChecker;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.DOMBrowser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.SecuritySettings;
import org.eclipse.swt.browser.WebBrowserFind;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.browser.mozilla.dom.JDOMException;
import org.eclipse.swt.browser.mozilla.dom.JText;
import org.eclipse.swt.browser.mozilla.dom.events.DOMDragEventListener;
import org.eclipse.swt.browser.mozilla.dom.events.JKeyEvent;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLBRElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLBodyElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLDocument;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLParagraphElement;
import org.eclipse.swt.browser.mozilla.dom.html.JHTMLWindow;
import org.eclipse.swt.browser.mozilla.dom.html.JSelection;
import org.eclipse.swt.browser.mozilla.dom.range.JRange;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;

public class RichTextEditor extends Composite implements com.ibm.rcp.rte.RichTextEditor {

	public static final int IDM_ATOMICSELECTION = 2399;

	public static final int MSOCMDEXECOPT_DODEFAULT = 0;

	/**
	 * The embedded browser, created in createControls; every document, window and find object is
	 * reached through it.
	 */
	private DOMBrowser webBrowser;

	/**
	 * Null when toolBarStyle has none of its low 13 bits set, so every use checks for null first.
	 */
	private ToolPalette _toolPalette;

	/**
	 * The document of the last completed load, replaced on each load; the dialogs read it
	 * directly, and it is null until the first load finishes.
	 */
	JHTMLDocument htmlDoc;

	/**
	 * Root element of the current document, set in setupListeners and used to attach the drag
	 * listener.
	 */
	private JHTMLElement docElem;

	/**
	 * Window of the current document; every selection and range used by the editor comes from it.
	 */
	JHTMLWindow htmlWin;

	/**
	 * Set from the low bit of rteStyle and changed by setReadOnly; it decides design mode on load,
	 * whether cursor events fire and whether location changes are reported as navigation.
	 */
	private boolean isReadOnly = false;

	/**
	 * Flipped on each printPreview call.
	 */
	private boolean isPrintPreview = false;

	/**
	 * One map reused by getMetadata, which clears and refills it, and replaced by the caller's map
	 * in setMetadata.
	 */
	private HashMap metadata;

	/**
	 * Set to true by each editing path; nothing in this class sets it back to false.
	 */
	private boolean dirty = false;

	/**
	 * Created on the first load only; keeping it here stops later loads from adding a second copy
	 * to keylisteners.
	 */
	private KeyListener editKeyListener;

	/**
	 * Starts as the platform locale with underscores turned into hyphens, for example "en_US"
	 * becomes "en-US"; setSpellCheckerLocale can replace it, and both spell checkers read it.
	 */
	private String localeCode;

	/**
	 * Locale in use when background checking was last turned on, set back on the checker when it
	 * is turned off.
	 */
	private String oldLocaleCode;

	/**
	 * Drag start listeners, called in order by fireDragStart; the drag, drop and cut lists below
	 * work the same way.
	 */
	private ArrayList dragStartListeners = new ArrayList();

	private ArrayList dragOverListeners = new ArrayList();

	private ArrayList dropListeners = new ArrayList();

	private ArrayList cutListeners = new ArrayList();

	private ArrayList pasteListeners = new ArrayList();

	/**
	 * Caller-added document listeners grouped by event type; the map outlives page loads so
	 * addAllDocEventListenerToCurrentDoc can attach them to each new document.
	 */
	private HashMap documentEventListeners = new HashMap();

	/**
	 * Listeners the editor adds itself, grouped by event type; emptied on every load and filled
	 * again by setupListeners.
	 */
	private HashMap systemDocumentEventListeners = new HashMap();

	/**
	 * Read-only state saved on entering print preview and restored on leaving it.
	 */
	private boolean preReadOnlyValue = false;

	/**
	 * Called by fireCursorInfoChangedEvent after mouseup, navigation keys and commands while the
	 * editor is editable.
	 */
	private ArrayList cursorInfoChangedListeners = new ArrayList();

	/**
	 * Notified of location changes in read-only mode; their doit value decides whether the browser
	 * navigates.
	 */
	private ArrayList navigationListeners = new ArrayList();

	/**
	 * Shared result of getTextAttributes, so every cursor event holds the same map and sees later
	 * updates to it.
	 */
	private HashMap textAttribute = new HashMap();

	/**
	 * Maps each caller listener to the ProgressListener that wraps it, so removeCompletedListener
	 * can find the wrapper.
	 */
	private HashMap completedListener = new HashMap();

	private final static String PKG_Name = RichTextEditor.class.getPackage().getName();

	private final static String CLZ_Name = RichTextEditor.class.getName();

	/**
	 * Parallel by index to RTEEvent.TEXT_ATTRIBUTE_COMMANDS: a true entry is read as an on/off
	 * state through queryCommandState, a false one as a value through queryCommandValue, so this
	 * array needs at least as many entries as that one.
	 */
	private static final boolean[] textCommandsType = { false, false, false, true, true, true, true, false,
			false, true, true, true, true, true, true, true };

	/**
	 * Created on first use by initRTESpellChecker and kept afterwards.
	 */
	private RTESpellChecker rteSpellChecker;

	/**
	 * Taken from TextAnalyzerFactory when background checking is toggled, and set to null when it
	 * is turned off.
	 */
	private SpellChecker backgroundSpellChecker;

	/**
	 * True while setSourceContent loads text, so the location changes it causes are not reported
	 * as navigation.
	 */
	private boolean duringSetSourceContent = false;

	/**
	 * Set by setUrl so that the next location change passes once without a navigation event.
	 */
	private boolean isUrlSetting = false;

	/**
	 * Cleared by setUrl and set at the end of loadcompleted; setUrl's wait loop polls it.
	 */
	private boolean isLoadCompleted = false;

	/**
	 * Set by refresh so the reload's location change passes once, like isUrlSetting.
	 */
	private boolean isRefreshing = false;

	private final Logger logger = Logger.getLogger(PKG_Name);

	/**
	 * All entry, return and throw tracing in this class is written at FINEST.
	 */
	private final Level level = Level.FINEST;

	private final String ENTRY = "ENTRY";

	private final String RETURN = "RETURN";

	private final String THROW = "THROW";

	/**
	 * SWT key listeners kept by this class rather than registered with SWT; the document keypress
	 * and keyup handlers call them.
	 */
	private Vector keylisteners = new Vector();

	// One listener for the drag and drop events, so that a document it is added to twice calls it once.
	private DOMDragEventListener dragEventListener = new DOMDragEventListener() {
		// Drag enter, drag over and drop are passed on to the matching listener lists; exit and
		// gesture are ignored.
		public void dragEnter(Event arg) {
			fireDragStart();
		}
		public void dragOver(Event arg) {
			fireDragOver();
		}
		public void dragExit(Event arg) {
		}
		public void dragDrop(Event arg) {
			fireDrop();
			// A drop changes the document, so it marks the editor dirty after the drop listeners
			// have run.
			dirty = true;
		}
		public void dragGesture(Event arg) {
		}
		public void handleEvent(Event arg) {
		}
	};

	/**
	 * Contruct an RTE
	 * 
	 * @param parent
	 *            parent's Composite
	 * @param compositeStyle
	 *            Composite's style
	 * @param toolBarStyle
	 *            Toolbar's style
	 * @param rteStyle
	 *            RTE's style
	 * @throws RTEException
	 */
	public RichTextEditor(Composite parent, int compositeStyle, int toolBarStyle, int rteStyle) throws RTEException {
		super(parent, compositeStyle);

		String method_Name = "RichTextEditor";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		// Only the low bit of rteStyle is read here; when set the editor starts read-only, which
		// loadcompleted later uses to leave design mode off.
		if ((rteStyle & 1) == 1)
			isReadOnly = true;

		// Controls come first because initEvent adds its listeners to the webBrowser created
		// there.
		createControls(compositeStyle, toolBarStyle);

		initEvent();
		RTEExceptionHelper.setStatus((short) 2);
		// setUrl waits in a nested event loop until loadcompleted has run or its counter runs out,
		// so each call normally returns with htmlDoc set.
		setUrl("about:blank");
		setUrl("about:blank");
		// localeCode has to be set here because the spell checkers read it later.
		localeCode = Platform.getNL();
		localeCode = localeCode.replace('_', '-');

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private void initEvent() {
		String method_Name = "initEvent";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		try {

			// Every completed load, including the loads started by setUrl, refresh and setText,
			// ends in loadcompleted, which rebuilds the document state.
			webBrowser.addProgressListener(new ProgressListener() {
				public void changed(ProgressEvent event) {
				}

				public void completed(ProgressEvent event) {
					String method_Name = "ProgressListener::completed";
					logger.logp(level, CLZ_Name, method_Name, ENTRY);
					loadcompleted();
					logger.logp(level, CLZ_Name, method_Name, RETURN);
				}
			});

			// Only in read-only mode is a target browser supplied for a new window; it reports its
			// location changes as navigation events of type 2 and lets the listeners' doit decide
			// whether to go on.
			webBrowser.addOpenWindowListener(new OpenWindowListener() {
				public void open(WindowEvent event) {
					String method_Name = "OpenWindowListener::open";
					logger.logp(level, CLZ_Name, method_Name, ENTRY);

					if (isReadOnly) {
						DOMBrowser newWebBrowser = new DOMBrowser(webBrowser, SWT.LEFT_TO_RIGHT);
						event.browser = newWebBrowser;
						newWebBrowser.addLocationListener(new LocationListener() {
							public void changing(LocationEvent event) {

								if (isReadOnly) {
									if (duringSetSourceContent)
										return;
									String url = event.location;
									NavigationEvent navEvent = new NavigationEvent();
									navEvent.type = 2;
									navEvent.url = url;
									fireNavigationEvent(navEvent);
									event.doit = navEvent.doit;
								}
							}

							public void changed(LocationEvent event) {
							}

						});
					}

					logger.logp(level, CLZ_Name, method_Name, RETURN);
				}
			});
			// Order matters: a change started by setUrl or refresh is let through once and its
			// flag cleared, and only after that does read-only mode turn the change into a
			// vetoable navigation event of type 1. Editable mode lets other changes through.
			webBrowser.addLocationListener(new LocationListener() {

				public void changing(LocationEvent event) {
					String method_Name = "LocationListener::changing";
					logger.logp(level, CLZ_Name, method_Name, ENTRY);

					if (isUrlSetting) {
						isUrlSetting = false;

						return;
					} else if (isRefreshing) {
						isRefreshing = false;

						return;
					} else if (isReadOnly) {
						if (duringSetSourceContent)
							return;
						NavigationEvent navEvent = new NavigationEvent();
						navEvent.type = 1;
						navEvent.url = event.location;
						fireNavigationEvent(navEvent);
						event.doit = navEvent.doit;
					}

					logger.logp(level, CLZ_Name, method_Name, RETURN);
				}

				public void changed(LocationEvent event) {
				}
			});
		} catch (NullPointerException e) {
			// The message tells which of the three fields was null; if none of them was, the
			// exception is dropped without a report.
			String defaultMsg = RTENLS.Err_Msg21;
			if (webBrowser == null) {
				RTEExceptionHelper.handleRTEFault(defaultMsg + RTENLS.Err_Msg22, e);
			} else if (htmlDoc == null) {
				RTEExceptionHelper.handleRTEFault(defaultMsg + RTENLS.Err_Msg23, e);
			} else if (htmlWin == null) {
				RTEExceptionHelper.handleRTEFault(defaultMsg + RTENLS.Err_Msg24, e);
			}
		} catch (ClassCastException cce) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg25, cce);
		} catch (Exception ex) {
			RTEExceptionHelper.handleRTEFault(ex);
		}
	}

	private void createControls(int compositeStyle, int toolBarStyle) {

		String method_Name = "createControls";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		boolean isSWTExStyle = false;

		// When that bundle is present the palette is a ToolPaletteEX and rows have no vertical
		// gap; otherwise it is a ToolPaletteCommon and the composite takes the widget background
		// colour.
		if (org.eclipse.core.runtime.Platform.getBundle("com.ibm.rcp.swtex") != null) {
			isSWTExStyle = true;
		}

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 1;

		if (isSWTExStyle) {
			layout.verticalSpacing = 0;
			this.setLayout(layout);
		} else {
			this.setLayout(layout);
			this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}

		// toolpalatte style
		if ((toolBarStyle & 0x1fff) != 0) {
			// Any of the low 13 bits of toolBarStyle asks for a palette, and the whole value is
			// passed on to it.
			if (isSWTExStyle) {
				_toolPalette = new ToolPaletteEX(this, 16, toolBarStyle);
			} else {
				_toolPalette = new ToolPaletteCommon(this, 16, toolBarStyle);
			}

			GridData toolPaletteGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
			toolPaletteGridData.horizontalIndent = 0;
			((Composite) _toolPalette).setLayoutData(toolPaletteGridData);
			// The palette is given this editor so that its controls can run the editing methods.
			_toolPalette.setEditAPI(this);
		}

		// Create the DOM browser with scripts, popups and plugins disabled
		try {
			// compositeStyle is passed to the browser as well; getDirection later reads this
			// composite's style bits.
			webBrowser = new DOMBrowser(this, compositeStyle);
			SecuritySettings settings = webBrowser.getSecuritySettings();
			settings.setAllowScript(false);
			settings.setEnablePopups(false);
			settings.setAllowPlugins(false);
			enableLocalImageLoad();
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg06, e);
		}

		// The browser fills all the space the palette leaves, since it is the grid's second row.
		GridData webBrowserGridData = new GridData(GridData.FILL_BOTH);
		webBrowserGridData.horizontalIndent = 0;
		webBrowser.setLayoutData(webBrowserGridData);

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Runs a nested event loop for about milliSeconds so browser callbacks can fire while the
	 * caller waits; a helper thread only flips the flag and wakes the display, so no widget is
	 * touched off the UI thread and the loop does not sleep past the time.
	 */
	private static void runLoopTimer(Shell shell, final int milliSeconds) {
		final AtomicBoolean exit = new AtomicBoolean();
		final Display display = Display.getCurrent();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(milliSeconds);
				} catch (InterruptedException e) {
				}
				// The flag is set before the display is woken, so the woken loop sees it and stops
				// without sleeping again.
				exit.set(true);
				if (!display.isDisposed())
					display.wake();
			}
		}.start();
		// The loop also ends when the shell is disposed; an exception from a dispatched event is
		// printed and the loop goes on.
		while (!exit.get() && !shell.isDisposed()) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Runs after every completed load and directly from setSourceContent.
	 */
	private void loadcompleted() {
		// Listeners are removed while htmlDoc still points at the old document, since removal goes
		// through that field.
		clearListeners();
		htmlWin = webBrowser.getHTMLWindow();
		htmlDoc = (JHTMLDocument) webBrowser.getDocument();
		setupListeners();
		// Design mode is what makes the document editable; read-only documents stay in browse
		// mode.
		if (!isReadOnly)
			htmlDoc.setDesignMode("on");
		// The palette is told the read-only state before its update listener starts.
		if (_toolPalette != null)
			_toolPalette.setReadOnly(isReadOnly);

		if (_toolPalette != null)
			_toolPalette.startUpdateListener();
		if (!isReadOnly)
			forceFocus();
		// Set last so that setUrl's wait ends only once the new document is fully wired.
		isLoadCompleted = true;
	}

	/**
	 * System listeners are forgotten here, but caller listeners are only detached and stay
	 * recorded for the next document.
	 */
	private void clearListeners() {
		String method_Name = "clearListeners";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		try {

			// An exception from either step is logged and swallowed, and the return in the catch
			// skips the RETURN trace.
			removeAllSystemDocumentEventListener();
			removeAllDocEventListenerFromCurrentDoc();

		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			return;
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Attaches the editor's own listeners and the caller's recorded ones to the document just
	 * loaded; it fails when there is no document or body.
	 */
	private void setupListeners() throws RTEException {
		String method_Name = "setupListeners";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 1, RTENLS.Err_Msg27);
		}

		try {
			HTMLElement htmlDocElem = htmlDoc.getBody();
			if (htmlDocElem == null)
				RTEExceptionHelper.throwX((short) 1, RTENLS.Err_Msg27);
			// docElem must be set before the drag listener is attached below.
			docElem = (JHTMLElement) htmlDoc.getDocumentElement();
		} catch (RTEException rteEx) {
			logger.logp(level, CLZ_Name, method_Name, THROW, rteEx);
			throw rteEx;
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg28, e);
		}

		try {
			// Edit function callback, added by the first load only
			if (editKeyListener == null)
				addKeyListener(editKeyListener = new KeyListener() {

				public void keyReleased(org.eclipse.swt.events.KeyEvent ke) {
					ke.doit = true;
				}

				public void keyPressed(org.eclipse.swt.events.KeyEvent ke) {
					dirty = true;
					ke.doit = true;
				}
			});

			// Recorded as a system listener, so clearListeners removes it before the next load
			// adds a fresh one.
			addSystemDocumentEventListener("mouseup", new EventListener() {
				public void handleEvent(Event event) {

					// fire cursor changed event
					if (!isReadOnly && cursorInfoChangedListeners != null
							&& cursorInfoChangedListeners.size() > 0)
						fireCursorInfoChangedEvent();
				}
			});

			// fire drag and drop events
			docElem.addDragEventListener(dragEventListener);

			// Adds the keypress and keyup handlers, then attaches every caller listener recorded
			// so far to this document.
			initEventTransfer();
			addAllDocEventListenerToCurrentDoc();
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg33, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * When the editor is editable, the current attributes are sent at once to every registered
	 * listener, the new one included.
	 */
	public void addCursorInfoChangedListener(RTEEventListener cursorInfoChangedListener) {
		String method_Name = "addCursorInfoChangedListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		cursorInfoChangedListeners.add(cursorInfoChangedListener);
		if (!isReadOnly)
			fireCursorInfoChangedEvent();
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void removeCursorInfoChangedListener(RTEEventListener cursorInfoChangedListener) {
		String method_Name = "removeCursorInfoChangedListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		cursorInfoChangedListeners.remove(cursorInfoChangedListener);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * A failing listener is skipped silently; the type 9 event each listener gets is new, but its
	 * attribute map is the shared textAttribute.
	 */
	private void fireCursorInfoChangedEvent() {
		String method_Name = "fireCursorInfoChangedEvent";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		for (int i = 0; i < cursorInfoChangedListeners.size(); i++) {
			try {
				HashMap attributes = getTextAttributes();
				RTEEvent CursorMoveEvent = new RTEEvent();
				CursorMoveEvent.setTextAttributes(attributes);
				CursorMoveEvent.setType(9);

				RTEEventListener lis = (RTEEventListener) cursorInfoChangedListeners.get(i);
				lis.handleEvent(CursorMoveEvent);
			} catch (Exception e) {
			}
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Fills the shared map with one entry per name in RTEEvent.TEXT_ATTRIBUTE_COMMANDS and returns
	 * that same map.
	 */
	public HashMap getTextAttributes() {
		int direction = getDirection();
		for (int i = 0; i < RTEEvent.TEXT_ATTRIBUTE_COMMANDS.length; i++) {
			// Direction decides both entries: getDirection 1 gives ltr "TRUE" and rtl "FALSE", and
			// -1 gives the reverse.
			if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "ltr") {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], direction == 1 ? "TRUE" : "FALSE");
			} else if (RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i] == "rtl") {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], direction == 1 ? "FALSE" : "TRUE");
			} else if (!isReadOnly) {
				textAttribute.put(RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], getCommandValue(
						RTEEvent.TEXT_ATTRIBUTE_COMMANDS[i], textCommandsType[i]));
			}
		}
		return textAttribute;
	}

	/**
	 * Reads a command's current state as "true" or "false", or its value, then turns block formats
	 * and colours into the forms the tool palette shows.
	 */
	private String getCommandValue(String command, boolean type) {
		String method_Name = "getCommandValue";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String value = null;
		try {
			// type comes from textCommandsType at the same index as the command name.
			if (type) {
				if (getHtmlDocInstance().queryCommandState(command))
					value = "true";
				else
					value = "false";
			} else {
				value = getHtmlDocInstance().queryCommandValue(command);
			}
		} catch (JDOMException e) {
			logger.logp(Level.FINE, CLZ_Name, method_Name, RTENLS.Err_Msg39, e);
			return "";
		}
		// Block tags become display names, for example "h2" gives "Heading 2"; any tag not listed,
		// such as "p", gives "Normal". formatBlock maps these names back to tags.
		if (command.equals("formatblock")) {
			if (value.equalsIgnoreCase("h1"))
				value = "Heading 1";
			else if (value.equalsIgnoreCase("h2"))
				value = "Heading 2";
			else if (value.equalsIgnoreCase("h3"))
				value = "Heading 3";
			else if (value.equalsIgnoreCase("h4"))
				value = "Heading 4";
			else if (value.equalsIgnoreCase("h5"))
				value = "Heading 5";
			else if (value.equalsIgnoreCase("h6"))
				value = "Heading 6";

			else if (value.equalsIgnoreCase("address"))
				value = "Address";
			else if (value.equalsIgnoreCase("pre"))
				value = "Preformatted";
			else
				value = "Normal";
		}
		// A "#rrggbb" value becomes a decimal string: "#ff0000" parses "ff0000" in base 16 and
		// gives "16711680". Other values stay as they are, and a parse failure is logged with the
		// value unchanged.
		if (value != null && command.equals("backcolor")) {
			try {
				if (!value.equalsIgnoreCase("backcolor") && !value.equals("") && value.length() == 7
						&& value.charAt(0) == '#') {
					value = Long.valueOf(value.substring(1), 16).toString();
				}
			} catch (Exception e) {
				logger.logp(Level.INFO, CLZ_Name, method_Name, RTENLS.Err_Msg39, e);
			}

		}
		// Text colour may come as "rgb(r, g, b)" or "#rrggbb"; both become one decimal number
		// r*65536 + g*256 + b.
		if (value != null && command.equals("forecolor")) {
			try {
				if (!value.equalsIgnoreCase("forecolor") && !value.equals("")) {
					int r = 0, g = 0, b = 0;
					int beginBacket, endBacket, beginComma, endComma;
					beginBacket = value.indexOf('(');
					endBacket = value.indexOf(')');
					beginComma = value.indexOf(',');
					endComma = value.lastIndexOf(',');
					if (beginBacket != -1 && endBacket != -1 && beginComma != -1 && endComma != -1) {
						// The slices expect one space after each comma: "rgb(255, 0, 0)" gives
						// r=255, g=0, b=0 and so "16711680".
						r = Integer.parseInt(value.substring(beginBacket + 1, beginComma));
						g = Integer.parseInt(value.substring(beginComma + 2, endComma));
						b = Integer.parseInt(value.substring(endComma + 2, endBacket));
						value = new Long((r) * 256 * 256 + (g) * 256 + b).toString();

					} else if (value.length() == 7 && value.charAt(0) == '#') {
						value = Long.valueOf(value.substring(1), 16).toString();
					}

				}
			} catch (Exception e) {
				logger.logp(Level.INFO, CLZ_Name, method_Name, RTENLS.Err_Msg39, e);
			}

		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
		return value;
	}

	/**
	 * Throws RTEException code 2 until a document has loaded; otherwise returns the current
	 * document.
	 */
	public HTMLDocument getHtmlDocument() throws RTEException {
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg18);
		}
		return htmlDoc;
	}

	/**
	 * Same check as getHtmlDocument, used inside the class, with its own message.
	 */
	private JHTMLDocument getHtmlDocInstance() throws RTEException {
		if (htmlDoc == null) {
			RTEExceptionHelper.throwX((short) 2, RTENLS.Err_Msg17);
		}
		return htmlDoc;
	}

	/**
	 * Returns false for a null or blank command name without touching the document.
	 */
	public boolean executeCommand(String strCommandName, boolean showUI, String strValue) {

		boolean retVal = false;
		if (strCommandName == null || strCommandName.trim().length() == 0)
			return retVal;
		try {
			// Clipboard commands go through DOMBrowser.execCutCopyPaste with the browser, and
			// every other name goes to the document's execCommand with showUI and the value.
			if (strCommandName.equalsIgnoreCase("cut") || strCommandName.equalsIgnoreCase("copy")
					|| strCommandName.equalsIgnoreCase("paste")) {
				retVal = DOMBrowser.execCutCopyPaste(htmlDoc, webBrowser, strCommandName);
			} else
				retVal = getHtmlDocInstance().execCommand(strCommandName, showUI, strValue);

			// fire cursor moved event because of this method
			if (!isReadOnly && cursorInfoChangedListeners != null && cursorInfoChangedListeners.size() > 0)
				fireCursorInfoChangedEvent();
		} catch (Exception e) {
			// Any failure is logged at WARNING with the command name in the method slot; the
			// result is then false unless the command had already returned.
			logger.logp(Level.WARNING, CLZ_Name, strCommandName, RTENLS.Err_Msg41, e);
		}
		return retVal;
	}

	/**
	 * Sets the selection background through "hilitecolor", although getCommandValue reads the
	 * colour back through "backcolor".
	 */
	public void setBackColor(String value) {
		executeCommand("hilitecolor", false, value);
		dirty = true;
	}

	public void bold() {
		executeCommand("bold", false, null);
		dirty = true;
	}

	/**
	 * Copy, select all, undo and redo leave the dirty flag alone.
	 */
	public void copy() {
		executeCommand("copy", false, null);
	}

	/**
	 * showUI is true here, so the browser may ask for the link itself.
	 */
	public void createLink() {
		executeCommand("createlink", true, null);
		dirty = true;
	}

	/**
	 * fireCut marks the editor dirty and notifies the cut listeners after the command has run.
	 */
	public void cut() {
		executeCommand("cut", false, null);
		fireCut();
	}

	public void delete() {
		executeCommand("delete", false, null);
		dirty = true;
	}

	public void setFontName(String value) {
		executeCommand("fontname", false, value);
		dirty = true;
	}

	public void setFontSize(String value) {
		executeCommand("fontsize", false, value);
		dirty = true;
	}

	public void setForeColor(String value) {
		executeCommand("forecolor", false, value);
		dirty = true;
	}

	/**
	 * Maps display names to block tags, for example "Heading 3" to "<h3>", and both "Normal" and
	 * "Paragraph" to "<p>"; any other value is passed on unchanged. value must not be null.
	 */
	public void formatBlock(String value) {
		String sFormatTag = value;
		if (value.equalsIgnoreCase("Normal"))
			sFormatTag = "<p>";
		else if (value.equalsIgnoreCase("Paragraph"))
			sFormatTag = "<p>";
		else if (value.equalsIgnoreCase("Heading 1"))
			sFormatTag = "<h1>";
		else if (value.equalsIgnoreCase("Heading 2"))
			sFormatTag = "<h2>";
		else if (value.equalsIgnoreCase("Heading 3"))
			sFormatTag = "<h3>";
		else if (value.equalsIgnoreCase("Heading 4"))
			sFormatTag = "<h4>";
		else if (value.equalsIgnoreCase("Heading 5"))
			sFormatTag = "<h5>";
		else if (value.equalsIgnoreCase("Heading 6"))
			sFormatTag = "<h6>";
		else if (value.equalsIgnoreCase("Address"))
			sFormatTag = "<address>";
		else if (value.equalsIgnoreCase("Preformatted"))
			sFormatTag = "<pre>";
		executeCommand("formatblock", false, sFormatTag);
		dirty = true;
	}

	public void heading(String value) {
		executeCommand("heading", false, value);
		dirty = true;
	}

	public void indent() {
		executeCommand("indent", false, null);
		dirty = true;
	}

	public void insertHorizontalRule() {
		executeCommand("inserthorizontalrule", false, null);
		dirty = true;
	}

	public void insertOrderedList() {
		executeCommand("insertorderedlist", false, null);
		dirty = true;
	}

	public void insertBulletList() {
		executeCommand("insertunorderedlist", false, null);
		dirty = true;
	}

	public void italic() {
		executeCommand("italic", false, null);
		dirty = true;
	}

	/**
	 * 0 centres, 1 justifies, 2 aligns left and 3 aligns right; any other number runs no command.
	 */
	public void setJustifyStyle(int style) {
		switch (style) {
			case 0:
				executeCommand("justifycenter", false, null);
				break;
			case 1:
				executeCommand("justifyfull", false, null);
				break;
			case 2:
				executeCommand("justifyleft", false, null);
				break;
			case 3:
				executeCommand("justifyright", false, null);
				break;
		}
		// dirty is set even when no command ran.
		dirty = true;
	}

	public void outdent() {
		executeCommand("outdent", false, null);
		dirty = true;
	}

	/**
	 * Listeners run first and can cancel the paste; the paste runs after them, and with background
	 * checking on the whole body is checked again.
	 */
	public void paste() {

		// Fire paste event
		RTEEvent event = new RTEEvent();
		event.setType(7);
		for (int i = 0; i < pasteListeners.size(); i++) {
			try {
				RTEEventListener lis = (RTEEventListener) pasteListeners.get(i);
				lis.handleEvent(event);

				// A listener that clears doIt stops the paste, and the later listeners are not
				// called.
				if (!event.doIt)
					return;

			} catch (Exception e) {
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg05, e);
			}
		}

		// Execute paste
		executeCommand("Paste", false, null);
		dirty = true;

		// The whole body is checked because pasted text can land anywhere under it.
		if (enableBackgroundSpellchecking) {
			int style = BACKGROUNDSPELLCHECKING_CHECK;
			Node curNode = htmlDoc.getBody();
			invokeBackgroundSpellchecking(curNode, style, null);
		}
	}

	public void print() {
		htmlWin.print();
	}

	/**
	 * Each call toggles preview. Entering it from editable makes the editor read-only and saves
	 * false; entering it read-only saves true. Leaving it restores the saved state, so editable,
	 * preview, preview gives editable again.
	 */
	public void printPreview() {
		isPrintPreview = !isPrintPreview;
		webBrowser.printPreview();
		if (isPrintPreview && !isReadOnly) {
			setReadOnly(true);
			preReadOnlyValue = false;
		} else if (isPrintPreview && isReadOnly) {
			preReadOnlyValue = true;
		}
		if (!isPrintPreview) {
			setReadOnly(preReadOnlyValue);
		}
	}

	public void pageSetup() {
		webBrowser.showPageSetupDialog();
	}

	public void redo() {
		executeCommand("Redo", false, null);
	}

	/**
	 * The flag lets the reload's location change pass without a navigation event.
	 */
	public void refresh() {
		isRefreshing = true;
		webBrowser.refresh();
	}

	public void removeFormat() {
		executeCommand("removeformat", false, null);
		dirty = true;
	}

	public void selectAll() {
		executeCommand("selectall", false, null);
	}

	public void strikeThrough() {
		executeCommand("strikethrough", false, null);
		dirty = true;
	}

	public void underline() {
		executeCommand("underline", false, null);
		dirty = true;
	}

	public void undo() {
		executeCommand("Undo", false, null);
	}

	public void unlink() {
		executeCommand("unlink", false, null);
		dirty = true;
	}

	public void unselect() {
		htmlWin.getSelection().removeAllRanges();
	}

	/**
	 * A null parent falls back to inserting at the selection; otherwise the table is appended as
	 * parent's last child.
	 */
	public void insertTable(HTMLElement parent, int rows, int cols) {
		if (parent == null) {
			insertTable(rows, cols);
			return;
		}
		Element tableElem = htmlDoc.createElement("table");
		tableElem.setAttribute("border", "1");
		tableElem.setAttribute("cellpadding", "0");
		tableElem.setAttribute("cellspacing", "0");
		tableElem.setAttribute("bordercolor", "#111111");
		tableElem.setAttribute("width", "100%");
		Element tbodyElem = htmlDoc.createElement("tbody");
		// Every column but the last gets 100/cols percent and the last also takes the rest: for 3
		// columns that is 33%, 33% and 33+1 = 34%, which adds up to 100%. cols must not be zero.
		int width = 100 / cols;
		int remain = width + 100 % cols;
		String s_width = String.valueOf(width) + "%";
		String s_remain = String.valueOf(remain) + "%";
		for (int i = 0; i < rows; i++) {
			Element trElem = htmlDoc.createElement("tr");
			for (int j = 0; j < cols; j++) {
				JHTMLElement tdElem = (JHTMLElement) htmlDoc.createElement("td");
				if (j != cols - 1)
					tdElem.setAttribute("width", s_width);
				else
					tdElem.setAttribute("width", s_remain);

				// Each cell starts with a single br element instead of being empty.
				Element brElem = htmlDoc.createElement("br");
				tdElem.appendChild(brElem);
				trElem.appendChild(tdElem);
			}
			tbodyElem.appendChild(trElem);
		}
		tableElem.appendChild(tbodyElem);
		parent.appendChild(tableElem);
		dirty = true;
	}

	/**
	 * Builds the same table as the public overload, but replaces the selected contents with it
	 * through insertNodeAtSelection.
	 */
	private void insertTable(int rows, int cols) {
		Element tableElem = htmlDoc.createElement("table");
		tableElem.setAttribute("border", "1");
		tableElem.setAttribute("cellpadding", "0");
		tableElem.setAttribute("cellspacing", "0");
		tableElem.setAttribute("bordercolor", "#111111");
		tableElem.setAttribute("width", "100%");
		Element tbodyElem = htmlDoc.createElement("tbody");
		int width = 100 / cols;
		int remain = width + 100 % cols;
		String s_width = String.valueOf(width) + "%";
		String s_remain = String.valueOf(remain) + "%";
		for (int i = 0; i < rows; i++) {
			Element trElem = htmlDoc.createElement("tr");
			for (int j = 0; j < cols; j++) {
				JHTMLElement tdElem = (JHTMLElement) htmlDoc.createElement("td");
				if (j != cols - 1)
					tdElem.setAttribute("width", s_width);
				else
					tdElem.setAttribute("width", s_remain);

				Element brElem = htmlDoc.createElement("br");
				tdElem.appendChild(brElem);
				trElem.appendChild(tdElem);
			}
			tbodyElem.appendChild(trElem);
		}
		tableElem.appendChild(tbodyElem);
		insertNodeAtSelection(tableElem);
		dirty = true;
	}

	/**
	 * A null parent puts the text at the selection in place of the selected contents; otherwise it
	 * is appended to parent. The text is a plain text node, so markup in it is not parsed.
	 */
	public void insertText(HTMLElement parent, String text) {
		Node textNode = htmlDoc.createTextNode(text);
		if (parent == null)
			insertNodeAtSelection(textNode);
		else
			parent.appendChild(textNode);
		dirty = true;
	}

	/**
	 * Modal find and replace dialog built on the browser's find object.
	 */
	static class SearchReplaceDialog extends Dialog {
		org.eclipse.swt.widgets.Text textFind;

		private org.eclipse.swt.widgets.Text textReplace;

		private Button chkMatchCase;

		private Button chkEntireWord;

		Button btReplaceAll;

		Button btReplace;

		Button btFind;

		private Button btCancel;

		private String strSearch;

		private String strReplace;

		private boolean isMatchCase;

		boolean isWrap;

		boolean isBackwards;

		private boolean isEntireWord;

		private Shell shell;

		private Display display;

		/**
		 * Selection at the start of each wrapping search, compared with firstRange.
		 */
		private JRange currentRange = null;

		/**
		 * In Search All mode, the match that comes just before the first match found, going round
		 * the document; reaching it again means every match has been visited.
		 */
		private JRange firstRange = null;

		/**
		 * In Search All mode, the text inserted by the first replacement; replacing stops when a
		 * search wraps back into it.
		 */
		private JRange firstReplaceRange = null;

		/**
		 * True until a wrapping search has recorded firstRange; set again when the direction
		 * changes or a wrapped search has gone all the way round.
		 */
		private boolean isFirst = true;

		/**
		 * True until the first replacement in Search All mode records firstReplaceRange.
		 */
		private boolean isFirstReplace = true;

		/**
		 * Boundary comparison codes for compareBoundaryPoints, as in the DOM Range interface.
		 */
		private final int START_TO_START = 0;

		private final int END_TO_END = 2;

		/**
		 * The dialogs use the editor's package fields htmlDoc, htmlWin and webBrowser directly.
		 */
		final RichTextEditor editor;

		public SearchReplaceDialog(RichTextEditor editor, Shell parent) {
			super(parent);
			this.editor = editor;
			display = getParent().getDisplay();
			// The shell exists from construction on; open fills and shows it.
			shell = new Shell(this.getParent(), SWT.DIALOG_TRIM);
		}

		/**
		 * Added to the search text, the replace text, the match case box, the direction combo and
		 * both replace buttons; each time one of them gains focus, whether Replace and Replace All
		 * are enabled is worked out again.
		 */
		private void setReplaceBtnStatus(Control control) {
			control.addFocusListener(new FocusAdapter() {

				public void focusGained(FocusEvent fe) {
					// While the search text has focus, replacing is off until a find succeeds.
					// From the check boxes it needs a search text and a selection; from the other
					// controls, both text boxes filled and a selection.
					boolean hasSelection = editor.htmlDoc.getSelection() != null
							&& editor.htmlDoc.getSelection().length() >= 1;
					if (fe.widget.equals(textFind)) {
						btReplace.setEnabled(false);
						btReplaceAll.setEnabled(false);
					} else if (fe.widget.equals(chkMatchCase) || fe.widget.equals(chkEntireWord)) {
						btReplace.setEnabled(hasSelection && textFind.getText().length() > 0);
						btReplaceAll.setEnabled(btReplace.getEnabled());
					} else {
						if ((textReplace != null && textReplace.getText().length() == 0)
								|| (textFind != null && textFind.getText().length() == 0) || !hasSelection) {
							btReplace.setEnabled(false);
							btReplaceAll.setEnabled(false);
						} else {
							btReplace.setEnabled(true);
							btReplaceAll.setEnabled(true);
						}
					}
				}
			});
		}

		/**
		 * Lays out the dialog, then blocks in its own event loop until the shell is disposed, so
		 * replace returns only after the dialog closes.
		 */
		public void open() {
			shell.setText(RTENLS.rteFindReplace_FindReplaceDialog);
			shell.setSize(410, 190);
			shell.setLayout(new FormLayout());
			shell.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - 410) / 2,
					(Display.getDefault().getPrimaryMonitor().getBounds().height - 180) / 2);

			Label label = new Label(shell, 0);
			FormData labelFormData = new FormData();
			labelFormData.top = new FormAttachment(0, 20);
			labelFormData.bottom = new FormAttachment(0, 45);
			labelFormData.right = new FormAttachment(0, 180);
			labelFormData.left = new FormAttachment(0, 20);
			label.setLayoutData(labelFormData);
			label.setText(RTENLS.rteFindReplace_SearchForValue);

			textFind = new org.eclipse.swt.widgets.Text(shell, SWT.BORDER | SWT.SINGLE);
			FormData findFormData = new FormData();
			findFormData.top = new FormAttachment(label, -5, 128);
			findFormData.bottom = new FormAttachment(label, 20, 128);
			findFormData.right = new FormAttachment(label, 205, 131072);
			findFormData.left = new FormAttachment(label, 10, 131072);
			textFind.setLayoutData(findFormData);
			textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
			textFind.setFocus();
			setReplaceBtnStatus(textFind);
			// Find Next is enabled only while the search text is not empty; pressing Enter in the
			// field runs a find.
			textFind.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent me) {
					btFind.setEnabled(textFind.getText().length() > 0);
				}

			});
			textFind.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent se) {
				}

				public void widgetDefaultSelected(SelectionEvent se) {
					beginFind();
				}
			});

			Label replaceLabel = new Label(shell, 0);
			FormData replaceLabelFormData = new FormData();
			replaceLabelFormData.top = new FormAttachment(label, 10, 1024);
			replaceLabelFormData.bottom = new FormAttachment(label, 30, 1024);
			replaceLabelFormData.right = new FormAttachment(label, 0, 131072);
			replaceLabelFormData.left = new FormAttachment(label, 0, 16384);
			replaceLabel.setLayoutData(replaceLabelFormData);
			replaceLabel.setText(RTENLS.rteFindReplace_ReplaceForValue);

			textReplace = new org.eclipse.swt.widgets.Text(shell, SWT.BORDER | SWT.SINGLE);
			FormData replaceTextFormData = new FormData();
			replaceTextFormData.top = new FormAttachment(label, 5, 1024);
			replaceTextFormData.bottom = new FormAttachment(label, 30, 1024);
			replaceTextFormData.right = new FormAttachment(label, 205, 131072);
			replaceTextFormData.left = new FormAttachment(label, 10, 131072);
			textReplace.setLayoutData(replaceTextFormData);
			textReplace.setToolTipText(RTENLS.rteFindReplace_StrToReplace);
			setReplaceBtnStatus(textReplace);

			chkMatchCase = new Button(shell, 50);
			FormData matchCaseFormData = new FormData();
			matchCaseFormData.top = new FormAttachment(label, 40, 1024);
			matchCaseFormData.bottom = new FormAttachment(label, 60, 1024);
			matchCaseFormData.right = new FormAttachment(label, 0, 131072);
			matchCaseFormData.left = new FormAttachment(label, 0, 16384);
			chkMatchCase.setLayoutData(matchCaseFormData);
			chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);
			setReplaceBtnStatus(chkMatchCase);

			Label lDirection = new Label(shell, 0);
			FormData directionLabelFormData = new FormData();
			directionLabelFormData.top = new FormAttachment(label, 42, 1024);
			directionLabelFormData.bottom = new FormAttachment(label, 62, 1024);
			directionLabelFormData.right = new FormAttachment(label, 80, 131072);
			directionLabelFormData.left = new FormAttachment(label, 10, 131072);
			lDirection.setLayoutData(directionLabelFormData);
			lDirection.setText(RTENLS.rteFindReplace_Directions);

			final Combo cbDirection = new Combo(shell, 2074);
			FormData directionComboFormData = new FormData();
			directionComboFormData.top = new FormAttachment(label, 38, 1024);
			directionComboFormData.bottom = new FormAttachment(label, 58, 1024);
			directionComboFormData.right = new FormAttachment(label, 205, 131072);
			directionComboFormData.left = new FormAttachment(label, 90, 131072);

			cbDirection.setLayoutData(directionComboFormData);
			String itemDirections[] = { RTENLS.rteFindReplace_SearchDown,
					RTENLS.rteFindReplace_SearchUp, RTENLS.rteFindReplace_SearchAll };
			cbDirection.setItems(itemDirections);
			cbDirection.select(0);
			setReplaceBtnStatus(cbDirection);

			// Down searches forward without wrapping, Up searches backward without wrapping, and
			// the third item searches forward with wrapping. Any change starts the wrap
			// bookkeeping over.
			cbDirection.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent se) {
					String selectItem = cbDirection.getItem(cbDirection.getSelectionIndex());
					if (selectItem.equals(RTENLS.rteFindReplace_SearchDown)) {
						isBackwards = false;
						isWrap = false;
					} else if (selectItem.equals(RTENLS.rteFindReplace_SearchUp)) {
						isBackwards = true;
						isWrap = false;
					} else {
						isWrap = true;
						isBackwards = false;
					}
					isFirst = true;
					isFirstReplace = true;
				}
			});

			chkEntireWord = new Button(shell, 50);
			FormData entireWordFormData = new FormData();
			entireWordFormData.top = new FormAttachment(label, 80, 1024);
			entireWordFormData.bottom = new FormAttachment(label, 100, 1024);
			entireWordFormData.right = new FormAttachment(label, 190, 131072);
			entireWordFormData.left = new FormAttachment(label, 100, 131072);
			chkEntireWord.setLayoutData(entireWordFormData);
			chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);
			// The entire word box is hidden, so FindNext always reads its initial selection.
			chkEntireWord.setVisible(false);

			btReplace = new Button(shell, 0);
			FormData replaceButtonFormData = new FormData();
			replaceButtonFormData.top = new FormAttachment(label, 80, 1024);
			replaceButtonFormData.bottom = new FormAttachment(label, 106, 1024);
			replaceButtonFormData.right = new FormAttachment(label, 75, 16384);
			replaceButtonFormData.left = new FormAttachment(label, 0, 16384);
			btReplace.setLayoutData(replaceButtonFormData);
			btReplace.setEnabled(false);
			btReplace.setText(RTENLS.rteFindReplace_Replace);
			setReplaceBtnStatus(btReplace);

			btReplace.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent selectionevent) {
					beginReplace();
				}

				public void widgetDefaultSelected(SelectionEvent selectionevent) {
				}
			});

			btReplaceAll = new Button(shell, 0);
			FormData replaceAllFormData = new FormData();
			replaceAllFormData.top = new FormAttachment(label, 80, 1024);
			replaceAllFormData.bottom = new FormAttachment(label, 106, 1024);
			replaceAllFormData.right = new FormAttachment(label, 175, 16384);
			replaceAllFormData.left = new FormAttachment(label, 90, 16384);
			btReplaceAll.setLayoutData(replaceAllFormData);
			btReplaceAll.setEnabled(false);
			btReplaceAll.setText(RTENLS.rteFindReplace_ReplaceAll);
			setReplaceBtnStatus(btReplaceAll);

			btReplaceAll.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent selectionevent) {
					replaceAll();
				}

				public void widgetDefaultSelected(SelectionEvent selectionevent) {
				}
			});

			btFind = new Button(shell, 0);
			FormData findButtonFormData = new FormData();
			findButtonFormData.top = new FormAttachment(label, 80, 1024);
			findButtonFormData.bottom = new FormAttachment(label, 106, 1024);
			findButtonFormData.right = new FormAttachment(label, 110, 131072);
			findButtonFormData.left = new FormAttachment(label, 35, 131072);
			btFind.setLayoutData(findButtonFormData);
			btFind.setText(RTENLS.rteFindReplace_FindNext);
			btFind.setEnabled(false);

			btFind.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent selectionevent) {
					beginFind();
				}

				public void widgetDefaultSelected(SelectionEvent selectionevent) {
				}
			});

			btCancel = new Button(shell, 0);
			FormData cancelFormData = new FormData();
			cancelFormData.top = new FormAttachment(label, 80, 1024);
			cancelFormData.bottom = new FormAttachment(label, 106, 1024);
			cancelFormData.right = new FormAttachment(label, 200, 131072);
			cancelFormData.left = new FormAttachment(label, 125, 131072);
			btCancel.setLayoutData(cancelFormData);
			btCancel.setText(RTENLS.rteFindReplace_Cancel);
			btCancel.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent selectionevent) {
					close();
				}
			});

			shell.layout();
			shell.open();

			// Nested loop: open returns only when the shell has been disposed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}

		/**
		 * Disposes the shell and runs one dispatch or sleep so the disposal is handled at once.
		 */
		public void close() {
			shell.dispose();
			if (!display.readAndDispatch())
				display.sleep();
		}

		public void beginFind() {
			// Focusing the search field turns replacing off, so it is focused before a find turns it on.
			textFind.setFocus();
			// On success both replace buttons are turned on, so the match just selected can be
			// replaced.
			if (!FindNext())
				showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
			else {
				if (!btReplace.isEnabled())
					btReplace.setEnabled(true);
				if (!btReplaceAll.isEnabled())
					btReplaceAll.setEnabled(true);
			}
			textFind.setFocus();
		}

		/**
		 * In Search All mode a warning also resets the wrap state, so the next search starts a new
		 * round.
		 */
		private void showWarningDialog(String keyMessage) {
			WarningDialog(keyMessage);
			if (isWrap()) {
				isFirst = true;
				isFirstReplace = true;
			}
		}

		/**
		 * Undoes the match's offset inside the replacement. Searching "cat" and replacing with
		 * "concat" gives offset 3: a match at s+3..s+6 moves back to s, and its end becomes s+6 +
		 * 6 - 3 - 3 = s+6, which is exactly "concat". A true result means the search has wrapped
		 * into the first replacement.
		 */
		private boolean isReplaced(JRange range, int offset) {
			// Only a match inside the first replaced text can be it; elsewhere the offsets may not fit.
			if (range.getStartContainer() != firstReplaceRange.getStartContainer())
				return false;
			JRange currPosBak = range.cloneRange();
			currPosBak.setStart(currPosBak.getStartContainer(), currPosBak.getStartOffset() - offset);
			currPosBak.setEnd(currPosBak.getStartContainer(), currPosBak.getEndOffset()
					+ strReplace.length() - strSearch.length() - offset);
			if (currPosBak.compareBoundaryPoints(START_TO_START, firstReplaceRange) == 0
					&& currPosBak.compareBoundaryPoints(END_TO_END, firstReplaceRange) == 0)
				return true;
			else
				return false;
		}

		/**
		 * Cloned from the current range only to get a range object; it is then moved to span the
		 * whole inserted text node, from 0 to the length of the replacement.
		 */
		private JRange getFirstReplacedRange(Node node) {
			JRange currSelect = editor.htmlWin.getSelection().getRangeAt(0);
			JRange currBak = currSelect.cloneRange();
			currBak.setStart(node, 0);
			currBak.setEnd(node, strReplace.length());

			return currBak;
		}

		/**
		 * Replaces the current selection with the replacement text and moves on to the next match.
		 */
		public void beginReplace() {
			strSearch = textFind.getText();
			strReplace = textReplace.getText();
			// -1 when the replacement does not contain the search text, so the inserted text can
			// never match again and the wrap guard is not needed.
			int index = strReplace.indexOf(strSearch);

			// Before dealing with next search occurance in overall document, check
			// whether current occurance has been replaced.
			if (isWrap() && index != -1 && !isFirstReplace) {
				JRange currPos = editor.htmlWin.getSelection().getRangeAt(0);
				if (isReplaced(currPos, index)) {
					showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
					return;
				}
			}

			// insertNodeAtSelection deletes the selected match before inserting the new text.
			Text newStr = editor.htmlDoc.createTextNode(strReplace);
			Node node = editor.insertNodeAtSelection(newStr);
			editor.dirty = true;

			// Only the first replacement of a Search All round is recorded.
			if (isWrap && isFirstReplace) {
				isFirstReplace = false;
				firstReplaceRange = getFirstReplacedRange(node);
			}

			// insertNodeAtSelection leaves the caret after the new text; searching up, it is moved
			// to the text's start so the next search goes on from before it.
			if (isBackwards)
				editor.setCursorPosition(node, 0);

			if (!FindNext()) {
				showWarningDialog(RTENLS.rteFindReplace_StrNotFound);
			}
			textFind.setFocus();
			// Focusing the search field turned replacing off: the next match can be replaced in turn.
			btReplace.setEnabled(editor.htmlDoc.getSelection().length() > 0);
			btReplaceAll.setEnabled(btReplace.getEnabled());
		}

		/**
		 * Replaces the current match, then every further match FindNext reaches, and ends with the
		 * finished message.
		 */
		public void replaceAll() {
			strSearch = textFind.getText();
			strReplace = textReplace.getText();
			int index = strReplace.indexOf(strSearch);

			// Nothing happens without a selection, so Replace All acts only after a find has
			// selected a match.
			if (editor.htmlDoc.getSelection() == null || editor.htmlDoc.getSelection().length() < 1)
				return;

			Text newStr = editor.htmlDoc.createTextNode(strReplace);
			Node node = editor.insertNodeAtSelection(newStr);
			editor.dirty = true;

			// Unlike beginReplace, the first replacement is recorded only when the replacement
			// contains the search text, the only case where isReplaced is consulted.
			if (isWrap && isFirstReplace && index != -1) {
				isFirstReplace = false;
				firstReplaceRange = getFirstReplacedRange(node);
			}

			if (isBackwards)
				editor.setCursorPosition(node, 0);
			// The loop ends when no further match is found, when a wrapping search comes back to
			// firstRange, or when it wraps into the first replacement.
			while (FindNext()) {
				if (isWrap() && index != -1 && !isFirstReplace) {
					// Before dealing with next search occurance in overall document, check
					// whether current occurance has been replaced.
					JRange currPos = editor.htmlWin.getSelection().getRangeAt(0);
					if (isReplaced(currPos, index)) {
						showWarningDialog(RTENLS.rteFindReplace_ReplaceAllFinished);
						return;
					}
				}
				newStr = editor.htmlDoc.createTextNode(strReplace);
				node = editor.insertNodeAtSelection(newStr);
				if (isBackwards)
					editor.setCursorPosition(node, 0);
			}
			textFind.setFocus();
			showWarningDialog(RTENLS.rteFindReplace_ReplaceAllFinished);
		}

		/**
		 * Opens an application modal message shell but returns at once without waiting for it.
		 */
		private void WarningDialog(String message) {
			Shell msgShell = new Shell(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
			msgShell.setText(RTENLS.rteFindReplace_AlertTitle);
			msgShell.setSize(310, 110);
			msgShell
					.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - 310) / 2,
							(Display.getDefault().getPrimaryMonitor().getBounds().height - 110) / 2);

			msgShell.open();

			Image img = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
			Label msgIcon = new Label(msgShell, 0);
			msgIcon.setAlignment(SWT.CENTER);

			img.setBackground(msgShell.getBackground());

			msgIcon.setImage(img);
			msgIcon.setBounds(10, 10, img.getBounds().width, 10 + img.getBounds().height);

			Label msgString = new Label(msgShell, 0);
			msgString.setAlignment(SWT.CENTER);
			msgString.setText(message);

			Point lbSize = msgString.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			msgString.setBounds(img.getBounds().width + 15, 21, lbSize.x + 5, lbSize.y);

			Button button = new Button(msgShell, 0);
			button.setBounds(125, 49, 66, 25);
			button.setText(RTENLS.rteFindReplace_OK);
			button.setFocus();

			// OK closes the message and collapses the editor selection to its end, so the match is
			// no longer selected.
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					msgShell.close();
					editor.htmlWin.getSelection().collapseToEnd();
				}

			});
			msgShell.layout();
		}

		public String getSearchValue() {
			return strSearch;
		}

		public boolean isMatchCase() {
			return isMatchCase;
		}

		public boolean isWrap() {
			return isWrap;
		}

		public boolean isBackwards() {
			return isBackwards;
		}

		public boolean isEntireWord() {
			return isEntireWord;
		}

		/**
		 * Reads the search settings from the controls on every call and runs one step of the
		 * browser's find; it returns true when a match is selected.
		 */
		public boolean FindNext() {
			strSearch = textFind.getText();
			isMatchCase = chkMatchCase.getSelection();
			isEntireWord = chkEntireWord.getSelection();
			WebBrowserFind findObj = editor.webBrowser.getFindObject();

			// The search string is handed over as a char array with a trailing '\0'.
			char[] charArray = new char[strSearch.length() + 1];
			strSearch.getChars(0, strSearch.length(), charArray, 0);
			charArray[charArray.length - 1] = '\0';
			findObj.SetSearchString(charArray);
			findObj.SetEntireWord(isEntireWord);
			findObj.SetFindBackwards(isBackwards);
			findObj.SetMatchCase(isMatchCase);
			findObj.SetWrapFind(isWrap);

			boolean retVal[] = new boolean[1];
			// Without wrapping, one FindNext from the selection decides the result.
			if (isWrap) {
				// The first wrapping call works out firstRange. With matches A, B, C and the caret
				// before B: forward finds B, backward from B finds A, so firstRange is A. The next
				// calls find B, C and A, and the call that starts on A returns false.
				if (isFirst) {
					isFirst = false;
					JRange bakRange = editor.htmlWin.getSelection().getRangeAt(0);
					findObj.FindNext(retVal);
					if (!retVal[0]) {
						findObj.Release();
						return false;
					}
					// The backward pass must not wrap, so that it stops at the match just before
					// the first one.
					findObj.SetWrapFind(false);
					findObj.SetFindBackwards(true);
					findObj.FindNext(retVal);
					if (retVal[0])
						firstRange = editor.htmlWin.getSelection().getRangeAt(0);
					else {
						// No match before the first one: the search starts again from the end of
						// the document, and the last match there becomes firstRange.
						editor.selectAll();
						editor.htmlWin.getSelection().collapseToEnd();
						findObj.FindNext(retVal);
						if (retVal[0])
							firstRange = editor.htmlWin.getSelection().getRangeAt(0);
					}

					// Forward wrapping is restored and the caret goes back to where it was before
					// this round, so the real search below starts from there.
					findObj.SetWrapFind(true);
					findObj.SetFindBackwards(false);
					editor.htmlWin.getSelection().addRange(bakRange);
					editor.htmlWin.getSelection().collapseToEnd();
				}
				currentRange = editor.htmlWin.getSelection().getRangeAt(0);
				// Starting on firstRange means every match has been visited; the round is reset so
				// the next call starts over.
				if (firstRange != null && currentRange.compareBoundaryPoints(START_TO_START, firstRange) == 0
						&& currentRange.compareBoundaryPoints(END_TO_END, firstRange) == 0) {
					isFirst = true;
					findObj.Release();
					return false;
				}
				// The find object is released on every path before returning.
				findObj.FindNext(retVal);
			} else
				findObj.FindNext(retVal);
			findObj.Release();
			if (!retVal[0])
				return false;
			else
				return true;
		}

	}

	/**
	 * Blocks until the dialog is closed, because the dialog runs its own event loop.
	 */
	public void replace() {
		SearchReplaceDialog replaceDlg = new SearchReplaceDialog(this, webBrowser.getShell());
		replaceDlg.open();
	}

	/**
	 * Find-only dialog: same layout ideas and the same wrapping search as SearchReplaceDialog,
	 * without the replace bookkeeping.
	 */
	static class SearchDialog extends Dialog {
		org.eclipse.swt.widgets.Text textFind;

		private Button chkMatchCase;

		private Button chkEntireWord;

		Button btFind;

		private String strSearch;

		private boolean isMatchCase;

		boolean isWrap;

		boolean isBackwards;

		private boolean isEntireWord;

		private Shell shell;

		private Display display;

		private JRange currentRange = null;

		private JRange firstRange = null;

		/**
		 * True until a wrapping search has recorded firstRange; reset by a direction change or a
		 * completed round.
		 */
		private boolean isFirst = true;

		private final int START_TO_START = 0;

		private final int END_TO_END = 2;

		final RichTextEditor editor;

		public SearchDialog(RichTextEditor editor, Shell parent) {
			super(parent);

			this.editor = editor;
			display = getParent().getDisplay();
			shell = new Shell(this.getParent(), SWT.DIALOG_TRIM);
		}

		public void open() {
			shell.setText(RTENLS.rteFindReplace_FindDialog);
			shell.setSize(400, 170);
			shell.setLayout(new FormLayout());
			shell.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - 400) / 2,
					(Display.getDefault().getPrimaryMonitor().getBounds().height - 180) / 2);

			Label label = new Label(shell, 0);
			FormData labelFormData = new FormData();
			labelFormData.top = new FormAttachment(0, 20);
			labelFormData.bottom = new FormAttachment(0, 45);
			labelFormData.right = new FormAttachment(0, 170);
			labelFormData.left = new FormAttachment(0, 20);
			label.setLayoutData(labelFormData);
			label.setText(RTENLS.rteFindReplace_SearchForValue);

			textFind = new org.eclipse.swt.widgets.Text(shell, SWT.BORDER | SWT.SINGLE);
			FormData findFormData = new FormData();
			findFormData.top = new FormAttachment(label, -5, 128);
			findFormData.bottom = new FormAttachment(label, -5, 1024);
			findFormData.right = new FormAttachment(label, 205, 131072);
			findFormData.left = new FormAttachment(label, 10, 131072);
			textFind.setLayoutData(findFormData);
			textFind.setToolTipText(RTENLS.rteFindReplace_StrToSearch);
			textFind.setFocus();

			textFind.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent me) {
					btFind.setEnabled(textFind.getText().length() > 0);
				}
			});
			
			textFind.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent se) {
				}

				public void widgetDefaultSelected(SelectionEvent se) {
					beginFind();
				}
			});

			chkMatchCase = new Button(shell, 50);
			FormData matchCaseFormData = new FormData();
			matchCaseFormData.top = new FormAttachment(label, 5, 1024);
			matchCaseFormData.bottom = new FormAttachment(label, 25, 1024);
			matchCaseFormData.right = new FormAttachment(label, 0, 131072);
			matchCaseFormData.left = new FormAttachment(label, 0, 16384);
			chkMatchCase.setLayoutData(matchCaseFormData);
			chkMatchCase.setText(RTENLS.rteFindReplace_Matchcase);

			Label lDirection = new Label(shell, 0);
			FormData directionLabelFormData = new FormData();
			directionLabelFormData.top = new FormAttachment(label, 8, 1024);
			directionLabelFormData.bottom = new FormAttachment(label, 28, 1024);
			directionLabelFormData.right = new FormAttachment(label, 140, 131072);
			directionLabelFormData.left = new FormAttachment(label, 10, 131072);
			lDirection.setLayoutData(directionLabelFormData);
			lDirection.setText(RTENLS.rteFindReplace_Directions);

			final Combo cbDirection = new Combo(shell, 2074);
			FormData directionComboFormData = new FormData();
			directionComboFormData.top = new FormAttachment(label, 30, 1024);
			directionComboFormData.bottom = new FormAttachment(label, 50, 1024);
			directionComboFormData.right = new FormAttachment(label, 100, 131072);
			directionComboFormData.left = new FormAttachment(label, 10, 131072);
			cbDirection.setLayoutData(directionComboFormData);
			String[] itemDirections = { RTENLS.rteFindReplace_SearchDown, RTENLS.rteFindReplace_SearchUp,
					RTENLS.rteFindReplace_SearchAll };
			cbDirection.setItems(itemDirections);
			cbDirection.select(0);
			cbDirection.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent se) {
					String selectItem = cbDirection.getItem(cbDirection.getSelectionIndex());

					if (selectItem.equals(RTENLS.rteFindReplace_SearchDown)) {
						isBackwards = false;
						isWrap = false;
					} else if (selectItem.equals(RTENLS.rteFindReplace_SearchUp)) {
						isBackwards = true;
						isWrap = false;
					} else {
						isWrap = true;
						isBackwards = false;
					}
					isFirst = true;
				}
			});

			chkEntireWord = new Button(shell, 50);
			FormData entireWordFormData = new FormData();
			entireWordFormData.top = new FormAttachment(label, 30, 1024);
			entireWordFormData.bottom = new FormAttachment(label, 50, 1024);
			entireWordFormData.right = new FormAttachment(label, 0, 131072);
			entireWordFormData.left = new FormAttachment(label, 0, 16384);
			chkEntireWord.setLayoutData(entireWordFormData);
			chkEntireWord.setText(RTENLS.rteFindReplace_Matchentireword);
			// Hidden, so FindNext always reads its initial selection.
			chkEntireWord.setVisible(false);

			btFind = new Button(shell, 0);
			FormData findButtonFormData = new FormData();
			findButtonFormData.top = new FormAttachment(label, 60, 1024);
			findButtonFormData.bottom = new FormAttachment(label, 86, 1024);
			findButtonFormData.right = new FormAttachment(label, 100, 131072);
			findButtonFormData.left = new FormAttachment(label, 10, 131072);
			btFind.setLayoutData(findButtonFormData);
			btFind.setText(RTENLS.rteFindReplace_Find);
			btFind.setEnabled(false);

			btFind.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent selectionevent) {
					beginFind();
				}

				public void widgetDefaultSelected(SelectionEvent selectionevent) {
				}
			});

			Button btCancel = new Button(shell, 0);
			FormData cancelFormData = new FormData();
			cancelFormData.top = new FormAttachment(label, 60, 1024);
			cancelFormData.bottom = new FormAttachment(label, 86, 1024);
			cancelFormData.right = new FormAttachment(label, 205, 131072);
			cancelFormData.left = new FormAttachment(label, 120, 131072);
			btCancel.setLayoutData(cancelFormData);
			btCancel.setText(RTENLS.rteFindReplace_Cancel);
			btCancel.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					close();
				}
			});

			shell.layout();
			shell.open();
			// Nested loop: open returns only after the shell is disposed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}

		public void close() {
			shell.dispose();
			if (!display.readAndDispatch())
				display.sleep();
		}

		/**
		 * Unlike the replace dialog, a failure here does not reset wrap state; FindNext resets it
		 * itself when a round completes.
		 */
		public void beginFind() {
			if (!FindNext())
				WarningDialog();
			textFind.setFocus();
		}

		/**
		 * Always shows the not-found text; OK collapses the editor selection to its end.
		 */
		private void WarningDialog() {
			Shell msgShell = new Shell(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
			msgShell.setText(RTENLS.rteFindReplace_AlertTitle);
			msgShell.setSize(300, 110);
			msgShell
					.setLocation((Display.getDefault().getPrimaryMonitor().getBounds().width - 300) / 2,
							(Display.getDefault().getPrimaryMonitor().getBounds().height - 110) / 2);
			msgShell.open();

			Image img = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
			Label msgIcon = new Label(msgShell, 0);
			msgIcon.setAlignment(SWT.CENTER);
			img.setBackground(msgShell.getBackground());
			msgIcon.setImage(img);
			msgIcon.setBounds(10, 10, img.getBounds().width, 10 + img.getBounds().height);

			Label msgString = new Label(msgShell, 0);
			msgString.setAlignment(SWT.CENTER);
			msgString.setText(RTENLS.rteFindReplace_StrNotFound);
			Point lbSize = msgString.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			msgString.setBounds(img.getBounds().width + 15, 21, lbSize.x + 5, lbSize.y);

			Button button = new Button(msgShell, 0);
			button.setBounds(125, 49, 66, 25);
			button.setText(RTENLS.rteFindReplace_OK);
			button.setFocus();

			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					msgShell.close();
					editor.htmlWin.getSelection().collapseToEnd();
				}
			});
			msgShell.layout();
		}

		public String getSearchValue() {
			return strSearch;
		}

		public boolean isMatchCase() {
			return isMatchCase;
		}

		public boolean isWrap() {
			return isWrap;
		}

		public boolean isBackwards() {
			return isBackwards;
		}

		public boolean isEntireWord() {
			return isEntireWord;
		}

		/**
		 * Same algorithm as SearchReplaceDialog.FindNext: without wrapping a single find step;
		 * with wrapping the first call records the match before the first hit as firstRange, and
		 * landing on it ends the round with false.
		 */
		public boolean FindNext() {
			strSearch = textFind.getText();
			isMatchCase = chkMatchCase.getSelection();
			isEntireWord = chkEntireWord.getSelection();

			WebBrowserFind findObj = editor.webBrowser.getFindObject();

			char[] charArray = new char[strSearch.length() + 1];
			strSearch.getChars(0, strSearch.length(), charArray, 0);
			charArray[charArray.length - 1] = '\0';
			findObj.SetSearchString(charArray);
			findObj.SetEntireWord(isEntireWord);
			findObj.SetFindBackwards(isBackwards);
			findObj.SetMatchCase(isMatchCase);
			findObj.SetWrapFind(isWrap);
			boolean retVal[] = new boolean[1];

			if (isWrap) {
				if (isFirst) {
					isFirst = false;
					JRange bakRange = editor.htmlWin.getSelection().getRangeAt(0);
					findObj.FindNext(retVal);
					if (!retVal[0]) {
						findObj.Release();
						return false;
					}
					findObj.SetWrapFind(false);
					findObj.SetFindBackwards(true);
					findObj.FindNext(retVal);
					if (retVal[0])
						firstRange = editor.htmlWin.getSelection().getRangeAt(0);
					else {
						editor.selectAll();
						editor.htmlWin.getSelection().collapseToEnd();
						findObj.FindNext(retVal);
						if (retVal[0])
							firstRange = editor.htmlWin.getSelection().getRangeAt(0);
					}
					findObj.SetWrapFind(true);
					findObj.SetFindBackwards(false);
					editor.htmlWin.getSelection().addRange(bakRange);
					editor.htmlWin.getSelection().collapseToEnd();
				}
				currentRange = editor.htmlWin.getSelection().getRangeAt(0);
				if (firstRange != null && currentRange.compareBoundaryPoints(START_TO_START, firstRange) == 0
						&& currentRange.compareBoundaryPoints(END_TO_END, firstRange) == 0) {
					isFirst = true;
					findObj.Release();
					return false;
				}
				findObj.FindNext(retVal);
			} else
				findObj.FindNext(retVal);

			findObj.Release();
			if (!retVal[0])
				return false;
			else
				return true;
		}
	}

	/**
	 * Blocks until the find dialog is closed.
	 */
	public void find() {
		SearchDialog searchDlg = new SearchDialog(this, webBrowser.getShell());
		searchDlg.open();
	}

	/**
	 * Returns the document element's inner HTML, that is head and body without the outer html tag.
	 */
	public String getSourceContent() throws RTEException {
		String strContent = " ";

		// The misspelling style rule is taken out of the head while reading and added back
		// afterwards, so the returned HTML never contains it; marked span elements in the body
		// stay.
		if (enableBackgroundSpellchecking)
			removeMisspellingStyle();

		try {
			JHTMLElement elem = (JHTMLElement) getHtmlDocInstance().getDocumentElement();
			strContent = elem.getInnerHTML();
		} catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg20, e);
			strContent = "Error";
		}

		if (enableBackgroundSpellchecking)
			addMisspellingStyle();

		return strContent;
	}

	/**
	 * Replaces the whole document with content and wires the new document at once rather than
	 * waiting for the browser's completion event.
	 */
	public void setSourceContent(String content) throws RTEException {
		try {
			// Keeps the location listeners from reporting this load as navigation; cleared on both
			// the normal and the failure path.
			duringSetSourceContent = true;
			webBrowser.setText(content);
			// The progress listener may run loadcompleted again when the browser reports
			// completion; each run first detaches the listeners it added.
			loadcompleted();
			dirty = true;
			if (enableBackgroundSpellchecking)
				addMisspellingStyle();
			
			duringSetSourceContent = false;

		} catch (Exception e) {
			duringSetSourceContent = false;
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg35, e);
		}
	}



	/**
	 * Puts newNode where the first selection range starts, after deleting the selected contents,
	 * then places the caret just after it. Returns the inserted node, or null when no new range
	 * can be created; the selection is empty and the contents deleted by then.
	 */
	private Node insertNodeAtSelection(Node newNode) {
		String method_Name = "insertNodeAtSelection";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Node afterNode = null;
		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		sel.removeAllRanges();
		range.deleteContents();
		Node container = range.getStartContainer();
		int pos = range.getStartOffset();
		JRange newRange = (JRange) htmlDoc.createRange();
		if (newRange == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return null;
		}
		// A caret inside text splits the text node: "Hello" at offset 2 becomes "He", newNode,
		// "llo", and the original node is removed.
		if (container.getNodeType() == Node.TEXT_NODE) {
			Node textNode = container;
			container = textNode.getParentNode();
			String text = textNode.getNodeValue();
			String textBefore = text.substring(0, pos);
			String textAfter = text.substring(pos);
			Text beforeNode = htmlDoc.createTextNode(textBefore);
			afterNode = htmlDoc.createTextNode(textAfter);
			container.insertBefore(beforeNode, textNode);
			container.insertBefore(newNode, textNode);
			afterNode = container.insertBefore(afterNode, textNode);
			container.removeChild(textNode);
		} else {
			// Otherwise newNode goes before the child at the offset; with no such child it goes
			// before a br container or at the end of the container.
			afterNode = container.getChildNodes().item(pos);
			if (afterNode != null) {
				newNode = container.insertBefore(newNode, afterNode);
			} else {
				if (container instanceof JHTMLBRElement) {
					newNode = container.getParentNode().insertBefore(newNode, container);
				} else {
					newNode = container.appendChild(newNode);
				}
			}
		}
		// With a following node the caret goes to its start, just after newNode.
		if (afterNode != null)
			newRange.setStart(afterNode, 0);
		else
			newRange.setEndAfter(newNode);
		// A new range starts at the document's start, so the caret is put at the end, after newNode.
		newRange.collapse(afterNode != null);

		sel.addRange(newRange);

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return newNode;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * Nothing happens when the state does not change. Going editable, design mode comes on before
	 * the "readonly" command; going read-only, the command runs before design mode goes off. The
	 * value passed is the opposite of flag, so setReadOnly(true) passes "false".
	 */
	public void setReadOnly(boolean flag) throws RTEException {
		try {
			if (isReadOnly == flag)
				return;
			isReadOnly = flag;

			if (!flag) {
				htmlDoc.setDesignMode("on");
				executeCommand("readonly", false, String.valueOf(!flag));
			} else {
				executeCommand("readonly", false, String.valueOf(!flag));
				htmlDoc.setDesignMode("off");
			}

			if (_toolPalette != null)
				_toolPalette.setReadOnly(flag);
		} catch (Exception e) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg36, e);
		}
	}

	/**
	 * Ignored when read-only or before the first load; focuses the window and then sets the
	 * document background colour.
	 */
	public void setEditorBackColor(String value) {
		if (isReadOnly()) {
			return;
		}
		else if (htmlWin != null && htmlDoc != null) {
			htmlWin.focus();
			htmlDoc.setBgColor(value);
			dirty = true;
		}
	}

	/**
	 * Reading the colour also focuses the editor window; null before the first load.
	 */
	public String getEditorBackColor() {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.focus();
			return htmlDoc.getBgColor();
		} else
			return null;
	}

	public void setEditorFgColor(String value) {
		if (isReadOnly()) {
			return;
		}
		else if (htmlWin != null && htmlDoc != null) {
			htmlDoc.setFgColor(value);
			dirty = true;
		}
	}

	public String getEditorFgColor() {
		if (htmlWin != null && htmlDoc != null)
			return htmlDoc.getFgColor();
		else
			return null;
	}

	public void scrollTo(int x, int y) {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.scrollTo(x, y);
		}
	}

	/**
	 * The very large y value scrolls to the bottom, since the window clamps a scroll to the page
	 * size.
	 */
	public void scrollToEnd() {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.scrollTo(htmlWin.getScreen().getWidth(), 99999999);
		}
	}

	public void scrollToTop() {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.scrollTo(0, 0);
		}
	}

	/**
	 * top true lines the element up with the top of the view; a null element does nothing.
	 */
	public void scrollElementIntoView(HTMLElement elem, boolean top) {
		if (elem != null) {
			JHTMLElement element = (JHTMLElement) elem;
			element.scrollIntoView(top);
		}
	}

	/**
	 * Ignored when read-only. The value becomes the body's last child as plain text, so markup in
	 * it is not parsed; with no document, getHtmlDocument throws.
	 */
	public void appendText(String value) {
		if (isReadOnly()) {
			return;
		} 
		else{
		JHTMLDocument hDoc = (JHTMLDocument) getHtmlDocument();
		JHTMLElement hBody = (JHTMLElement) hDoc.getBody();
		Node textNode = hDoc.createTextNode(value);
		hBody.appendChild(textNode);
		dirty = true;
		}
	}

	/**
	 * Loads an empty page through setSourceContent, which also marks the editor dirty.
	 */
	public void clear() {
		setSourceContent("");
	}

	/**
	 * Each call clears and refills the same map object, so a map returned earlier changes too.
	 */
	public HashMap getMetadata() {
		String method_Name = "getMetadata";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		// Empty when the document has no rtedocmeta element.
		if (metadata == null)
			metadata = new HashMap();
		metadata.clear();

		Element metaElem = webBrowser.getDocument().getElementById("rtedocmeta");
		if (metaElem == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return metadata;
		}

		NamedNodeMap attrs = metaElem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			// Each attribute with "rte" in its name is stored under the name minus its first three
			// characters, so "rteauthor" becomes key "author".
			if (attr.getNodeName().indexOf("rte") != -1) {
				metadata.put(attr.getNodeName().substring(3), attr.getNodeValue());
			}
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return metadata;
	}

	/**
	 * Keeps the caller's map itself and writes each entry onto the rtedocmeta element as an "rte"
	 * prefixed attribute, for example author=x as rteauthor="x". Keys and values must be Strings.
	 */
	public void setMetadata(HashMap md) {
		String method_Name = "setMetadata";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		metadata = md;
		Element metaElem = webBrowser.getDocument().getElementById("rtedocmeta");
		// When the element is missing, a meta element with that id is created and appended to the
		// first head element.
		if (metaElem == null) {
			metaElem = webBrowser.getDocument().createElement("meta");
			metaElem.setAttribute("id", "rtedocmeta");
			NodeList elems = webBrowser.getDocument().getElementsByTagName("head");
			if (elems == null) {
				logger.logp(level, CLZ_Name, method_Name, RETURN);
				return;
			}
			Node head = elems.item(0);
			metaElem = (Element) head.appendChild(metaElem);
		}

		// the attribute map is live, so walk it backwards while removing
		NamedNodeMap attrs = metaElem.getAttributes();
		for (int i = attrs.getLength() - 1; i >= 0; i--) {
			Node attr = attrs.item(i);
			if (attr.getNodeName().indexOf("rte") != -1) {
				metaElem.removeAttribute(attr.getNodeName());
			}
		}
		// Old rte attributes are gone by now, so only the map's entries remain.
		Iterator keys = metadata.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = (String) metadata.get(key);
			metaElem.setAttribute("rte" + key, value);
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Replaces the selected contents with element; dirty is set only when the insert succeeds, and
	 * failures go to handleRTEFault.
	 */
	public void insertHTMLElementAtCursor(Element element) {
		try {
			this.insertNodeAtSelection(element);
			dirty = true;
		} catch (Exception rteEx) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg37, rteEx);
		}
	}

	public void insertHTMLElement(Element parent, Element elem) throws RTEException {
		try {
			parent.appendChild(elem);
			dirty = true;
		} catch (Exception rteEx) {
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg38, rteEx);
		}
	}

	/**
	 * An unknown id leaves the document and the dirty flag unchanged.
	 */
	public void removeHTMLElementByID(String id) {
		Element elem = htmlDoc.getElementById(id);
		if (elem == null)
			return;
		elem.getParentNode().removeChild(elem);
		dirty = true;
	}

	public void insertTableColumnLeft() {
		InsertColumn(true);
	}

	public void insertTableColumnRight() {
		InsertColumn(false);
	}

	/**
	 * Deletes every selected column from each row of the table at the caret and then evens out the
	 * widths.
	 */
	public void deleteTableColumn() {

		HTMLTableElement currentTable = getCurrentTableElement();

		// With just a caret both indexes are that cell's column, so a single column is deleted.
		int firstSelectionColIndex = getCurrentSelectionColIndex(true);
		int lastSelectionColIndex = getCurrentSelectionColIndex(false);

		// Each deletion shifts later cells left, so the first index is deleted last minus first
		// plus one times: columns 1 and 2 of a four-cell row go with two calls of deleteCell(1).
		for (int i = 0; i < currentTable.getRows().getLength(); i++) {
			HTMLTableRowElement rowElem = (HTMLTableRowElement) currentTable.getRows().item(i);
			for (int j = firstSelectionColIndex; j <= lastSelectionColIndex; j++) {
				// Rows too short to reach the first index are left alone.
				if (rowElem.getCells().getLength() > firstSelectionColIndex) {
					rowElem.deleteCell(firstSelectionColIndex);
					dirty = true;
				}
			}
		}
		resizeTable();
	}

	/**
	 * isFirst picks the lowest or highest column index of the selected cells.
	 */
	private int getCurrentSelectionColIndex(boolean isFirst) {
		String method_Name = "getCurrentSelectionColIndex";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		Node node = range.getStartContainer();
		String strName = node.getNodeName();
		int currentColIndex = -1;

		// A selection starting at a row element is a cell selection: each cell wholly inside it is
		// checked in order, and -1 comes back when none is.
		if (strName.equalsIgnoreCase("tr")) {
			HTMLTableRowElement rowElem = (HTMLTableRowElement) node;
			for (int i = 0; i < rowElem.getCells().getLength(); i++) {
				if (sel.containsNode(rowElem.getCells().item(i), true)) {
					currentColIndex = i;
					if (isFirst) {
						logger.logp(level, CLZ_Name, method_Name, RETURN);
						return currentColIndex;
					}
				}
			}
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return currentColIndex;
		} else {
			// Otherwise the start is inside a cell, found by walking up the parents, and its index
			// serves as both first and last.
			HTMLTableCellElement currentCell = null;
			while (node != null) {
				if (node instanceof HTMLTableCellElement) {
					currentCell = (HTMLTableCellElement) node;
					break;
				} else {
					node = node.getParentNode();
				}
			}
			logger.logp(level, CLZ_Name, method_Name, RETURN);

			return currentCell.getCellIndex();
		}
	}

	/**
	 * Finds the row and cell index of the selection start, like getCurrentSelectionColIndex, and
	 * removes all selection ranges as a side effect.
	 */
	private ColumnInfo getCellIndex() {

		String method_Name = "getCellIndex";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		Node node = range.getStartContainer();
		String strName = node.getNodeName();
		int currentCellIndex = 0;
		HTMLTableRowElement rowElem = null;

		// A row selection with no cell inside it falls through with index 0 of that row.
		if (strName.equalsIgnoreCase("tr")) {
			rowElem = (HTMLTableRowElement) node;
			for (int i = 0; i < rowElem.getCells().getLength(); i++) {
				if (sel.containsNode(rowElem.getCells().item(i), true)) {
					currentCellIndex = i;
					sel.removeAllRanges();
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return new ColumnInfo(rowElem, currentCellIndex);
				}
			}
		} else {

			HTMLTableCellElement currentCell = null;
			while (node != null) {
				if (node instanceof HTMLTableCellElement) {
					currentCell = (HTMLTableCellElement) node;
					break;
				} else {
					node = node.getParentNode();
				}
			}

			currentCellIndex = currentCell.getCellIndex();
			rowElem = (HTMLTableRowElement) currentCell.getParentNode();
		}

		sel.removeAllRanges();
		logger.logp(level, CLZ_Name, method_Name, RETURN);
		return new ColumnInfo(rowElem, currentCellIndex);
	}

	/**
	 * Pairs the row of the selection with the cell index inside it.
	 */
	private class ColumnInfo {
		private Node currentRow;

		int currentCellIndex;

		public ColumnInfo(Node row, int idx) {
			currentRow = row;
			currentCellIndex = idx;
		}

		public int getCurrentCellIndex() {
			return currentCellIndex;
		}

		public Node getCurrentRow() {
			return currentRow;
		}
	}

	/**
	 * Adds one cell to each row of the table at the caret, left or right of the selected column.
	 */
	private void InsertColumn(boolean isLeft) {

		String method_Name = "InsertColumn";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		// The range is saved first because getCellIndex clears the selection; it is put back at
		// the end.
		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);

		ColumnInfo colInfo = getCellIndex();
		int currentCellIndex = colInfo.getCurrentCellIndex();
		Node currentRow = colInfo.getCurrentRow();
		// Row, then section, then table: the row must sit directly in a section such as tbody.
		HTMLTableElement tableElem = (HTMLTableElement) currentRow.getParentNode().getParentNode();

		for (int i = 0; i < tableElem.getRows().getLength(); i++) {
			HTMLTableRowElement rowElem = (HTMLTableRowElement) tableElem.getRows().item(i);
			// Rows too short to have the column are skipped.
			if (rowElem.getCells().getLength() > currentCellIndex) {
				HTMLTableCellElement cellElem = (HTMLTableCellElement) rowElem.getCells().item(
						currentCellIndex);
				Element newCell = createNewCell(cellElem);

				// Each new cell copies the attributes of the cell it sits beside and holds one br.
				if (isLeft)
					rowElem.insertBefore(newCell, cellElem);
				else {
					if (rowElem.getCells().getLength() == currentCellIndex + 1) {
						rowElem.appendChild(newCell);
					} else {
						cellElem = (HTMLTableCellElement) rowElem.getCells().item(currentCellIndex + 1);
						rowElem.insertBefore(newCell, cellElem);
					}
				}
				dirty = true;
			}
		}
		// The caret is restored collapsed to the end of the saved range.
		sel.addRange(range);
		sel.collapseToEnd();
		resizeTable();
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Spreads the width evenly over each row of the table at the caret, as in insertTable. A row
	 * with no cells is left as it is.
	 */
	private void resizeTable() {
		String method_Name = "resizeTable";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		HTMLTableElement currentTable = getCurrentTableElement();
		HTMLCollection rows = currentTable.getRows();

		for (int i = 0; i < rows.getLength(); i++) {
			HTMLTableRowElement row = (HTMLTableRowElement) rows.item(i);
			HTMLCollection cells = row.getCells();

			int columnCount = cells.getLength();
			if (columnCount == 0)
				continue;
			// For 6 cells each gets 100/6 = 16% and the last 16 + 100 % 6 = 20%, which adds up to
			// 100%.
			int width = 100 / columnCount;
			int remain = width + 100 % columnCount;
			String s_width = String.valueOf(width) + "%";
			String s_remain = String.valueOf(remain) + "%";

			for (int j = 0; j < columnCount; j++) {
				JHTMLElement tdElem = (JHTMLElement) cells.item(j);
				if (j != columnCount - 1)
					tdElem.setAttribute("width", s_width);
				else
					tdElem.setAttribute("width", s_remain);
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * The new row copies the current row's attributes and each cell's attributes, and goes
	 * directly above it in the same section.
	 */
	public void insertTableRowAbove() {

		String method_Name = "insertTableRowAbove";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		HTMLTableRowElement currentRow = getCurrentRow();
		Element newRow = createNewRow(currentRow);
		Node container = currentRow.getParentNode();
		container.insertBefore(newRow, currentRow);
		dirty = true;
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void insertTableRowBelow() {

		String method_Name = "insertTableRowBelow";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		HTMLTableRowElement currentRow = getCurrentRow();
		Element newRow = createNewRow(currentRow);
		Node container = currentRow.getParentNode();
		// The next sibling may be a text node; inserting before it still places the new row right
		// after the current one.
		Node prevRow = currentRow.getNextSibling();

		if (prevRow != null)
			container.insertBefore(newRow, prevRow);
		else
			container.appendChild(newRow);

		dirty = true;
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Deletes every row from the first to the last selection range.
	 */
	public void deleteTableRow() {

		String method_Name = "deleteTableRow";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		HTMLTableElement currentTable = getCurrentTableElement();

		if (currentTable == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}

		// Row indexes count within the whole table, the same numbering deleteRow uses.
		int firstSelectionRowIndex = getCurrentSelectionRowIndex(true);
		int lastSelectionRowIndex = getCurrentSelectionRowIndex(false);

		// Each deletion shifts later rows up, so the first index is deleted again: rows 2 to 4 go
		// with three calls of deleteRow(2).
		for (int i = firstSelectionRowIndex; i <= lastSelectionRowIndex; i++)
			currentTable.deleteRow(firstSelectionRowIndex);

		dirty = true;

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Walks up from the selection start to the nearest table, or null when it is outside any
	 * table.
	 */
	private HTMLTableElement getCurrentTableElement() {
		String method_Name = "getCurrentTableElement";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		Node node = range.getStartContainer();

		while (node != null) {
			if (node instanceof HTMLTableElement) {
				logger.logp(level, CLZ_Name, method_Name, RETURN);
				return (HTMLTableElement) node;
			} else {
				node = node.getParentNode();
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return null;
	}

	/**
	 * isStart reads the first selection range, otherwise the last, and walks up from its start to
	 * the enclosing row.
	 */
	private int getCurrentSelectionRowIndex(boolean isStart) {
		String method_Name = "getCurrentSelectionRowIndex";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JSelection sel = htmlWin.getSelection();
		JRange range = null;
		try {
			if (isStart)
				range = sel.getRangeAt(0);
			else
				range = sel.getRangeAt(sel.getRangeCount() - 1);
		} catch (JDOMException ex) {
			logger.logp(level, CLZ_Name, method_Name, THROW, ex);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg39, ex);
		}
		Node node = range.getStartContainer();

		HTMLTableRowElement currentRow = null;
		while (node != null) {
			if (node instanceof HTMLTableRowElement) {
				currentRow = (HTMLTableRowElement) node;
				break;
			} else {
				node = node.getParentNode();
			}
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return currentRow.getRowIndex();
	}

	/**
	 * Walks up by node name until it reaches a "tr" element.
	 */
	private HTMLTableRowElement getCurrentRow() {
		String method_Name = "getCurrentRow";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		Node currentRow = range.getStartContainer();
		String strName = currentRow.getNodeName();

		while (!strName.equalsIgnoreCase("tr")) {
			currentRow = currentRow.getParentNode();
			strName = currentRow.getNodeName();
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return (HTMLTableRowElement) currentRow;
	}

	/**
	 * Copies the row's attributes and gives it one new cell per current cell, each with that
	 * cell's attributes and a single br.
	 */
	private Element createNewRow(HTMLTableRowElement currentRow) {

		String method_Name = "createNewRow";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		int colNum = currentRow.getCells().getLength();
		Element newRow = htmlDoc.createElement("tr");
		for (int i = 0; i < currentRow.getAttributes().getLength(); i++) {
			Attr attr = (Attr) currentRow.getAttributes().item(i);
			newRow.setAttribute(attr.getName(), attr.getValue());
		}
		for (int i = 0; i < colNum; i++) {
			HTMLTableCellElement cellElem = (HTMLTableCellElement) currentRow.getCells().item(i);
			Element newCell = createNewCell(cellElem);
			newRow.appendChild(newCell);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return newRow;
	}

	/**
	 * Every attribute of cellElem is copied as is; no content of the old cell is copied.
	 */
	private Element createNewCell(HTMLTableCellElement cellElem) {
		String method_Name = "createNewCell";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Element newCell = htmlDoc.createElement("td");
		Element brElem = htmlDoc.createElement("br");

		for (int j = 0; j < cellElem.getAttributes().getLength(); j++) {
			Attr attr = (Attr) cellElem.getAttributes().item(j);
			newCell.setAttribute(attr.getName(), attr.getValue());
		}
		newCell.appendChild(brElem);

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return newCell;
	}

	/**
	 * getDirection gives only 1 or -1, so negating it switches between left to right and right to
	 * left.
	 */
	public void bidi() {
		this.setDirection(-this.getDirection());
	}

	public void focus() throws RTEException {
		if (htmlWin != null && htmlDoc != null) {
			htmlWin.focus();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	private Node getCursorPositionNode() throws RTEException {
		String method_Name = "getCursorPositionNode";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Node retNode = null;
		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		Node container = range.getStartContainer();
		int pos = range.getStartOffset();
		if (container.getNodeType() == Node.TEXT_NODE) {
			Node textNode = container;
			retNode = textNode.getParentNode();
		} else {
			retNode = container.getChildNodes().item(pos);
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN, retNode);

		return retNode;
	}

	private void setCursorPosition(Node node, int offset) throws RTEException {
		String method_Name = "setCursorPosition";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		try {
			JSelection sel = htmlWin.getSelection();
			JRange newRange = (JRange) htmlDoc.createRange();
			newRange.setStart(node, offset);
			sel.addRange(newRange);
			sel.collapseToEnd();
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg32, e);
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private void fireDragStart() {
		String method_Name = "fireDragStart";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		RTEEvent event = new RTEEvent();
		event.setType(3);
		for (int i = 0; i < dragStartListeners.size(); i++) {
			try {
				RTEEventListener lis = (RTEEventListener) dragStartListeners.get(i);
				lis.handleEvent(event);
			} catch (Exception e) {
				logger.logp(level, CLZ_Name, method_Name, THROW, e);
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg11, e);
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private void fireDragOver() {
		String method_Name = "fireDragOver";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		RTEEvent event = new RTEEvent();
		event.setType(4);
		for (int i = 0; i < dragOverListeners.size(); i++) {
			try {
				RTEEventListener lis = (RTEEventListener) dragOverListeners.get(i);
				lis.handleEvent(event);
			} catch (Exception e) {
				logger.logp(level, CLZ_Name, method_Name, THROW, e);
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg10, e);
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private void fireDrop() {

		String method_Name = "fireDrop";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		RTEEvent event = new RTEEvent();
		event.setType(5);
		for (int i = 0; i < dropListeners.size(); i++) {
			try {
				RTEEventListener lis = (RTEEventListener) dropListeners.get(i);
				lis.handleEvent(event);
			} catch (Exception e) {
				logger.logp(level, CLZ_Name, method_Name, THROW, e);
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg12, e);
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private void fireCut() {

		String method_Name = "fireCut";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		dirty = true;
		RTEEvent event = new RTEEvent();
		event.setType(6);
		for (int i = 0; i < cutListeners.size(); i++) {
			try {
				RTEEventListener lis = (RTEEventListener) cutListeners.get(i);
				lis.handleEvent(event);
			} catch (Exception e) {
				logger.logp(level, CLZ_Name, method_Name, THROW, e);
				RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg09, e);
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void addDragStartListener(RTEEventListener lis) {
		String method_Name = "addDragStartListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , lis);
		dragStartListeners.add(lis);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void addDragOverListener(RTEEventListener lis) {
		String method_Name = "addDragOverListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , lis);
		dragOverListeners.add(lis);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void addDropListener(RTEEventListener lis) {
		String method_Name = "addDropListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , lis);
		dropListeners.add(lis);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void addCutListener(RTEEventListener lis) {
		String method_Name = "addCutListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , lis);
		cutListeners.add(lis);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void addPasteListener(RTEEventListener lis) {
		String method_Name = "addPasteListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , lis);
		pasteListeners.add(lis);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Only 1 (ltr) and -1 (rtl) change the body; any value still marks the editor dirty and
	 * notifies cursor listeners, even in read-only mode.
	 */
	public void setDirection(int value) {
		JHTMLElement body = (JHTMLElement) htmlDoc.getBody();

		if (body == null)
			return;

		if (value == 1) {
			body.setDir("ltr");
		}

		if (value == -1) {
			body.setDir("rtl");
		}
		dirty = true;

		fireCursorInfoChangedEvent();

	}
	/**
	 * When there is no body, the widget's SWT.LEFT_TO_RIGHT or SWT.RIGHT_TO_LEFT style bit decides.
	 * Otherwise the body's dir attribute is used, and left to right is the default.
	 */
	public int getDirection() {
		JHTMLElement body =(JHTMLElement) htmlDoc.getBody();
		if (body == null){
			if(SWT.LEFT_TO_RIGHT == (getStyle() & SWT.LEFT_TO_RIGHT))
				return 1;
			else if(SWT.RIGHT_TO_LEFT == (getStyle() & SWT.RIGHT_TO_LEFT))
				return -1;
			return 1;
		}

		String dir = body.getDir();
		if("ltr".equals(dir))
			return 1;
		else if("rtl".equals(dir))
			return -1;

		return 1;
	}

	/**
	 * Text shorter than 2 characters, empty or null, is replaced by the whole document's text,
	 * read by selecting everything; the selection is then cleared, not restored.
	 */
	public String getSelectedText() {
		String spellTxt = htmlDoc.getSelection();
		if (spellTxt == null || spellTxt.length() < 2) {
			selectAll();
			spellTxt = htmlDoc.getSelection();
			htmlWin.getSelection().removeAllRanges();
			unselect();
		}
		return spellTxt;
	}

	/**
	 * Overrides the SWT method: the listener is kept in keylisteners only, so it hears keys from
	 * the document handlers instead of SWT, and an equal listener is added once.
	 */
	public void addKeyListener(KeyListener listener) {
		String method_Name = "addKeyListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (keylisteners == null)
			keylisteners = new Vector();

		if (!keylisteners.contains(listener)) {
			keylisteners.addElement(listener);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void removeKeyListener(KeyListener listener) {
		String method_Name = "removeKeyListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (keylisteners != null && keylisteners.contains(listener))
			keylisteners.removeElement(listener);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Adds keypress and keyup handlers to the document that apply editor shortcuts, pass keys on
	 * to keylisteners and drive cursor events and background spell checking.
	 */
	private void initEventTransfer() {
		String method_Name = "initEventTransfer";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		try {
			// transfer keypress
			addSystemDocumentEventListener("keypress", new EventListener() {
				// Handles key presses from the document as shortcuts first, then as SWT key events
				// for keylisteners.
				public void handleEvent(Event evt) {
					String method_Name = "initEventTransfer::addSystemDocumentEventListener(keypress)::handleEvent";
					logger.logp(level, CLZ_Name, method_Name, ENTRY);
					if (evt.getType().equalsIgnoreCase("keypress")) {
						JKeyEvent keyEvt = (JKeyEvent) evt;
						// Ctrl+V runs this class's paste, with its listeners and spell check, and
						// stops the browser's own paste.
						if (keyEvt.getCtrlKey()) {
							if ((char) keyEvt.getCharCode() == 'v' || (char) keyEvt.getCharCode() == 'V') {
								paste();
								evt.preventDefault();
							}
							// Ctrl+X only notifies cut listeners; the browser still performs the
							// cut.
							if ((char) keyEvt.getCharCode() == 'x' || (char) keyEvt.getCharCode() == 'X') {
								fireCut();
							}
							// Ctrl with lowercase b, u or i applies the format and returns before
							// keylisteners hear the key; only the underline case stops the
							// browser's default action.
							if ((char) keyEvt.getCharCode() == 'b') {
								bold();
								logger.logp(level, CLZ_Name, method_Name, RETURN);
								return;
							}
							if ((char) keyEvt.getCharCode() == 'u') {
								underline();
								evt.preventDefault();
								logger.logp(level, CLZ_Name, method_Name, RETURN);
								return;
							}
							if ((char) keyEvt.getCharCode() == 'i') {
								italic();
								logger.logp(level, CLZ_Name, method_Name, RETURN);
								return;
							}
						}
						// Each listener gets a fresh SWT event with the char code, key code and no
						// modifier bits; one that clears doit stops the browser's default action,
						// but later listeners are still called.
						for (int i = 0; i < keylisteners.size(); i++) {
							KeyListener kl = (KeyListener) keylisteners.elementAt(i);
							org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
							event.character = (char) keyEvt.getCharCode();
							event.keyCode = keyEvt.getKeyCode();
							event.stateMask = 0;
							event.widget = webBrowser;
							KeyEvent ke = new KeyEvent(event);
							kl.keyPressed(ke);
							if (!ke.doit) {
								evt.preventDefault();
								evt.stopPropagation();
							}
						}
					}
					logger.logp(level, CLZ_Name, method_Name, RETURN);
				}
			});

			// transfer keyup
			addSystemDocumentEventListener("keyup", new EventListener() {
				// Handles key releases: passes them to keylisteners with modifier bits, then
				// updates cursor listeners and background spell marks.
				public void handleEvent(Event evt) {
					String method_Name = "initEventTransfer::addSystemDocumentEventListener(keyup)::handleEvent";
					logger.logp(level, CLZ_Name, method_Name, ENTRY);
					if (evt.getType().equals("keyup")) {
						JKeyEvent keyEvt = (JKeyEvent) evt;

						for (int i = 0; i < keylisteners.size(); i++) {
							KeyListener kl = (KeyListener) keylisteners.elementAt(i);
							org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
							// character here is the key code cast to char, unlike the char code
							// used on keypress.
							event.character = (char) keyEvt.getKeyCode();
							event.keyCode = keyEvt.getKeyCode();
							event.stateMask = 0;
							if (keyEvt.getCtrlKey())
								event.stateMask |= SWT.CTRL;
							if (keyEvt.getShiftKey())
								event.stateMask |= SWT.SHIFT;
							if (keyEvt.getAltKey())
								event.stateMask |= SWT.ALT;
							event.widget = webBrowser;
							KeyEvent ke = new KeyEvent(event);
							kl.keyReleased(ke);
						}

						// cursor moved
						if (!isReadOnly && cursorInfoChangedListeners != null
								&& cursorInfoChangedListeners.size() > 0) {
							// Cursor listeners hear only deletion and caret movement keys.
							int keyCode = keyEvt.getKeyCode();
							switch (keyCode) {
								case VK_BACK: // BackSpace Key
								case VK_DELETE: // Delete Key
								case VK_PRIOR: // PageUP Key
								case VK_NEXT: // PageDown Key
								case VK_END: // End Key
								case VK_HOME: // Home Key
								case VK_LEFT: // Left Key
								case VK_UP: // Up Key
								case VK_RIGHT: // Right Key
								case VK_DOWN: // Down Key
									fireCursorInfoChangedEvent();
									break;
							}
						}
						// background spell checking
						if (!isReadOnly && enableBackgroundSpellchecking) {
							// Return, Tab and Space end a word, so the text at the caret is
							// checked again.
							int keyCode = keyEvt.getKeyCode();
							boolean isReturnKey = false;
							switch (keyCode) {
								case VK_RETURN: // Return key
									isReturnKey = true;
									// fall through
								case VK_TAB: // Tab
								case VK_SPACE: // Space
									int style = BACKGROUNDSPELLCHECKING_CHECK;
									Node curNode = getCursorPositionNode();
									// After Return the caret may sit in a marked span split off
									// from the previous paragraph; both parts are updated, the
									// nearest ancestor with text is unwrapped if marked, and the
									// previous block with text is checked too.
									if (isReturnKey) {
										if (curNode.getParentNode() != null) {
											if (isMisspelledNode(curNode)) {
												Node previousNode = getPreviousParagraphNode(curNode);
												previousNode = getMisspeltChildNode(previousNode);
												if (previousNode != null) {
													invokeBackgroundSpellchecking(previousNode,
															BACKGROUNDSPELLCHECKING_UPDATE, null);
													invokeBackgroundSpellchecking(curNode,
															BACKGROUNDSPELLCHECKING_UPDATE, null);
												}
											}

											curNode = getRightParentNode(curNode);
											if (isMisspelledNode(curNode))
												arrangeNodes(curNode);
											if (findPreviousNodeBeforeReturn(curNode) != null)
												invokeBackgroundSpellchecking(
														findPreviousNodeBeforeReturn(curNode), style, null);
										}
									}
									invokeBackgroundSpellchecking(curNode, style, null);
									break;
							}
							// Punctuation keys also end a word and check the text at the caret.
							switch (keyCode) {
								case KEY_SEMICOLON: // ;
								case KEY_EQUAL: // =
								case KEY_RULE: // -
								case KEY_COMMA: // ,
								case KEY_PERIOD: // .
								case KEY_SLASH: // /
								case KEY_DOT: // `
								case KEY_LEFTBRACKET: // [
								case KEY_BACKSLASH: // \
								case KEY_RIGHTBRACKET: // ]
								case KEY_SINGLEQUOTE: // '
									int style = BACKGROUNDSPELLCHECKING_CHECK;
									Node curNode = getCursorPositionNode();
									invokeBackgroundSpellchecking(curNode, style, null);
									break;
							}
							// Letters, Delete, Space and the punctuation keys update a marked span
							// at the caret, so a key can cause both a check and an update.
							char chars = (char) keyEvt.getKeyCode();
							if ((chars >= 'a' && chars <= 'z') || (chars >= 'A' && chars <= 'Z')
									|| keyCode == VK_DELETE || keyCode == KEY_COMMA || keyCode == KEY_DOT
									|| keyCode == KEY_PERIOD || keyCode == KEY_SLASH || keyCode == KEY_SEMICOLON
									|| keyCode == KEY_BACKSLASH || keyCode == KEY_SINGLEQUOTE
									|| keyCode == KEY_EQUAL || keyCode == KEY_RULE || keyCode == KEY_LEFTBRACKET
									|| keyCode == KEY_RIGHTBRACKET || keyCode == VK_SPACE) {
								int style = BACKGROUNDSPELLCHECKING_UPDATE;
								Node curNode = getCursorPositionNode();
								invokeBackgroundSpellchecking(curNode, style, null);
							}
							// Backspace cleans a marked span at the caret, merging it with a
							// marked span just before it.
							if (keyCode == VK_BACK) {
								int style = BACKGROUNDSPELLCHECKING_CLEAN;
								Node curNode = getCursorPositionNode();
								invokeBackgroundSpellchecking(curNode, style, null);
							}
						}
					}
					logger.logp(level, CLZ_Name, method_Name, RETURN);
				}
				// Unwraps a marked span: children are moved one at a time from index 0, since the
				// live list shrinks as each child moves, then the span is removed and the parent
				// is checked again.
				private void arrangeNodes(Node parentNode) {
					if (isMisspelledNode(parentNode) && parentNode.getParentNode() != null) {
						Node parent = parentNode.getParentNode();
						NodeList children = parentNode.getChildNodes();
						int len = children.getLength();
						for (int i = 0; i < len; i++) {
							parent.insertBefore(children.item(0), parentNode);
						}
						parent.removeChild(parentNode);
						markedMispelledWord(parent);
					}
				}
				// Returns the previous sibling when it has non-blank text, otherwise null; stops
				// at the body.
				private Node findPreviousNodeBeforeReturn(Node node) {
					if (node != null && !(node instanceof JHTMLBodyElement)) {
						Node previousNode = node.getPreviousSibling();
						if (!getDocContent(previousNode).trim().equals(""))
							return previousNode;
						else
							return null;
					} else {
						return null;
					}
				}
			});
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg26, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Scans children from the last one back and returns the last marked span, or null.
	 */
	private Node getMisspeltChildNode(Node node) {
		if (node == null)
			return null;
		NodeList children = node.getChildNodes();
		int len = children.getLength();
		Node child;
		for (int i = len - 1; i >= 0; i--) {
			child = children.item(i);
			if (isMisspelledNode(child))
				return child;
		}
		return null;
	}

	/**
	 * Walks up to the nearest paragraph and returns its previous sibling; reaching the body first
	 * gives null.
	 */
	private Node getPreviousParagraphNode(Node node) {
		if (node == null)
			return null;
		else {
			Node parent = node;
			while (node.getParentNode() != null) {
				parent = parent.getParentNode();
				if (parent instanceof JHTMLParagraphElement) {
					return parent.getPreviousSibling();
				} else if (parent instanceof JHTMLBodyElement)
					break;
			}
			return null;
		}
	}

	/**
	 * Climbs while the ancestor's text is blank and stops at the body, so it returns the nearest
	 * ancestor that holds text.
	 */
	private Node getRightParentNode(Node node) {
		Node parent = node.getParentNode();
		while (parent != null && (getDocContent(parent).trim().equalsIgnoreCase(""))) {
			parent = parent.getParentNode();
			if (parent instanceof JHTMLBodyElement)
				return parent;
		}
		return parent;
	}

	/**
	 * Key codes compared with the DOM event's key code in the keyup handler.
	 */
	private final static int VK_BACK = 8; // BackSpace Key

	private final static int VK_PRIOR = 33; // PageUP Key

	private final static int VK_NEXT = 34; // PageDowm Key

	private final static int VK_END = 35; // End Key

	private final static int VK_HOME = 36; // Home Key

	private final static int VK_LEFT = 37; // Left Key

	private final static int VK_UP = 38; // Up Key

	private final static int VK_RIGHT = 39; // Right Key

	private final static int VK_DOWN = 40; // Down Key

	private final static int VK_DELETE = 46; // Delete Key

	private final static int VK_SPACE = 32; // Space

	private final static int VK_RETURN = 13; // Return key

	private final static int VK_TAB = 9; // Tab

	private final static int KEY_COMMA = 188; // ,

	private final static int KEY_DOT = 192; // `

	private final static int KEY_PERIOD = 190; // .

	private final static int KEY_SLASH = 191; // /

	private final static int KEY_SEMICOLON = 59; // ;

	private final static int KEY_BACKSLASH = 220; // \

	private final static int KEY_SINGLEQUOTE = 222; // '

	private final static int KEY_EQUAL = 61; // =

	private final static int KEY_RULE = 109; // -

	private final static int KEY_LEFTBRACKET = 219; // [

	private final static int KEY_RIGHTBRACKET = 221; // ]

	/**
	 * Creates the dialog checker once with the platform locale, then returns the result of
	 * initialising it on every call.
	 */
	private boolean initRTESpellChecker() {
		if (rteSpellChecker == null) {
			rteSpellChecker = new RTESpellChecker(webBrowser.getShell(), Platform.getNL(), this);
		}

		return rteSpellChecker.initSpellChecker();
	}
	
	/**
	 * Runs the checker only when it initialises, using localeCode for the dictionary.
	 */
	public void doCheckSpelling() {
		if (initRTESpellChecker()) {
			rteSpellChecker.setDictionaryLocaleCode(localeCode);
			rteSpellChecker.invokeSpellChecker();
		}
	}
	
	/**
	 * Takes effect at the next doCheckSpelling, and for background checking only when it is next
	 * turned on.
	 */
	public void setSpellCheckerLocale(String sLocaleCode) {
		localeCode = sLocaleCode;
	}

	/**
	 * Uses the first range only: start offset 3 and end offset 7 give length 4 and so true; any
	 * failure, including having no range, gives false.
	 */
	public boolean doesSelectionExists() {
		try {
			int selLength = htmlWin.getSelection().getRangeAt(0).getEndOffset()
					- htmlWin.getSelection().getRangeAt(0).getStartOffset();
			if (selLength > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			logger.logp(Level.FINE, CLZ_Name, "doesSelectionExists", "DOMException", e);
			return false;
		}
	}

	/**
	 * Always returns true, whatever the browser's forceFocus did.
	 */
	public boolean forceFocus() {
		webBrowser.forceFocus();

		return true;
	}

	/**
	 * Saves every selection range, selects all, reads the selected text and puts the saved ranges
	 * back, so unlike getSelectedText the selection survives.
	 */
	public String getDocumentContentInPlainText() {
		JSelection jselect = htmlWin.getSelection();
		int rangeCount = jselect.getRangeCount();
		JRange[] rangeStore = new JRange[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			rangeStore[i] = jselect.getRangeAt(i);
		}

		String spellTxt = null;
		htmlWin.getSelection().removeAllRanges();
		selectAll();
		spellTxt = htmlDoc.getSelection();
		htmlWin.getSelection().removeAllRanges();

		unselect();

		for (int i = 0; i < rangeCount; i++) {
			jselect.addRange(rangeStore[i]);
		}

		return spellTxt;
	}

	public void disableDefaultDropHandler() {
	}

	/**
	 * Collects text recursively: text nodes as they are, a br as a space, a paragraph as a space
	 * plus its text. Under body, <p>ab<br>cd</p> gives " ab cd"; the spell checker's word
	 * positions are offsets into this string.
	 */
	private String getDocContent(Node parent) {
		String method_Name = "getDocContent";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , parent);
		String retVal = "";
		if (parent == null || parent.getChildNodes() == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN, retVal);
			return retVal;
		}
		for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
			if (parent.getChildNodes().item(i) != null) {
				if (parent.getChildNodes().item(i).getNodeType() == Node.TEXT_NODE) {
					retVal = retVal + parent.getChildNodes().item(i).getNodeValue();
				} else if (parent.getChildNodes().item(i) instanceof JHTMLBRElement) {
					retVal = retVal + " ";
				} else if (parent.getChildNodes().item(i) instanceof JHTMLParagraphElement) {
					retVal = retVal + " " + getDocContent(parent.getChildNodes().item(i));
				} else {
					retVal = retVal + getDocContent(parent.getChildNodes().item(i));
				}
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN, retVal);
		return retVal;
	}

	/**
	 * Puts the caret at the start of the body's first child.
	 */
	private void resetCursor() {
		String method_Name = "resetCursor";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		setCursorPosition(webBrowser.getDocument().getBody().getFirstChild(), 0);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}
	/**
	 * Set by enableBackgroundSpellchecking; paste, getSourceContent, setSourceContent, replace and
	 * the keyup handler check it.
	 */
	private boolean enableBackgroundSpellchecking;

	/**
	 * Context menu handler added while background checking is on: for a marked word it shows
	 * suggestions and ignore and auto correct items in place of the browser's menu.
	 */
	private class DefaultRTEEventListener implements EventListener {
		// The menu of the last right-click, disposed when the next one opens
		private Menu spellMenu;

		public void handleEvent(Event evt) {

			String method_Name = "DefaultRTEEventListener::handleEvent";
			logger.logp(level, CLZ_Name, method_Name, ENTRY);

			// The node at the caret: the parent element of caret text, or the child at the caret
			// offset.
			Node curNode = getCursorPositionNode();

			// A word set to Ignore keeps its mark but gets no menu.
			if (((JHTMLElement) curNode).hasAttribute("IGNORED")) {
				logger.logp(level, CLZ_Name, method_Name, RETURN);
				return;
			}

			if (((JHTMLElement) curNode).hasAttribute(MISSPELLED_TAG)) {

				if (spellMenu != null)
					spellMenu.dispose();
				Menu menu = spellMenu = new Menu(webBrowser.getShell());
				// Suggestions are stored "/" separated; none gives one disabled item with the
				// no-suggestions text.
				String allSuggestions = ((JHTMLElement) curNode).getAttribute("SUGGESTIONS");
				String[] suggestions;
				if (allSuggestions == null || allSuggestions.equals(""))// this means there is no suggestions
				{
					suggestions = new String[1];
					suggestions[0] = MISSPELLING_NO_SUGGESTIONS;
				} else {
					suggestions = split(allSuggestions, "/");
				}
				for (int suggestionIndex = 0; suggestionIndex < suggestions.length; suggestionIndex++) {
					final String suggestion = suggestions[suggestionIndex];
					MenuItem menuItem = new MenuItem(menu, 0);
					menuItem.setText(suggestion);
					if (suggestion.equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS))
						menuItem.setEnabled(false);
					// Choosing a suggestion replaces the marked node at the caret with that text.
					menuItem.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent event) {

							Node curNode = getCursorPositionNode();
							invokeBackgroundSpellchecking(curNode, BACKGROUNDSPELLCHECKING_CORRECT, suggestion);
						}

						public void widgetDefaultSelected(SelectionEvent event) {
						}
					});
				}
				MenuItem menuItem = new MenuItem(menu, SWT.SEPARATOR);
				menuItem = new MenuItem(menu, 0);
				menuItem.setText(RTENLS.rteBgSpellChecker_Ignore);
				// Ignore keeps the span but sets IGNORED and removes its class, so the underline
				// style no longer matches it.
				menuItem.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent event) {
						Node curNode = getCursorPositionNode();
						invokeBackgroundSpellchecking(curNode, BACKGROUNDSPELLCHECKING_CLEAN, "Ignore");
					}

					public void widgetDefaultSelected(SelectionEvent event) {
					}
				});
				menuItem = new MenuItem(menu, 0);
				menuItem.setText(RTENLS.rteBgSpellChecker_IgnoreAll);
				// Ignore All adds the text to the ignore list, cleans this node and unwraps every
				// other marked occurrence through ignoreAll.
				menuItem.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent event) {
						Node curNode = getCursorPositionNode();
						String nodeValue = getDocContent(curNode);
						BackgroundSpellchecking_Ignore_Words.add(nodeValue);
						invokeBackgroundSpellchecking(curNode, BACKGROUNDSPELLCHECKING_CLEAN, null);
						ignoreAll(nodeValue);
					}

					public void widgetDefaultSelected(SelectionEvent event) {
					}
				});
				menuItem = new MenuItem(menu, SWT.SEPARATOR);
				menuItem = new MenuItem(menu, SWT.CASCADE);
				menuItem.setText(RTENLS.rteBgSpellChecker_AutoCorrect);
				// Each auto correct item corrects this node, remembers the replacement so later
				// checks apply it, and replaces the other marked occurrences through autoCorrect.
				Menu autoCorrectMenu = new Menu(webBrowser.getShell(), SWT.DROP_DOWN);
				for (int suggestionIndex = 0; suggestionIndex < suggestions.length; suggestionIndex++) {
					final String suggestion = suggestions[suggestionIndex];
					MenuItem autoCorectMenuItem = new MenuItem(autoCorrectMenu, 0);
					autoCorectMenuItem.setText(suggestion);
					if (suggestion.equalsIgnoreCase(MISSPELLING_NO_SUGGESTIONS))
						autoCorectMenuItem.setEnabled(false);
					autoCorectMenuItem.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent event) {
							Node curNode = getCursorPositionNode();
							String nodeValue = getDocContent(curNode);
							BackgroundSpellchecking_Auto_Correct.put(nodeValue, suggestion);
							invokeBackgroundSpellchecking(curNode, BACKGROUNDSPELLCHECKING_CORRECT, suggestion);
							autoCorrect(nodeValue, suggestion);
						}

						public void widgetDefaultSelected(SelectionEvent event) {
						}
					});
				}
				menuItem.setMenu(autoCorrectMenu);
				menu.setVisible(true);
				// Stopping the event keeps the browser's own context menu from showing over this
				// one; unmarked nodes let it through.
				evt.stopPropagation();
				evt.preventDefault();
			}
			logger.logp(level, CLZ_Name, method_Name, RETURN);
		}
	}

	public boolean isBackgroundSpellcheckingEnabled() {
		return enableBackgroundSpellchecking;
	}

	DefaultRTEEventListener misspellContextMenuListener = null;

	/**
	 * Returns true when the state is already as asked or the switch works, and false when the
	 * checker refuses the locale, in which case checking stays off.
	 */
	public boolean enableBackgroundSpellchecking(boolean enable) {
		String method_Name = "enableBackgroundSpellchecking";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		if (enableBackgroundSpellchecking == enable) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return true;
		}

		enableBackgroundSpellchecking = enable;
		// A checker instance is taken on every switch, and the locale is set on it before any
		// checking.
		backgroundSpellChecker = TextAnalyzerFactory.getSpellCheckerInstance();
		try {
			if (enable) {
				backgroundSpellChecker.setLocale(localeCode);
				oldLocaleCode = localeCode;
			} else {
				backgroundSpellChecker.setLocale(oldLocaleCode);
			}

		} catch (TextAnalyzerException exp) {
			// Error codes 6 and 4 each show an information dialog with their own message; any code
			// still turns checking off.
			if (exp.errorCode == 6) {
				MessageDialog.openInformation(webBrowser.getShell(), RTENLS.rteSpellChecker_SpellChecker,
						RTENLS.rteSpellChecker_NoEngine);
			}
			if (exp.errorCode == 4) {
				MessageDialog.openInformation(webBrowser.getShell(), RTENLS.rteSpellChecker_SpellChecker,
						RTENLS.rteSpellChecker_NoNLDirection);
			}

			enableBackgroundSpellchecking = false;

			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return false;
		}

		if (enable) {
			addMisspellingStyle();
			// The handler goes in through the public addDocumentEventListener, so it is recorded
			// and attached again after every load until it is removed.
			misspellContextMenuListener = new DefaultRTEEventListener();
			// add listener to listen for context menu mouse down event.
			addDocumentEventListener("contextmenu", misspellContextMenuListener);
			markedMisspelledWordsInWholeDocument();
		} else {
			// Turning off releases the checker and removes the style rule, every marked span and
			// the context menu handler.
			backgroundSpellChecker.dispose();
			backgroundSpellChecker = null;
			removeMisspellingStyle();
			removeMisspellInfo();
			if (misspellContextMenuListener != null) {
				removeDocumentEventListener("contextmenu", misspellContextMenuListener);
				misspellContextMenuListener = null;
			}
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return true;
	}

	/**
	 * Replaces each marked span with a text node of its trimmed text.
	 */
	public void removeMisspellInfo() {
		String method_Name = "removeMisspellInfo";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		NodeList spanElements = htmlDoc.getElementsByTagName("SPAN");
		int spanElementsNum = spanElements.getLength();
		// The span list is live, so it is walked from the end and removals do not shift unvisited
		// items.
		for (int i = spanElementsNum - 1; i >= 0; i--) {
			Node spanElement = spanElements.item(i);
			if (((JHTMLElement) spanElement).hasAttribute(MISSPELLED_TAG)) {
				Node parent = spanElement.getParentNode();
				String NodeValue = getDocContent(spanElement).trim();
				Node textNode = getHtmlDocInstance().createTextNode(NodeValue);
				parent.insertBefore(textNode, spanElement);
				parent.removeChild(spanElement);
			}
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	private boolean enableLocalImageLoad() {

		return DOMBrowser.enableLocalImageLoad();
	}

	private void markedMisspelledWordsInWholeDocument() {
		Node bodyNode = htmlDoc.getBody();
		markedMispelledWord(bodyNode);
	}

	/**
	 * Appends the rule to the head's HTML on every call, so each call must be paired with one
	 * removeMisspellingStyle, which strips a single copy.
	 */
	private void addMisspellingStyle() {
		String method_Name = "addMisspellingStyle";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JHTMLElement elem = (JHTMLElement) htmlDoc.getElementsByTagName("head").item(0);
		String headContent = elem.getInnerHTML();
		headContent = headContent + MISSPELLING_STYLE_RULE;
		elem.setInnerHTML(headContent);

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Strips the first copy of the rule from the head, if there is one.
	 */
	private void removeMisspellingStyle() {
		String method_Name = "removeMisspellingStyle";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		JHTMLElement elem = (JHTMLElement) htmlDoc.getElementsByTagName("head").item(0);
		String headContent = elem.getInnerHTML();
		int index = headContent.indexOf(MISSPELLING_STYLE_RULE);
		if (index != -1) {
			headContent = headContent.substring(0, index)
					+ headContent.substring(index + MISSPELLING_STYLE_RULE.length());
			elem.setInnerHTML(headContent);
		}

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Modes for invokeBackgroundSpellchecking.
	 */
	private static final int BACKGROUNDSPELLCHECKING_UPDATE = 1;

	private static final int BACKGROUNDSPELLCHECKING_CLEAN = 2;

	private static final int BACKGROUNDSPELLCHECKING_CLEAN_ALL = 3;

	private static final int BACKGROUNDSPELLCHECKING_CORRECT = 4;

	private static final int BACKGROUNDSPELLCHECKING_CHECK = 5;

	/**
	 * Applies one background spell operation to node; a null node does nothing, and failures go to
	 * handleRTEFault.
	 */
	private void invokeBackgroundSpellchecking(Node node, int type, String word) {
		String method_Name = "invokeBackgroundSpellchecking";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		if (node == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {
			switch (type) {
				// Joins a marked span's text with a marked span just before it and checks it
				// again: no misspelling leaves plain text, and one misspelling other than the
				// whole text unwraps the span and checks its parent again. More results leave the
				// spans as they are.
				case BACKGROUNDSPELLCHECKING_UPDATE: {
					if (isMisspelledNode(node)) {
						Node previousSibling = getPreviousMisspelledWordNode(node);
						String previousNodeValue = getDocContent(previousSibling).trim();
						String NodeValue = getDocContent(node);
						NodeValue = previousNodeValue + NodeValue;
						MisspelledWord[] misSpellWords = getMisSpelledWords(NodeValue);
						if (misSpellWords == null) {
							logger.logp(level, CLZ_Name, method_Name, RETURN);
							return;
						}
						Node parent = node.getParentNode();
						Node textNode = getHtmlDocInstance().createTextNode(NodeValue);
						if (misSpellWords.length == 0) {
							if (previousSibling != null && isMisspelledNode(previousSibling)) {
								parent.insertBefore(textNode, previousSibling);
								parent.removeChild(previousSibling);
								parent.removeChild(node);
							} else {
								parent.insertBefore(textNode, node);
								parent.removeChild(node);
							}
						} else if (misSpellWords.length == 1) {
							if (!misSpellWords[0].getWord().equals(NodeValue)) {
								parent.insertBefore(textNode, node);
								parent.removeChild(node);
								markedMispelledWord(parent);
							}
						}
					}
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return;
				}
				// Plain clean unwraps the span, joined with a marked span just before it when
				// there is one; with "Ignore" it only marks the span as ignored.
				case BACKGROUNDSPELLCHECKING_CLEAN: {
					if (isMisspelledNode(node)) {
						if (word != null && word.equalsIgnoreCase("Ignore")) {
							((JHTMLElement) node).setAttribute("IGNORED", "1");
							((JHTMLElement) node).removeAttribute("class");
						} else {
							Node previousSibling = getPreviousMisspelledWordNode(node);
							if (previousSibling != null && previousSibling instanceof JHTMLElement) {
								Node parent = node.getParentNode();
								String NodeValue = getDocContent(node).trim();
								NodeValue = getDocContent(previousSibling).trim() + NodeValue;
								Node textNode = getHtmlDocInstance().createTextNode(NodeValue);
								parent.insertBefore(textNode, previousSibling);
								parent.removeChild(node);
								parent.removeChild(previousSibling);
							} else {
								Node parent = node.getParentNode();
								String NodeValue = getDocContent(node).trim();
								Node textNode = getHtmlDocInstance().createTextNode(NodeValue);
								parent.insertBefore(textNode, node);
								parent.removeChild(node);
							}
						}
					}
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return;
				}
				case BACKGROUNDSPELLCHECKING_CLEAN_ALL: {
					removeMisspellInfo();
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return;
				}
				// Replaces node with the word whether or not node is marked, and marks the editor
				// dirty.
				case BACKGROUNDSPELLCHECKING_CORRECT: {
					Node parent = node.getParentNode();
					Node textNode = getHtmlDocInstance().createTextNode(word);
					parent.insertBefore(textNode, node);
					parent.removeChild(node);
					dirty = true;
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return;
				}
				// Marks every misspelled word in the text under node.
				case BACKGROUNDSPELLCHECKING_CHECK: {
					markedMispelledWord(node);
					logger.logp(level, CLZ_Name, method_Name, RETURN);
					return;
				}
			}
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg29, e);
		}
	}

	private boolean isMisspelledNode(Node node) {
		if (node instanceof JHTMLElement && ((JHTMLElement) node).hasAttribute(MISSPELLED_TAG))
			return true;
		else
			return false;
	}

	/**
	 * Removes empty text nodes just before node, then returns the previous sibling if it is a
	 * marked span, or null.
	 */
	private HTMLElement getPreviousMisspelledWordNode(Node node) {
		String method_Name = "getPreviousMisspelledWordNode";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (node.getPreviousSibling() != null) {
			Node previousSibling = node.getPreviousSibling();
			Node parentNode = previousSibling.getParentNode();
			while (previousSibling instanceof JText && previousSibling.getNodeValue().equals("")) {
				parentNode.removeChild(previousSibling);
				previousSibling = node.getPreviousSibling();
			}
			if (isMisspelledNode(previousSibling)) {
				logger.logp(level, CLZ_Name, method_Name, RETURN);
				return (JHTMLElement) previousSibling;
			}
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
		return null;
	}

	/**
	 * Gives span elements of class misspelling a thin solid red bottom border; it is inserted into
	 * and removed from the head as text.
	 */
	private static final String MISSPELLING_STYLE_RULE = "<style>SPAN.misspelling {border-bottom-style: solid;border-bottom-width: thin;border-bottom-color: red }</style>";

	private final String MISSPELLING_NO_SUGGESTIONS = RTENLS.rteBgSpellChecker_NoSuggestions;

	/**
	 * Attribute name that marks a span as a misspelled word.
	 */
	private final String MISSPELLED_TAG = "MISSPELLED";

	/**
	 * Words chosen with Ignore All; markedMispelledWord does not mark them, and the list is never
	 * emptied.
	 */
	private ArrayList BackgroundSpellchecking_Ignore_Words = new ArrayList();

	/**
	 * Unwraps every marked whole-word occurrence of the word in the body, then puts the caret
	 * range back.
	 */
	private void ignoreAll(String ignoreWord) {
		String method_Name = "ignoreAll";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Node curNode = htmlDoc.getBody();
		if (((JHTMLElement) curNode).hasAttribute(MISSPELLED_TAG)) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		String NodeValue = getDocContent(curNode);
		if (NodeValue.equals("")) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		JRange cursorBakRange = range;
		setCursorPosition(curNode, 0);
		String misSpellWord = ignoreWord;
		// Each search starts again from the body's start and stops only inside a marked span, so
		// the loop ends once no marked occurrence is left.
		while (FindNextEntiredWord(misSpellWord, curNode, NodeValue, "IgnoreAll")) {
			range = htmlWin.getSelection().getRangeAt(0);
			if (((JHTMLElement) range.getStartContainer().getParentNode()).hasAttribute(MISSPELLED_TAG)) {
				Node cNode = range.getStartContainer().getParentNode();
				Node pNode = cNode.getParentNode();
				Node textNode = htmlDoc.createTextNode(misSpellWord);
				pNode.insertBefore(textNode, cNode);
				pNode.removeChild(cNode);
			}

		}
		sel.addRange(cursorBakRange);
		sel.collapseToEnd();

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Replaces every marked whole-word occurrence of misSpellWord in the body with correctWord,
	 * then puts the caret range back.
	 */
	private void autoCorrect(String misSpellWord, String correctWord) {
		String method_Name = "autoCorrect";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Node curNode = htmlDoc.getBody();
		if (((JHTMLElement) curNode).hasAttribute(MISSPELLED_TAG)) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		String NodeValue = getDocContent(curNode);
		if (NodeValue.equals("")) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		JRange cursorBakRange = range;
		setCursorPosition(curNode, 0);
		while (FindNextEntiredWord(misSpellWord, curNode, NodeValue, "AutoCorrect")) {
			range = htmlWin.getSelection().getRangeAt(0);
			if (((JHTMLElement) range.getStartContainer().getParentNode()).hasAttribute(MISSPELLED_TAG)) {
				Node cNode = range.getStartContainer().getParentNode();
				Node pNode = cNode.getParentNode();
				Node textNode = htmlDoc.createTextNode(correctWord);
				pNode.insertBefore(textNode, cNode);
				pNode.removeChild(cNode);
			} else {
				Node insertTextNode = htmlDoc.createTextNode(correctWord);
				insertMisspelledNodeAtSelection(insertTextNode);
			}

		}
		sel.addRange(cursorBakRange);
		sel.collapseToEnd();

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Checks all text under node and wraps each misspelled word in a marked span holding its
	 * suggestions, or swaps it for a remembered auto correction.
	 */
	private void markedMispelledWord(Node node) {
		String method_Name = "markedMispelledWord";
		logger.logp(level, CLZ_Name, method_Name, ENTRY , node);
		int numSuggestions = MAX_SUGGESTION_NUM;
		Node curNode = node;
		if (((JHTMLElement) curNode).hasAttribute(MISSPELLED_TAG)) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		String NodeValue = getDocContent(curNode);
		if (NodeValue.equals("")) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}

		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		JRange cursorBakRange = range;
		// Words come back with their positions in the getDocContent text of node.
		MisspelledWord[] misSpellWords = getMisSpelledWords(NodeValue);
		if (misSpellWords == null || misSpellWords.length == 0) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		// The caret starts at node so the searches below begin there.
		setCursorPosition(curNode, 0);

		for (int i = 0; i < misSpellWords.length; i++) {
			MisspelledWord speltWord = misSpellWords[i];
			String misSpellWord = speltWord.getWord();
			// Finds the page occurrence whose position matches the checker's begin index and
			// selects it.
			if (FindNextEntiredWord(speltWord, curNode, NodeValue, null)) {
				if (!BackgroundSpellchecking_Ignore_Words.contains(misSpellWord)) {
					// An auto correction chosen earlier replaces the word without marking it.
					if (BackgroundSpellchecking_Auto_Correct.containsKey(misSpellWord)) {
						String correctWord = (String) BackgroundSpellchecking_Auto_Correct.get(misSpellWord);
						Node insertTextNode = htmlDoc.createTextNode(correctWord);
						insertMisspelledNodeAtSelection(insertTextNode);

					} else {
						range = htmlWin.getSelection().getRangeAt(0);

						// skip words that are already marked
						String[] suggestions = null;
						// A word already inside a marked span is left alone.
						if (!((JHTMLElement) range.getStartContainer().getParentNode()).hasAttribute(MISSPELLED_TAG)) {

							suggestions = speltWord.getSuggestions();
							if (suggestions == null) {
								logger.logp(level, CLZ_Name, method_Name, RETURN);
								return;
							}
							// At most MAX_SUGGESTION_NUM are stored, each followed by "/": {"the",
							// "tea"} gives "the/tea/". A null suggestion array ends the whole
							// method at that word.
							if (suggestions.length < MAX_SUGGESTION_NUM)
								numSuggestions = suggestions.length;
							else
								numSuggestions = MAX_SUGGESTION_NUM;
							String strSuggestions = "";
							for (int j = 0; j < numSuggestions; j++) {
								strSuggestions = strSuggestions + suggestions[j] + "/";
							}
							JHTMLElement markedMisspellWord = (JHTMLElement) getHtmlDocInstance().createElement(
									"span");
							// The class makes the style rule underline the span, and MISSPELLED
							// makes the context menu and the update paths treat it as marked.
							markedMisspellWord.setAttribute("CLASS", "misspelling");
							markedMisspellWord.setAttribute(MISSPELLED_TAG, "1");
							markedMisspellWord.setAttribute("SUGGESTIONS", strSuggestions);
							Node textNode = getHtmlDocInstance().createTextNode(misSpellWord);
							markedMisspellWord.appendChild(textNode);
							insertMisspelledNodeAtSelection(markedMisspellWord);
						}
					}
				}
			}
		}
		sel.addRange(cursorBakRange);
		sel.collapseToEnd();

		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Asks the background checker for the misspelled words in text with up to MAX_SUGGESTION_NUM
	 * suggestions each.
	 */
	private MisspelledWord[] getMisSpelledWords(String text) {
		return backgroundSpellChecker.checkSpelling(text, MAX_SUGGESTION_NUM, false);
	}

	/**
	 * Limit on suggestions asked for and stored per word.
	 */
	public static final int MAX_SUGGESTION_NUM = 5;

	/**
	 * Misspelled word mapped to the replacement chosen from the auto correct menu.
	 */
	private Map BackgroundSpellchecking_Auto_Correct = new HashMap();

	/**
	 * From the start of curNode, searches the page for whole-word, case-sensitive matches and
	 * steps through occurrences of the word in nodeValue alongside them until an occurrence sits
	 * at the word's begin index. Returns true with that match selected.
	 */
	private boolean FindNextEntiredWord(MisspelledWord speltWord, Node curNode, String nodeValue,
			String tag) {
		String method_Name = "FindNextEntiredWord";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String misSpellWord = speltWord.getWord();
		if (tag == null)
			tag = "";
		boolean[] retVal = new boolean[1];
		boolean entired = false;
		setCursorPosition(curNode, 0);
		WebBrowserFind findObj = webBrowser.getFindObject();
		findObj.SetEntireWord(true);
		findObj.SetFindBackwards(false);
		findObj.SetMatchCase(true);
		char[] charArray = new char[misSpellWord.length() + 1];
		misSpellWord.getChars(0, misSpellWord.length(), charArray, 0);
		charArray[charArray.length - 1] = '\0';
		findObj.SetSearchString(charArray);
		findObj.FindNext(retVal);
		if (retVal[0]) {
			String NodeValue = nodeValue;
			int occurance;
			int length = misSpellWord.length();
			for (occurance = NodeValue.indexOf(misSpellWord); occurance > -1; occurance = NodeValue.indexOf(
					misSpellWord, occurance + length)) {
				// Example: text "ab xy ab", word "ab", begin index 6. Occurrence 0 does not match,
				// so the page search moves to its second match; occurrence 6 matches and true is
				// returned.
				if (occurance == speltWord.getBeginIndex()) {
					entired = true;
					break;
				}

				findObj.FindNext(retVal);
				if (!retVal[0]) {
					entired = false;
					break;
				}
			}

		} else
			entired = false;
		findObj.Release();

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return entired;
	}

	/**
	 * Same stepping by string occurrences, but a match is chosen by its surroundings and by
	 * whether it is marked: an empty tag wants an unmarked occurrence, any other tag a marked one.
	 */
	private boolean FindNextEntiredWord(String misSpellWord, Node curNode, String nodeValue, String tag) {
		String method_Name = "FindNextEntiredWord2";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (tag == null)
			tag = "";
		boolean[] retVal = new boolean[1];
		boolean entired = false;
		setCursorPosition(curNode, 0);
		WebBrowserFind findObj = webBrowser.getFindObject();
		findObj.SetEntireWord(true);
		findObj.SetFindBackwards(false);
		findObj.SetMatchCase(true);
		char[] charArray = new char[misSpellWord.length() + 1];
		misSpellWord.getChars(0, misSpellWord.length(), charArray, 0);
		charArray[charArray.length - 1] = '\0';
		findObj.SetSearchString(charArray);
		findObj.FindNext(retVal);
		if (retVal[0]) {
			String NodeValue = nodeValue;
			int occurance;
			int length = misSpellWord.length();
			for (occurance = NodeValue.indexOf(misSpellWord); occurance > -1; occurance = NodeValue.indexOf(
					misSpellWord, occurance + length)) {
				// a single occurrence counts as an entire word
				if (NodeValue.indexOf(misSpellWord) == NodeValue.lastIndexOf(misSpellWord)) {
					entired = true;
				}
				// An occurrence counts as a whole word when the characters around it are not ASCII
				// letters. In "cat cats", "cat" at 0 is followed by a space and counts, while at 4
				// it is followed by 's' and does not.
				if (occurance == 0) {
					if (NodeValue.equals(misSpellWord))
						entired = true;
					else {
						String extendWord = NodeValue.substring(0, length + 1);
						char endChar = extendWord.charAt(extendWord.length() - 1);
						entired = !(endChar >= 'a' && endChar <= 'z') && !(endChar >= 'A' && endChar <= 'Z');
					}
				} else if (occurance == (NodeValue.length() - length)) {
					String extendWord = NodeValue.substring(occurance - 1);
					char startChar = extendWord.charAt(0);
					entired = !(startChar >= 'a' && startChar <= 'z') && !(startChar >= 'A' && startChar <= 'Z');
				} else {
					String extendWord = NodeValue.substring(occurance - 1, occurance + length + 1);
					char startChar = extendWord.charAt(0);
					char endChar = extendWord.charAt(extendWord.length() - 1);
					entired = !(startChar >= 'a' && startChar <= 'z') && !(startChar >= 'A' && startChar <= 'Z')
							&& !(endChar >= 'a' && endChar <= 'z') && !(endChar >= 'A' && endChar <= 'Z');
				}

				// A whole word of the wrong kind moves the page search on and the walk continues.
				if (entired) {
					JRange range = htmlWin.getSelection().getRangeAt(0);
					if (((JHTMLElement) range.getStartContainer().getParentNode())
							.hasAttribute(MISSPELLED_TAG)) {
						if (!tag.equalsIgnoreCase(""))
							break;
						else {
							findObj.FindNext(retVal);
							entired = false;
						}
					} else {
						if (tag.equalsIgnoreCase(""))
							break;
						else {
							findObj.FindNext(retVal);
							entired = false;
						}
					}
				} else
					findObj.FindNext(retVal);
			}

		} else
			entired = false;
		findObj.Release();

		logger.logp(level, CLZ_Name, method_Name, RETURN);

		return entired;
	}
	
	/**
	 * Inserts like insertNodeAtSelection, but leaves a range that ends just after the inserted
	 * text and is not collapsed.
	 */
	private Node insertMisspelledNodeAtSelection(Node newNode) {
		String method_Name = "insertMisspelledNodeAtSelection";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);

		Node afterNode = null;
		JSelection sel = htmlWin.getSelection();
		JRange range = sel.getRangeAt(0);
		sel.removeAllRanges();
		range.deleteContents();
		Node container = range.getStartContainer();
		int pos = range.getStartOffset();
		JRange newRange = (JRange) htmlDoc.createRange();
		if (newRange == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return null;
		}
		if (container.getNodeType() == Node.TEXT_NODE) {
			Node textNode = container;
			container = textNode.getParentNode();
			String text = textNode.getNodeValue();
			String textBefore = text.substring(0, pos);
			String textAfter = text.substring(pos);
			Text beforeNode = htmlDoc.createTextNode(textBefore);
			afterNode = htmlDoc.createTextNode(textAfter);
			container.insertBefore(beforeNode, textNode);
			container.insertBefore(newNode, textNode);
			afterNode = container.insertBefore(afterNode, textNode);
			container.removeChild(textNode);
		} else {
			afterNode = container.getChildNodes().item(pos);
			if (afterNode != null) {
				newNode = container.insertBefore(newNode, afterNode);
			} else {
				if (container instanceof JHTMLBRElement) {
					newNode = container.getParentNode().insertBefore(newNode, container);
				} else {
					newNode = container.appendChild(newNode);
				}
			}
		}
		// The range keeps the start createRange gave it and ends after afterNode, or after newNode
		// when there is none.
		if (afterNode != null)
			newRange.setEndAfter(afterNode);
		else
			newRange.setEndAfter(newNode);

		sel.addRange(newRange);

		logger.logp(level, CLZ_Name, method_Name, RETURN);
		return newNode;
	}

	/**
	 * Splits on the characters of regex with StringTokenizer, dropping empty parts: "the/tea/"
	 * gives ["the", "tea"]; a null argument gives an empty array.
	 */
	private String[] split(String target, String regex) {
		String[] returnStrs;
		if (target == null || regex == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(target, regex);
		Vector strVector = new Vector();
		int i = 0;
		while (st.hasMoreTokens()) {
			strVector.add(i, st.nextToken());
			i++;
		}
		returnStrs = new String[i];
		for (int j = 0; j < i; j++) {
			returnStrs[j] = (String) strVector.get(j);
		}
		return returnStrs;
	}
	
	/**
	 * The body's text as built by getDocContent.
	 */
	public String getAllTextString() {
		HTMLElement parent = htmlDoc.getBody();
		return getDocContent(parent);
	}

	/**
	 * Selects the next whole-word, case-insensitive match going forward without wrapping and
	 * returns whether one was found; isFirstSearch starts from the body's start, later calls go on
	 * from the selection.
	 */
	public boolean makeSelection(String selText, boolean isFirstSearch) {

		if (isFirstSearch)
		{
			resetCursor();
		}
		WebBrowserFind findObj = webBrowser.getFindObject();
		// The buffer is one longer than the text, so it ends in a zero character.
		char[] strselText = selText.toCharArray();
		char[] buff = new char[strselText.length + 1];
		System.arraycopy(strselText, 0, buff, 0, strselText.length);
		findObj.SetSearchString(buff);
		findObj.SetEntireWord(true);
		findObj.SetFindBackwards(false);
		findObj.SetMatchCase(false);
		findObj.SetWrapFind(false);

		boolean retVal[] = new boolean[1];
		findObj.FindNext(retVal);
		findObj.Release();
		
		return retVal[0];
	}

	/**
	 * Replaces the selection with plain text and, with background checking on, updates a marked
	 * span at the caret.
	 */
	public void replace(String newWord) {

		Text newStr = htmlDoc.createTextNode(newWord);
		insertNodeAtSelection(newStr);
		dirty = true;

		if (enableBackgroundSpellchecking) {

			Node node = getCursorPositionNode();
			int style = BACKGROUNDSPELLCHECKING_UPDATE;
			invokeBackgroundSpellchecking(node, style, null);
		}
	}

	/**
	 * The element is created in the current document but not inserted.
	 */
	public Element createHTMLElement(String tag) {

		return getHtmlDocInstance().createElement(tag);
	}

	public Element queryHTMLElementByID(String ID) {
		return getHtmlDocInstance().getElementById(ID);
	}


	public void removeHTMLElement(Element elem) {

		elem.getParentNode().removeChild(elem);
		dirty = true;
	}

	/**
	 * Loads a URL and waits until the load has been wired up.
	 */
	public void setUrl(String url) {
		String method_Name = "setUrl";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		URL u = null;

		// ftp locations are not loaded
		if (url == null || url.trim().length() == 0) {
			url = "about:blank";
		}
		// Anything that is not a URL is treated as a file path; a missing file loads a blank page
		// instead.
		if (!url.equalsIgnoreCase("about:blank")) {
			try {
				u = new URL(url);
				if (u.getProtocol().equalsIgnoreCase("ftp")) {
					url = "about:blank";
				}
			} catch (Exception e) {
				try {
					File f = new File(url);
					if (!f.exists())
						url = "about:blank";
				} catch (Exception e1) {
					url = "about:blank";
				}
			}
		}

		// Both flags are set before loading: the completion flag is polled below, and isUrlSetting
		// lets the location change through.
		isLoadCompleted = false;
		isUrlSetting = true;
		webBrowser.setUrl(url);
		Shell shell;
		int counter=0;
		// The wait runs the event loop in 5 ms slices for at most 1000 turns, about five seconds
		// plus dispatch time; a failing getShell uses up a turn without waiting.
		while (!isLoadCompleted && counter<1000)
		{
		  try {
		    shell=this.getShell();
		  } catch (Exception e) {
		    counter++;
		    continue;
		  }
		  runLoopTimer(shell, 5);  
		  counter++;
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}


	/**
	 * Each completed load then sends listener a type 8 event; a null listener or missing browser
	 * does nothing.
	 */
	public void addCompletedListener(final RTEEventListener listener) {
		String method_Name = "addCompletedListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (this.webBrowser == null || listener == null){
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		ProgressListener progressListener = new ProgressListener() {

			public void changed(ProgressEvent e) {
			}

			public void completed(ProgressEvent e) {
				String method_Name = "addCompletedListener::ProgressListener::completed";
				logger.logp(level, CLZ_Name, method_Name, ENTRY);
				try {
					RTEEvent initDoneEvent = new RTEEvent();
					initDoneEvent.setType(8);
					listener.handleEvent(initDoneEvent);
				} catch (RTEException rteEx) {
					logger.logp(level, CLZ_Name, method_Name, THROW, rteEx);
					RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg01, rteEx);
				} catch (Exception unknownEx) {
					logger.logp(level, CLZ_Name, method_Name, THROW, unknownEx);
					RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg31, unknownEx);
				}
				logger.logp(level, CLZ_Name, method_Name, RETURN);

			}
		};
		// Stored under the caller's listener so removeCompletedListener can find the wrapper.
		completedListener.put(listener, progressListener);
		this.webBrowser.addProgressListener(progressListener);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Detaches the wrapper added for listener, if there is one.
	 */
	public void removeCompletedListener(RTEEventListener listener) {
		String method_Name = "removeCompletedListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (this.webBrowser == null || listener == null){
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
			ProgressListener progressListener = (ProgressListener) completedListener.remove(listener);
			if (progressListener != null) {
				this.webBrowser.removeProgressListener(progressListener);
			}
			logger.logp(level, CLZ_Name, method_Name, RETURN);
		}

	/**
	 * Adds lis to the element in the capture phase; it is not recorded, so it is not added again
	 * after a new load.
	 */
	public void addListener(Element elem, String tag, EventListener lis) {

		String method_Name = "addListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		JHTMLElement jelem = (JHTMLElement) elem;
		jelem.addEventListener(tag, lis, true);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	public void removeListener(Element elem, String tag, EventListener lis) {
		String method_Name = "removeListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		JHTMLElement jelem = (JHTMLElement) elem;
		jelem.removeEventListener(tag, lis, true);
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Adds the listener in the capture phase and records it by type, so clearListeners can remove
	 * it before the next load; before the first load it does nothing.
	 */
	private void addSystemDocumentEventListener(String docEvent, EventListener eListen)
			throws RTEException {

		String method_Name = "addSystemDocumentEventListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {
			htmlDoc.addEventListener(docEvent, eListen, true);
			ArrayList listeners = (ArrayList) systemDocumentEventListeners.remove(docEvent);
			if (listeners == null) {
				listeners = new ArrayList();
			}
			listeners.add(eListen);
			systemDocumentEventListeners.put(docEvent, listeners);
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Detaches every system listener from the current document and forgets them.
	 */
	private void removeAllSystemDocumentEventListener() throws RTEException {
		String method_Name = "removeAllSystemDocumentEventListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String type = "removeAllSystemDocumentEventListener";
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {

			Iterator it = systemDocumentEventListeners.keySet().iterator();
			while (it.hasNext()) {
				type = (String) it.next();
				ArrayList listeners = (ArrayList) systemDocumentEventListeners.get(type);
				ListIterator itArray = listeners.listIterator();
				while (itArray.hasNext()) {
					EventListener listener = (EventListener) itArray.next();
					htmlDoc.removeEventListener(type, listener, true);
				}
			}
			systemDocumentEventListeners.clear();
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}


	/**
	 * Adds a caller listener in the capture phase and records it, so it is added again to each new
	 * document; before the first load the call is ignored and nothing is recorded.
	 */
	public void addDocumentEventListener(String docEvent, EventListener eListen) throws RTEException {

		String method_Name = "addDocumentEventListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {
			htmlDoc.addEventListener(docEvent, eListen, true);
			ArrayList listeners = (ArrayList) documentEventListeners.remove(docEvent);
			if (listeners == null) {
				listeners = new ArrayList();
			}
			listeners.add(eListen);
			documentEventListeners.put(docEvent, listeners);
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg03, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Detaches the listener and drops it from the record; an empty list stays in the map under
	 * that type.
	 */
	public void removeDocumentEventListener(String type, EventListener eListen) throws RTEException {
		String method_Name = "removeDocumentEventListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {
			htmlDoc.removeEventListener(type, eListen, true);
			ArrayList listeners = (ArrayList) documentEventListeners.remove(type);
			if (listeners == null) {
				listeners = new ArrayList();
			}
			listeners.remove(eListen);
			documentEventListeners.put(type, listeners);
		
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Detaches every caller listener and forgets them, unlike
	 * removeAllDocEventListenerFromCurrentDoc, which keeps the record for the next document.
	 */
	public void removeAllDocumentEventListener() throws RTEException {
		String method_Name = "removeAllDocumentEventListener";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String type = "removeAllDocumentEventListener";
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {

			Iterator it = documentEventListeners.keySet().iterator();
			while (it.hasNext()) {
				type = (String) it.next();
				ArrayList listeners = (ArrayList) documentEventListeners.get(type);
				ListIterator itArray = listeners.listIterator();
				while (itArray.hasNext()) {
					EventListener listener = (EventListener) itArray.next();
					htmlDoc.removeEventListener(type, listener, true);
				}
			}
			documentEventListeners.clear();

		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Detaches caller listeners from the current document but keeps the record, so a later load
	 * can add them again.
	 */
	private void removeAllDocEventListenerFromCurrentDoc() throws RTEException {
		String method_Name = "removeAllDocEventListenerFromCurrentDoc";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String type = "removeAllDocEventListenerFromCurrentDoc";
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {

			Iterator it = documentEventListeners.keySet().iterator();
			while (it.hasNext()) {
				type = (String) it.next();
				ArrayList listeners = (ArrayList) documentEventListeners.get(type);
				ListIterator itArray = listeners.listIterator();
				while (itArray.hasNext()) {
					EventListener listener = (EventListener) itArray.next();
					htmlDoc.removeEventListener(type, listener, true);
				}
			}
		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * Adds every recorded caller listener to the current document in the capture phase.
	 */
	private void addAllDocEventListenerToCurrentDoc() throws RTEException {
		String method_Name = "addAllDocEventListenerToCurrentDoc";
		logger.logp(level, CLZ_Name, method_Name, ENTRY);
		String type = "addAllDocEventListenerFromCurrentDoc";
		if (htmlDoc == null) {
			logger.logp(level, CLZ_Name, method_Name, RETURN);
			return;
		}
		try {

			Iterator it = documentEventListeners.keySet().iterator();
			while (it.hasNext()) {
				type = (String) it.next();
				ArrayList listeners = (ArrayList) documentEventListeners.get(type);
				ListIterator itArray = listeners.listIterator();
				while (itArray.hasNext()) {
					EventListener listener = (EventListener) itArray.next();
					htmlDoc.addEventListener(type, listener, true);
				}
			}

		} catch (Exception e) {
			logger.logp(level, CLZ_Name, method_Name, THROW, e);
			RTEExceptionHelper.handleRTEFault(RTENLS.Err_Msg30, e);
		}
		logger.logp(level, CLZ_Name, method_Name, RETURN);
	}
	/**
	 * A DOM failure gives null here and false in the other query methods.
	 */
	public String queryCommandValue(String commandID) {

		try {
			return getHtmlDocInstance().queryCommandValue(commandID);
		} catch (JDOMException e) {
			return null;
		}
	}

	public boolean queryCommandSupported(String commandID) {

		try {
			return getHtmlDocInstance().queryCommandSupported(commandID);
		} catch (JDOMException e) {
			return false;
		}
	}

	public boolean queryCommandState(String commandID) {

		try {
			return getHtmlDocInstance().queryCommandState(commandID);
		} catch (JDOMException e) {
			return false;
		}
	}

	public boolean queryCommandIndeterm(String commandID) {

		try {
			return getHtmlDocInstance().queryCommandIndeterm(commandID);
		} catch (JDOMException e) {
			return false;
		}
	}

	public boolean queryCommandEnabled(String commandID) {

		try {
			return getHtmlDocInstance().queryCommandEnabled(commandID);
		} catch (JDOMException e) {
			return false;
		}
	}

	/**
	 * Takes "#rrggbb": "#336699" parses to 0x336699 and gives RGB(51, 102, 153). Other lengths are
	 * ignored, and so are parse errors.
	 */
	public void setToolBarBackColor(String color) {
		if (_toolPalette != null) {
			try {
				if (color.length() == 7) {
					color = color.substring(1, 7);
					int icolor = Integer.parseInt(color, 16);
					RGB rgb = new RGB((icolor & 0xff0000) >> 16, (icolor & 0xff00) >> 8, icolor & 0xff);
					Color c = new Color(Display.getCurrent(), rgb);

					_toolPalette.setBarBackGround(c);
					((Composite) _toolPalette).setBackground(c);
					dirty = true;
				}
			} catch (Exception e) {
			}
		}
	}

  /**
   * Listeners are called in the order they were added.
   */
  public void addNavigationListener(NavigationEventListener navigationListener){
    String method_Name = "addNavigationListener";
    logger.logp(level, CLZ_Name, method_Name, ENTRY);
    navigationListeners.add(navigationListener);
    logger.logp(level, CLZ_Name, method_Name, RETURN);
  }

  public void removeNavigationListener(NavigationEventListener navigationListener){
    String method_Name = "removeNavigationListener";
    logger.logp(level, CLZ_Name, method_Name, ENTRY);
    navigationListeners.remove(navigationListener);
    logger.logp(level, CLZ_Name, method_Name, RETURN);
  }

	/**
	 * Every listener gets the same event object, so the doit value the location listeners copy is
	 * the one the last listener left.
	 */
	private void fireNavigationEvent(NavigationEvent e){
    String method_Name = "fireNavigationEvent";
    logger.logp(level, CLZ_Name, method_Name, ENTRY);
    for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationEventListener) navigationListeners.get(i)).navigate(e);
		}
	  
    logger.logp(level, CLZ_Name, method_Name, RETURN);
	}

	/**
	 * false when there is no palette.
	 */
	public boolean isToolBarLocked() {
		if (_toolPalette != null)
			return _toolPalette.getLocked();
		else
			return false;
	}

	/**
	 * Does nothing when there is no palette.
	 */
	public void lockToolBar(boolean locked) {

		if (_toolPalette != null)
			_toolPalette.setLocked(locked);
	}
}
