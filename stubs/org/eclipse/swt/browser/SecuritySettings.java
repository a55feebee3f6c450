// Stand-in for the DOM browser engine's security settings: scripts go to SWT's Browser, the other
// flags are kept.
package org.eclipse.swt.browser;

public class SecuritySettings {

	private final Browser browser;

	private boolean allowScript = true;

	private boolean enablePopups = true;

	private boolean allowPlugins = true;

	SecuritySettings(Browser browser) {
		this.browser = browser;
	}

	public void setAllowScript(boolean allow) {
		allowScript = allow;
		browser.setJavascriptEnabled(allow);
	}

	public boolean getAllowScript() {
		return allowScript;
	}

	public void setEnablePopups(boolean enable) {
		enablePopups = enable;
	}

	public void setAllowPlugins(boolean allow) {
		allowPlugins = allow;
	}
}
