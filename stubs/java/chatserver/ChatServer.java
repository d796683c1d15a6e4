// Replacement for the chat server, which is not part of these sources and can't be had: written
// from the client's code alone, keeping its state in memory and its files
// in a folder.
package chatserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 on the data, typing, file transfer and display picture ports.
 *
 * <pre>
 * java chatserver.ChatServer [--data 5000] [--typing 5001] [--file 5002] [--picture 5003]
 *     [--dir chatserver-data] [--block user=message]...
 * </pre>
 *
 * A blocked user's login is refused with the message.
 */
public class ChatServer {

	final File dir;
	final Map<String, String> blocked;
	public final Store store;
	final DataPort data;
	final TypingPort typing;
	final FilePort files;
	final PicturePort pictures;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

	/**
	 * Port 0 takes any free port; the ports field gives the ones taken.
	 */
	public ChatServer(int dataPort, int typingPort, int filePort, int picturePort, File dir,
			Map<String, String> blocked) throws IOException {
		this.dir = dir;
		this.blocked = blocked;
		dir.mkdirs();
		store = new Store(this);
		data = new DataPort(this);
		typing = new TypingPort();
		files = new FilePort(this);
		pictures = new PicturePort(this);
		listen(dataPort, data);
		listen(typingPort, typing);
		listen(filePort, files);
		listen(picturePort, pictures);
	}

	/**
	 * The data, typing, file and picture ports, in that order.
	 */
	public int[] ports() {
		int[] ports = new int[listeners.size()];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = listeners.get(i).getLocalPort();
		}
		return ports;
	}

	private void listen(int port, final Conn.Port handler) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		listeners.add(listener);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						Socket s = listener.accept();
						Thread c = new Thread(new Conn(s, handler));
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Stops listening; open connections are closed by their clients.
	 */
	public void stop() {
		for (ServerSocket listener : listeners) {
			try {
				listener.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int[] ports = { 5000, 5001, 5002, 5003 };
		String[] names = { "--data", "--typing", "--file", "--picture" };
		File dir = new File("chatserver-data");
		Map<String, String> blocked = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			for (int j = 0; j < names.length; j++) {
				if (args[i].equals(names[j])) {
					ports[j] = Integer.parseInt(args[i + 1]);
				}
			}
			if (args[i].equals("--dir")) {
				dir = new File(args[i + 1]);
			} else if (args[i].equals("--block")) {
				String[] kv = args[i + 1].split("=", 2);
				blocked.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		new ChatServer(ports[0], ports[1], ports[2], ports[3], dir, blocked);
		System.out.println("chat server on 127.0.0.1, ports " + ports[0] + " " + ports[1] + " " + ports[2] + " "
				+ ports[3] + ", files in " + dir.getAbsolutePath());
		Thread.currentThread().join();
	}
}
