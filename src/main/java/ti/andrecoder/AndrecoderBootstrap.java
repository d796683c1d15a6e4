/*
 * Passes the Kroll runtime's module bootstrap call straight to a native bootstrap routine.
 */
package ti.andrecoder;

import org.appcelerator.kroll.KrollExternalModule;

public class AndrecoderBootstrap implements KrollExternalModule {
	
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
