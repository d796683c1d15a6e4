// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll.util;

public class KrollAssetHelper {

	/**
	 * The app's reader of its packaged assets.
	 */
	public interface AssetCrypt {

		String readAsset(String path);
	}
}
