// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll;

/**
 * A module's bootstrap class, which the host calls after loading the module's native library.
 */
public interface KrollExternalModule {

	void bootstrap();
}
