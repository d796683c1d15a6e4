// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll;

/**
 * The script side of a proxy; the stand-in holds nothing.
 */
public class KrollObject {
}
