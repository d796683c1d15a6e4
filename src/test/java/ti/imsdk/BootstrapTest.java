package ti.imsdk;

import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Titanium's start of a module: load its native library, then call its bootstrap class.
 */
public class BootstrapTest {

	@BeforeClass
	public static void loadLibrary() {
		System.load(Paths.get("target", "native", "libtibootstrap.so").toAbsolutePath().toString());
	}

	@Test
	public void bootstrapClassesReturn() {
		new ti.imsdk.AndimsdkBootstrap().bootstrap();
		new ti.andrecoder.AndrecoderBootstrap().bootstrap();
		new ti.extaudiorecorder.AndrecoderBootstrap().bootstrap();
	}
}
