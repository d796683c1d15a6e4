package ti.imsdk;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * This class is used to bootstrap your module within Titanium.
 */
public class AndimsdkBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	/**
	 * Implemented natively; calling it before the library loads throws UnsatisfiedLinkError.
	 */
	private native void nativeBootstrap();
}
