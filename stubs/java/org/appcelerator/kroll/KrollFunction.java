// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll;

import java.util.HashMap;

/**
 * A script function handed to a module.
 */
public interface KrollFunction {

	Object call(KrollObject krollObject, HashMap args);
}
