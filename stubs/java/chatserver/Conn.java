// Part of the chat server replacement in stubs/: the real server is not part of these sources, so
// this one is written from the client's code (the frames it sends and reads).
package chatserver;

import im.ChatMessageProto.ChatMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * One client connection on any of the four ports. Each frame is a serialized ChatMessage ended by
 * the six delimiter bytes; its port handles the frames one by one on this connection's thread.
 */
public class Conn implements Runnable {

	static final byte[] DELIMITER = { (byte) 0xAA, (byte) 0xDF, (byte) 0xC6, (byte) 0xBE, (byte) 0xAC, (byte) 0xB0 };

	/**
	 * What a port does with its connections' frames.
	 */
	public interface Port {
		void frame(Conn c, ChatMessage m) throws Exception;

		void closed(Conn c);
	}

	final Socket socket;
	final Port port;
	private final OutputStream out;
	/**
	 * The user this connection belongs to, once a frame has named it.
	 */
	volatile String user;

	Conn(Socket socket, Port port) throws IOException {
		this.socket = socket;
		this.port = port;
		socket.setTcpNoDelay(true);
		out = socket.getOutputStream();
	}

	public synchronized void send(ChatMessage m) {
		try {
			out.write(m.toByteArray());
			out.write(DELIMITER);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			int matched = 0;
			while ((b = in.read()) >= 0) {
				frame.write(b);
				// The delimiter's bytes are all different, so a mismatch can only restart it.
				matched = (byte) b == DELIMITER[matched] ? matched + 1 : (byte) b == DELIMITER[0] ? 1 : 0;
				if (matched == 6) {
					matched = 0;
					byte[] bytes = frame.toByteArray();
					frame.reset();
					try {
						port.frame(this, ChatMessage.parseFrom(Arrays.copyOf(bytes, bytes.length - 6)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
		} finally {
			close();
			port.closed(this);
		}
	}
}
