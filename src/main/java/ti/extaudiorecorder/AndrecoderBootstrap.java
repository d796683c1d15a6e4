package ti.extaudiorecorder;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * This class is used to bootstrap your module within Titanium.
 */
public class AndrecoderBootstrap implements KrollExternalModule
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
