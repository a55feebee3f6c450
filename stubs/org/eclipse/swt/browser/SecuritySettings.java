// Stand-in for the DOM browser engine's security settings: scripts go to SWT's Browser; popups and
// plugins are the engine's own, which the display does not have.
package org.eclipse.swt.browser;

public class SecuritySettings {

	private final Browser browser;

	private boolean allowScript = true;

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
	}

	public void setAllowPlugins(boolean allow) {
	}
}
