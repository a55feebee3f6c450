// Stand-in for the DOM browser engine's security settings: DOMBrowser leaves the document's scripts
// out of the display while they are not allowed; popups and plugins are the engine's own, which the
// display does not have.
package org.eclipse.swt.browser;

public class SecuritySettings {

	private boolean allowScript = true;

	public void setAllowScript(boolean allow) {
		allowScript = allow;
	}

	public boolean getAllowScript() {
		return allowScript;
	}

	public void setEnablePopups(boolean enable) {
	}

	public void setAllowPlugins(boolean allow) {
	}
}
