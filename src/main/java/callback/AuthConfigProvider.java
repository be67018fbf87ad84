/*
 * Declares getters for a page config, an integer timeout and an app id.
 */
package callback;

import config.PageConfig;

public interface AuthConfigProvider {
	public PageConfig getPageConfig();
	public int getTimeout();
	public String getAppId();
}
