/*
 * Checks that readAsset returns text for a bundled asset and null for a name that does not exist.
 */
package com.dallatec.arabapp;

import static org.junit.Assert.*;

import org.junit.Test;

public class AssetCryptImplTest {

	@Test
	public void readsRangeOrNull() {
		AssetCryptImpl crypt = new AssetCryptImpl();
		// The expected length is fixed by the bundled app.js.
		assertEquals(304, crypt.readAsset("app.js").length());
		assertNull(crypt.readAsset("missing.js"));
	}
}
