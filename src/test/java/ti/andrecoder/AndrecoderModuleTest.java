/*
 * Drives the audio recorder module under Robolectric. One test feeds known bytes through a
 * shadowed AudioRecord source and checks the WAV header and samples that come out. Another swaps
 * in a shadow whose recorder never initializes and checks that nothing is recorded. Two more check
 * the app-create hook and the Kroll annotations the Titanium host binds to. The source set on
 * ShadowAudioRecord is static, so it is cleared after each test.
 */
package ti.andrecoder;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import android.media.AudioRecord;

import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AndrecoderModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSource() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsFedSamplesIntoWav() throws Exception {
		byte[] fed = new byte[10000];
		for (int i = 0; i < fed.length; i++) {
			// Bytes follow i*7+1 wrapped to a byte (i=37 gives 260, stored as 4), so a dropped or
			// reordered chunk changes the payload compared at the end.
			fed[i] = (byte) (i * 7 + 1);
		}
		AtomicInteger pos = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Hands out the rest of fed in pieces no larger than the requested size; once all
				// 10000 bytes are out it returns 0.
				int n = Math.min(size, fed.length - pos.get());
				System.arraycopy(fed, pos.get(), data, offset, n);
				pos.addAndGet(n);
				return n;
			}
		});
		// The folders a/b do not exist yet, so reading this file later only passes if starting the
		// recording creates them.
		File wav = new File(tmp.getRoot(), "a/b/rec.wav");
		AndrecoderModule module = new AndrecoderModule();
		module.start(wav.getPath());
		assertEquals(ExtAudioRecorder.State.RECORDING, module.extAudioRecorder.getState());
		// Polls at most 500 times 10 ms, about 5 s, until the source has handed out every fed
		// byte.
		for (int i = 0; i < 500 && pos.get() < fed.length; i++) {
			Thread.sleep(10);
		}
		module.stop();

		byte[] out = Files.readAllBytes(wav.toPath());
		ByteBuffer h = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(out, 0, 4, "US-ASCII"));
		// The RIFF size is the 36 header bytes after this field plus the data: 36 + 10000 = 10036.
		assertEquals(36 + fed.length, h.getInt(4));
		assertEquals("WAVEfmt ", new String(out, 8, 8, "US-ASCII"));
		assertEquals(1, h.getShort(20));
		assertEquals(1, h.getShort(22));
		assertEquals(44100, h.getInt(24));
		// The byte rate is 44100 samples/s times 1 channel times 2 bytes for 16-bit samples, which
		// gives 88200.
		assertEquals(88200, h.getInt(28));
		assertEquals(16, h.getShort(34));
		assertEquals("data", new String(out, 36, 4, "US-ASCII"));
		assertEquals(fed.length, h.getInt(40));
		assertArrayEquals(fed, Arrays.copyOfRange(out, 44, out.length));
	}

	@Implements(AudioRecord.class)
	public static class UninitializedAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 4096;
		}

		@Implementation
		protected int getState() {
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Test
	@Config(shadows = UninitializedAudioRecord.class)
	public void errorRecorderDoesNotRecord() throws Exception {
		File wav = new File(tmp.getRoot(), "c/rec.wav");
		AndrecoderModule module = new AndrecoderModule();
		module.start(wav.getPath());
		// The shadow reports STATE_UNINITIALIZED, so the recorder ends in ERROR; after stop the
		// file at the path exists but holds no bytes.
		assertEquals(ExtAudioRecorder.State.ERROR, module.extAudioRecorder.getState());
		module.stop();
		assertEquals(0, wav.length());
		assertTrue(wav.exists());
	}

	@Test
	public void onAppCreateReturns() {
		AndrecoderModule.onAppCreate(new TiApplication("development"));
	}

	@Test
	public void hostBindsStartStopAndOnAppCreate() throws Exception {
		assertEquals("ti.andrecoder", AndrecoderModule.class.getAnnotation(Kroll.module.class).id());
		assertTrue(AndrecoderModule.class.getMethod("start", String.class).isAnnotationPresent(Kroll.method.class));
		assertTrue(AndrecoderModule.class.getMethod("stop").isAnnotationPresent(Kroll.method.class));
		assertTrue(AndrecoderModule.class.getMethod("onAppCreate", TiApplication.class).isAnnotationPresent(Kroll.onAppCreate.class));
	}
}
