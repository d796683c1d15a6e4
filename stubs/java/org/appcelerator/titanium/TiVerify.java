// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.titanium;

import java.util.Arrays;

public class TiVerify {

	/**
	 * Returns the bytes of the range as they are: the stand-in decodes nothing.
	 */
	public static byte[] filterDataInRange(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
