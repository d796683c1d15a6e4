// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll;

/**
 * A module the script calls; its Kroll object is the receiver of the callbacks it fires.
 */
public class KrollModule {

	private final KrollObject krollObject = new KrollObject();

	public KrollObject getKrollObject() {
		return krollObject;
	}
}
