/*
 * Drives imclient with a proxy ResponseHandler that records each callback as its name plus
 * Arrays.toString of its arguments. The reply tests use rd to feed ProcessRD one server line and
 * compare the calls it produces. The socket tests open loopback ServerSockets and read the frames
 * the client writes on sign-up, login, reconnect, queued commands and file cancel. Static fields
 * such as imclient.channel and ProcessRD.u are shared across clients, so some tests reset them
 * first.
 */
package im;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.Test;

/**
 * One test per mended client slip, then the data connection's reconnect and order of commands.
 */
public class ClientSlipsTest {
	/**
	 * Synchronized, because callbacks can arrive on network and worker threads while the test
	 * thread reads the list.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	imclient client() {
		imclient c = new imclient();
		c.addHandler((ResponseHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ResponseHandler.class }, (p, m, a) -> {
					// A callback with no arguments is recorded with "null" after its name, for
					// example "onReconnectnull".
					calls.add(m.getName() + Arrays.toString(a));
					return null;
				}));
		c.serverIP = "127.0.0.1";
		c.TempFriendsAR = "";
		c.TempGroupsAR = "";
		return c;
	}

	static void rd(imclient c, String text) {
		// Wraps the text as ProcessRD input: "0|" followed by the UTF-8 Base64 of the text, with
		// no channel context.
		new ProcessRD("0|" + java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), null, c);
	}

	/** One frame: a serialized ChatMessage up to the six delimiter bytes. */
	static ChatMessageProto.ChatMessage frame(InputStream in) throws IOException {
		// The six bytes that end each frame on the wire.
		byte[] d = { (byte) 0xAA, (byte) 0xDF, (byte) 0xC6, (byte) 0xBE, (byte) 0xAC, (byte) 0xB0 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads one byte at a time until the last six bytes equal d. The length guard keeps
		// copyOfRange from being given a negative start.
		for (byte[] a = {}; a.length < 6 || !Arrays.equals(Arrays.copyOfRange(a, a.length - 6, a.length), d); a = b.toByteArray()) {
			int x = in.read();
			// A connection that closes before the end marker fails the test instead of returning a
			// partial frame.
			if (x < 0) throw new EOFException();
			b.write(x);
		}
		byte[] a = b.toByteArray();
		// Parses the bytes with the six-byte marker removed.
		return ChatMessageProto.ChatMessage.parseFrom(Arrays.copyOf(a, a.length - 6));
	}

	static ServerSocket server() throws IOException {
		// Port 0 lets the system choose a free port. The 5-second accept timeout makes a missing
		// connect fail instead of hanging.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(5000);
		return ss;
	}

	@Test(timeout = 20000)
	public void removeGroupSplitsOnBar() {
		imclient c = client();
		// Before the group is known, the reply -1 gives onNoGroupFoundToRemove. After TempGroupsAR
		// holds the id, the reply 0 with a trailing bar gives onGroupRemoved with the id alone.
		rd(c, "removegroup=-1,R3JvdXA^-7");
		c.TempGroupsAR = "R3JvdXA^-7,";
		rd(c, "removegroup=0,R3JvdXA^-7|");
		assertEquals(Arrays.asList("onNoGroupFoundToRemove[R3JvdXA^-7]", "onGroupRemoved[R3JvdXA^-7]"), calls);
	}

	@Test(timeout = 20000)
	public void amIBlockedNoticesNotCrossed() {
		imclient c = client();
		// The row puts bob at column 0 and the flag at column 11, AmIBlocked. Column 13 holds
		// Device 3, which is Andriod, and column 14 holds Online 1.
		rd(c, "friendamiblocked=bob,,,,,,,,,,,1,,3,1,");
		rd(c, "friendamiunblocked=bob,,,,,,,,,,,0,,3,1,");
		assertEquals(Arrays.asList("onFriendAMIBlocked[bob]", "onFriendAMIUnBlocked[bob]"), calls);
	}

	@Test(timeout = 20000)
	public void signUpConnectsOnFreshClient() throws Exception {
		try (ServerSocket ss = server()) {
			// Cleared so that sign-up has to open its own data connection and cannot reuse one
			// from another test.
			imclient.channel = null;
			imclient c = client();
			c.serverDataPort = ss.getLocalPort();
			c.BeginSignUp("n@x", "neo", "pw", "N", "O");
			try (Socket s = ss.accept()) {
				s.setSoTimeout(5000);
				// The sign-up frame carries the username, names and new-user flag in its text.
				assertTrue(frame(s.getInputStream()).getCmMessage().contains("username=neo&extra=0.0.0.0-0&Firstname=N&Lastname=O&CommandNewUser=1"));
			}
		}
	}

	@Test(timeout = 20000)
	public void signupCompletesWithoutLogin() {
		// No logged-in user, to show that sign-up completion does not depend on one.
		ProcessRD.u = null;
		rd(client(), "signup=1,neo,pw");
		assertEquals(Arrays.asList("onSignupComplete[neo, pw]"), calls);
	}

	@Test(timeout = 20000)
	public void loginOpensPorts() throws Exception {
		try (ServerSocket ss = server()) {
			imclient c = client();
			// All three side ports point at one server socket, so the loop expects exactly three
			// connections from the login.
			c.serverTypingNotificationPort = c.serverFileTransferPort = c.serverDisplayPicturePort = ss.getLocalPort();
			c.LoggedInUsername = "alice"; // set by beginLogin before the reply
			rd(c, "login=1,alice,pw,a@x,al,A,L,,0\n\n\n|\n,\n\n");
			for (int i = 0; i < 3; i++)
				ss.accept().close();
			assertTrue(calls.get(0).startsWith("onLoggedin"));
		}
	}

	@Test(timeout = 20000)
	public void friendsPersonalMessageIsPassedOn() {
		String pm = java.util.Base64.getEncoder().encodeToString("Out to lunch".getBytes(StandardCharsets.UTF_16LE));
		// The text goes in column 7, PersonalMessage, as UTF-16LE Base64 with each '=' swapped for
		// '-'.
		rd(client(), "pmu=bob,,,,,,," + pm.replace('=', '-') + ",,,,,,3,1,");
		assertEquals(Arrays.asList("onFriendPersonalMessageUpdate[Out to lunch]"), calls);
	}

	/** Refused reconnects repeat, well past where nested attempts overflowed the stack, until one connects. */
	@Test(timeout = 60000)
	public void reconnectTriesUntilTheServerIsBack() throws Exception {
		// The port is taken and then closed, so every connect to it is refused until the test
		// reopens it.
		int port;
		try (ServerSocket ss = server()) {
			port = ss.getLocalPort();
		}
		imclient c = client();
		c.serverDataPort = port;
		// Set before beginLogin, so refused attempts keep retrying instead of stopping.
		c.reconnecting = true;
		new Thread(() -> c.beginLogin("me", "pw")).start();
		// Waits until 20000 callbacks are recorded, and fails if they stop coming within 30
		// seconds.
		for (long end = System.currentTimeMillis() + 30000; calls.size() < 20000;) {
			assertTrue("attempts stopped at " + calls.size(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// Reopens the same port, then expects the next attempt to send the login credentials
		// first.
		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")); Socket s = ss.accept()) {
			s.setSoTimeout(5000);
			assertTrue(frame(s.getInputStream()).getCmMessage().startsWith("username=me&password=pw&"));
		}
		assertTrue(calls.contains("onReconnectnull"));
	}

	@Test(timeout = 20000)
	public void commandsLeaveInTheOrderOfTheCalls() throws Exception {
		try (ServerSocket ss = server()) {
			imclient c = client();
			// Succeeds before accept, because the listen backlog completes the connection.
			assertTrue(c.connectServer("127.0.0.1", ss.getLocalPort()));
			// All 50 commands are queued before the server reads any of them; they must arrive in
			// call order.
			for (int i = 0; i < 50; i++)
				c.beginCheckMessageStatus("m" + i);
			try (Socket s = ss.accept()) {
				s.setSoTimeout(5000);
				for (int i = 0; i < 50; i++)
					assertTrue(frame(s.getInputStream()).getCmMessage().contains("offmsgid=m" + i + "&"));
			}
		}
	}

	@Test(timeout = 20000)
	public void receiverCancelReachesEchoConnection() throws Exception {
		try (ServerSocket ss = server()) {
			imclient c = client();
			c.serverFileTransferPort = ss.getLocalPort();
			c.LoggedInUsername = "me";
			User u = new User();
			u.c = c;
			c.u = u;
			FileTransfer f = new FileTransfer(c);
			// R is this side's transfer id and S is the sender's id for the same file.
			f.fileTransferID = "R";
			f.friendFileTransferID = "S";
			f.senderUsername = "bob";
			f.fileSavePath = System.getProperty("java.io.tmpdir"); // the save folder until mtHello names the file
			u.fileTransfers.add(f);
			u.BeginFileRequestAccepted("R");
			try (Socket s = ss.accept()) {
				s.setSoTimeout(5000);
				// Cancels after the file connection has been accepted. The first frame must still
				// be mtWaitingForFile, and the cancel follows it.
				f.cancelFileReceive();
				InputStream in = s.getInputStream();
				assertEquals(ChatMessageProto.ChatMessage.MessageType.mtWaitingForFile, frame(in).getCmMessageType());
				ChatMessageProto.ChatMessage m = frame(in);
				assertEquals(ChatMessageProto.ChatMessage.MessageType.mtFileReceivingCancelled, m.getCmMessageType());
				// The cancel frame carries the sender's id S, while the callback reports the local
				// id R.
				assertEquals("S", m.getUserInfo(0).getFileTransferID());
			}
			assertEquals(Arrays.asList("onFileReceiveCancelled[R]"), calls);
		}
	}
}
