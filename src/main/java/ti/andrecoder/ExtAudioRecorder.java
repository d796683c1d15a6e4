/*
 * Moves through fixed states. setUp gives INITIALIZING, or ERROR if the AudioRecord is not usable.
 * prepare opens the file and writes a 44-byte header, giving READY. start launches a reader thread
 * that copies microphone buffers into the file, giving RECORDING. stop joins that thread and
 * writes the real sizes into the header, giving STOPPED. A call made in the wrong state sets ERROR
 * instead of throwing, and only reset leads back to INITIALIZING. The reader thread updates
 * payloadSize, and stop reads it only after join.
 */
package ti.andrecoder;

import java.io.IOException;
import java.io.RandomAccessFile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.appcelerator.kroll.common.Log;

/**
 * Records 16-bit PCM mono from the microphone into a WAV file.
 */
public class ExtAudioRecorder {
	private static final String LCAT = "ExtAudioRecorder";
	/**
	 * With mono 16-bit samples this is 44100 × 1 × 16 / 8 = 88200 bytes of audio per second.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;

	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private AudioRecord audioRecord;
	private State state;
	private String filePath;
	private RandomAccessFile file;
	private int payloadSize;
	private Thread reader;
	/**
	 * Volatile because the reader loop polls it while stop clears it from another thread.
	 */
	private volatile boolean recording;

	/**
	 * Returns a new recorder. Only the uncompressed (WAV) recorder exists, so the flag is ignored.
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		setUp();
	}

	// INITIALIZING with a usable AudioRecord, otherwise ERROR.
	private void setUp() {
		try {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Any state other than STATE_INITIALIZED, such as a missing microphone permission,
			// leaves the recorder in ERROR.
			state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
		} catch (Exception e) {
			Log.e(LCAT, "AudioRecord could not be set up", e);
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		// The path cannot change while recording, because the open file keeps being written.
		if (state != State.RECORDING) {
			filePath = path;
		}
	}

	/**
	 * Opens the output file and writes a WAV header whose sizes stop fills in.
	 */
	public void prepare() {
		// Requires INITIALIZING, so a stopped recorder must be reset before it can be prepared
		// again.
		if (state != State.INITIALIZING || audioRecord == null || filePath == null) {
			state = State.ERROR;
			return;
		}
		try {
			file = new RandomAccessFile(filePath, "rw");
			file.setLength(0);
			file.writeBytes("RIFF");
			// Placeholder for the RIFF chunk size at offset 4; stop overwrites it.
			file.writeInt(0);
			file.writeBytes("WAVE");
			file.writeBytes("fmt ");
			// RandomAccessFile writes numbers big-endian, but WAV stores them little-endian. Each
			// number is therefore byte-reversed, while the four-letter tags are written as they
			// are.
			file.writeInt(Integer.reverseBytes(16));
			file.writeShort(Short.reverseBytes((short) 1));
			file.writeShort(Short.reverseBytes(CHANNELS));
			file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
			// Byte rate 88200 and, on the next line, block align 1 × 16 / 8 = 2 bytes per sample
			// frame.
			file.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
			file.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
			file.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
			file.writeBytes("data");
			// Placeholder for the data size. It sits at offset 40, just after the 36 bytes before
			// "data" and the 4 bytes of the tag.
			file.writeInt(0);
			payloadSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e(LCAT, "Could not write " + filePath, e);
			closeFile();
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		audioRecord.startRecording();
		recording = true;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					while (recording) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						// A negative result is an AudioRecord error code. The loop ends and the
						// file keeps what was already written.
						if (read < 0) {
							break;
						}
						file.write(buffer, 0, read);
						payloadSize += read;
					}
				} catch (IOException e) {
					Log.e(LCAT, "Could not write " + filePath, e);
				}
			}
		}, LCAT);
		reader.start();
		state = State.RECORDING;
	}

	/**
	 * Stops recording, waits for the reader and writes the RIFF and data sizes into the header.
	 */
	public void stop() {
		if (state != State.RECORDING) {
			state = State.ERROR;
			return;
		}
		recording = false;
		audioRecord.stop();
		try {
			// Joined before seeking, so payloadSize is final and no reader write lands in the file
			// after the header has been patched.
			reader.join();
			file.seek(4);
			// For example, one second of audio has a payloadSize of 88200. The RIFF size is then
			// 36 + 88200 = 88236, which is the file length minus the 8 bytes of "RIFF" and the
			// size field itself.
			file.writeInt(Integer.reverseBytes(36 + payloadSize));
			file.seek(40);
			file.writeInt(Integer.reverseBytes(payloadSize));
		} catch (InterruptedException e) {
			// If the join is interrupted, the header keeps its zero sizes. The interrupt flag is
			// set again for the caller.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			Log.e(LCAT, "Could not write " + filePath, e);
		}
		closeFile();
		state = State.STOPPED;
	}

	/**
	 * Drops the output file and sets up a new AudioRecord.
	 */
	public void reset() {
		// release stops an active recording first, so that file still gets its sizes before the
		// AudioRecord is freed.
		release();
		filePath = null;
		setUp();
	}

	public void release() {
		if (state == State.RECORDING) {
			stop();
		}
		closeFile();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void closeFile() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				Log.e(LCAT, "Could not close " + filePath, e);
			}
			file = null;
		}
	}
}
