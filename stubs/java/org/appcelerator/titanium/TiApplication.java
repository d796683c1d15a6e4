// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.titanium;

/**
 * The running app. A host creates it with its deploy type ("development", "test" or
 * "production"); before that, getInstance returns null.
 */
public class TiApplication {

	private static TiApplication instance;
	private final String deployType;

	public TiApplication(String deployType) {
		this.deployType = deployType;
		instance = this;
	}

	public static TiApplication getInstance() {
		return instance;
	}

	public AppInfo getAppInfo() {
		return new AppInfo();
	}

	public class AppInfo {

		public String getDeployType() {
			return deployType;
		}
	}
}
