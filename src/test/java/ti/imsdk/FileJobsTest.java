/*
 * Tests person-to-person file transfers, files saved on the server, downloads and a broadcast with
 * a file. For each test, alice and bob are logged in as friends on a fresh chat server
 * replacement. The send helpers pair each sender event with the receiver's answer. holdSends and
 * on put actions into the module's callbacks so a cancel can land mid-transfer. transfer, field
 * and call reach the module's FileTransfer objects through reflection to invoke cancel methods and
 * read flags.
 */
package ti.imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.appcelerator.kroll.KrollFunction;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File transfers between two users, a broadcast with a file, and files saved on the server, through
 * the module, against the server replacement.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ChatServer server;
	ImUser alice, bob;

	@Before
	public void start() throws Exception {
		// Each test gets its own server folder under tmp, so files left on the server by one test
		// are not seen by the next.
		server = new ChatServer(0, 0, 0, 0, tmp.newFolder("server"), new HashMap<String, String>());
		alice = ImUser.loggedIn(server, tmp.newFolder("alice"), "alice");
		bob = ImUser.loggedIn(server, tmp.newFolder("bob"), "bob");
		ImUser.friends(alice, bob);
	}

	@After
	public void stop() throws Exception {
		alice.close();
		bob.close();
		server.stop();
	}

	@Test
	public void sentFileArrivesWhole() throws Exception {
		File file = file("a.bin", 100000);
		Map<String, Object> done = send(file, "tag21");
		assertEquals("tag21", done.get("serverTag"));
		// The first file with a given name lands in bob's files folder.
		assertEquals(new File(bob.home, "files/a.bin").getPath(), done.get("fileSavePath"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(bob.home, "files/a.bin").toPath()));
	}

	@Test
	public void nameWithSeparatorsKeepsItsSavePath() throws Exception {
		File file = file("Tom & Jerry, 2.bin", 1000);
		// Spaces, & and commas in the name are kept as they are in the save path.
		assertEquals(new File(bob.home, "files/Tom & Jerry, 2.bin").getPath(), send(file, "t").get("fileSavePath"));
	}

	/** Also: the sends share one event loop group, not one more each. */
	@Test
	public void sameNameTwiceGoesToNumberedFolder() throws Exception {
		// Counted before the sends; the check afterwards allows one new group, which the first
		// send may create, but not one per send.
		long groups = eventLoopGroups();
		send(file("a.bin", 40000), "one");
		File second = file("a.bin", 50000);
		// A second a.bin with different content goes to files(1) rather than replacing the first.
		assertEquals(new File(bob.home, "files(1)/a.bin").getPath(), send(second, "two").get("fileSavePath"));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(bob.home, "files(1)/a.bin").toPath()));
		assertTrue(eventLoopGroups() <= groups + 1);
	}

	/** With the file transfer and picture ports unreachable, the calls that need them do nothing. */
	@Test
	public void unreachablePortsLeaveCallsQuiet() throws Exception {
		int closed;
		// The OS picks this port and it is released at once, so connecting to it is expected to
		// fail.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ImUser cy = new ImUser(server, tmp.newFolder("cy"), "cy");
		HashMap<String, Object> ports = new HashMap<>();
		ports.put("serverFileTransferPort", closed);
		ports.put("serverDisplayPicturePort", closed);
		cy.call("setSettings", ports);
		cy.signUp("pw", "C", "Y");
		cy.call("beginLogin", "cy", "pw");
		cy.await("onLoggedin");
		ImUser.friends(alice, cy);
		alice.call("beginSendFile", file("a.bin", 10).getPath(), "cy", 0, "t");
		// Accepting, asking for the display picture and downloading all need the unreachable
		// ports; the test expects no download ID within 300 ms and no failure from these calls.
		cy.call("beginFileRequestAccepted", cy.await("onReceiveFileRequest").get("fileTransferID"));
		cy.call("beginGetLoggedinUserDisplayPicture");
		cy.call("beginDownloadFileOnServer", "a.bin", "alice", "d");
		cy.none("onDownloadFileFromServerTransferID", 300);
		cy.close();
	}

	@Test
	public void fileToOfflineFriend() throws Exception {
		bob.call("beginLogout", "bob");
		alice.await("onFriendOffline");
		alice.call("beginSendFile", file("a.bin", 10).getPath(), "bob", 0, "t");
		// Sending to an offline friend yields another onFriendOffline for bob and no transfer ID.
		assertEquals("bob", alice.await("onFriendOffline").get("friendUsername"));
		alice.none("onFileSendFileTransferID", 300);
	}

	@Test
	public void rejectionReachesTheSender() throws Exception {
		alice.call("beginSendFile", file("a.bin", 10).getPath(), "bob", 0, "t");
		Object s = alice.await("onFileSendFileTransferID").get("fileTransferID");
		bob.call("beginFileRequestRejected", bob.await("onReceiveFileRequest").get("fileTransferID"));
		assertEquals(s, alice.await("onFileRequestRejected").get("fileTransferID"));
	}

	@Test
	public void cancelBySender() throws Exception {
		CountDownLatch go = holdSends();
		// 100000 bytes, so the send is still under way when it is held after its first progress
		// event.
		String[] ids = startSend(file("a.bin", 100000), "t");
		alice.await("onFileSending");
		// Cancelled while the sending thread is parked in the onFileSending callback; opening the
		// latch lets it see the cancel.
		call(transfer(alice, ids[0]), "cancelFileTransfer");
		go.countDown();
		assertEquals(ids[0], alice.await("onFileSendCancelled").get("fileTransferID"));
		assertEquals(ids[1], bob.await("onFileReceiveCancelled").get("fileTransferID"));
		alice.none("onFileSendComplete", 300);
	}

	@Test
	public void cancelByReceiver() throws Exception {
		CountDownLatch go = holdSends();
		String[] ids = startSend(file("a.bin", 100000), "t");
		Object sending = transfer(alice, ids[0]);
		bob.await("onFileReceiving");
		call(transfer(bob, ids[1]), "cancelFileReceive");
		assertEquals(ids[1], bob.await("onFileReceiveCancelled").get("fileTransferID"));
		// The partly received file is removed on cancel.
		assertFalse(new File(bob.home, "files/a.bin").exists());
		// Waits up to 100 times 50 ms for the cancel to reach alice's FileTransfer flag before
		// releasing her held send, so the send stops instead of finishing.
		for (int i = 0; i < 100 && !(Boolean) field(sending, "cancelFileSend"); i++) {
			Thread.sleep(50);
		}
		go.countDown();
		assertEquals(ids[0], alice.await("onFileSendCancelled").get("fileTransferID"));
		bob.none("onFileReceiveComplete", 300);
		// The next file on the same connection counts from zero.
		File next = file("b.bin", 100000);
		send(next, "t2");
		assertArrayEquals(Files.readAllBytes(next.toPath()), Files.readAllBytes(new File(bob.home, "files/b.bin").toPath()));
	}

	@Test
	public void saveOnServerAndDownload() throws Exception {
		File file = file("b.bin", 70000);
		alice.call("beginSaveFileOnServer", "bob", file.getPath(), "tag24", 0);
		Map<String, Object> id = alice.await("onSaveFileOnServerTransferID");
		assertEquals("bob", id.get("friendUsername"));
		// Waits for the progress event at exactly 32768 bytes; the Long literal matters because
		// equals on a Long against an Integer is false.
		assertEquals(32768L, alice.await("onFileSavingOnServer", e -> e.get("bytesSent").equals(32768L)).get("bytesSent"));
		assertEquals(id.get("fileTransferID"), alice.await("onSaveFileOnServerCompleted").get("fileTransferID"));
		Map<String, Object> told = alice.await("onOfflineFileSent");
		assertEquals("bob", told.get("friendUsername"));
		assertEquals("tag24", told.get("Tag"));
		// bob is logged in, yet the saved file reaches him as an offline message.
		Map<?, ?> ofm = offlineMessage(bob);
		assertEquals("alice", ofm.get("username"));
		assertEquals("tag24", ofm.get("tag"));
		assertEquals("b.bin", ofm.get("fileName"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), download(bob, (String) ofm.get("fileName"), "alice"));
	}

	@Test
	public void cancelSaveOnServer() throws Exception {
		// Cancels from inside the first progress callback, before the save can complete.
		on(alice, "onFileSavingOnServer", e -> call(transfer(alice, (String) e.get("fileTransferID")), "cancelSaveFileOnServer"));
		alice.call("beginSaveFileOnServer", "bob", file("b.bin", 70000).getPath(), "t", 0);
		alice.await("onFileSavingOnServer");
		alice.none("onSaveFileOnServerCompleted", 500);
		bob.none("onOfflineMessagesReceived", 300);
		// Neither the finished nor the partial folder on the server may keep a file after the
		// cancel.
		assertEquals(0, new File(tmp.getRoot(), "server/files").list().length);
		assertEquals(0, new File(tmp.getRoot(), "server/partial").list().length);
	}

	@Test
	public void broadcastFile() throws Exception {
		File file = file("c.bin", 40000);
		// The recipient entry names bob twice; offlineMessage still expects exactly one message
		// for him.
		alice.call("beginBroadcastMessage", "", new Object[] { "bob,bob" }, "see this", file.getPath(), 0, "", "tag16");
		Object id = alice.await("onBroadcastMessageTransferID").get("fileTransferID");
		alice.await("onBroadcasting");
		assertEquals(id, alice.await("onBroadcastMessageCompleted").get("fileTransferID"));
		Map<?, ?> ofm = offlineMessage(bob);
		assertEquals("see this", ofm.get("fileMessage"));
		assertEquals("tag16", ofm.get("tag"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), download(bob, (String) ofm.get("fileName"), "alice"));
	}

	/** Alice sends the file to bob, who accepts; bob's onFileReceiveComplete. */
	Map<String, Object> send(File file, String tag) throws Exception {
		long size = file.length();
		String[] ids = startSend(file, tag);
		// The last progress event, where bytesSent equals the whole size, must report that size as
		// fileSize.
		assertEquals(size, alice.await("onFileSending", e -> e.get("bytesSent").equals(size)).get("fileSize"));
		assertEquals(ids[0], alice.await("onFileSendComplete").get("fileTransferID"));
		assertEquals(size, bob.await("onFileReceiving", e -> e.get("bytesReceived").equals(size)).get("fileSize"));
		Map<String, Object> done = bob.await("onFileReceiveComplete");
		assertEquals(ids[1], done.get("fileTransferID"));
		return done;
	}

	/** Alice offers the file to bob, who accepts: the sender's and the receiver's transfer IDs. */
	String[] startSend(File file, String tag) throws Exception {
		alice.call("beginSendFile", file.getPath(), "bob", 0, tag);
		Map<String, Object> s = alice.await("onFileSendFileTransferID");
		assertEquals("bob", s.get("friendUsername"));
		Map<String, Object> r = bob.await("onReceiveFileRequest");
		assertEquals("alice", r.get("friendUsername"));
		assertEquals(file.getName(), r.get("fileName"));
		assertEquals(file.length(), r.get("fileSize"));
		bob.call("beginFileRequestAccepted", r.get("fileTransferID"));
		// Sender and receiver each get their own transfer ID, returned in that order.
		return new String[] { (String) s.get("fileTransferID"), (String) r.get("fileTransferID") };
	}

	/** Makes alice's sends wait after their first chunk until the latch opens. */
	CountDownLatch holdSends() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		on(alice, "onFileSending", e -> {
			try {
				// The 10 s limit keeps a test that never opens the latch from hanging; an
				// interrupt ends the wait early.
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException x) {
			}
		});
		return go;
	}

	static long eventLoopGroups() {
		// A Netty thread named nioEventLoopGroup-3-1 maps to nioEventLoopGroup-3, so the count is
		// of distinct groups, not threads.
		return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.filter(n -> n.startsWith("nioEventLoopGroup-")).map(n -> n.substring(0, n.lastIndexOf('-'))).distinct().count();
	}

	File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The generator is seeded with the size, so equal sizes give equal bytes; tests use
		// different sizes when contents must differ.
		new Random(size).nextBytes(bytes);
		// A new folder per file lets two files share a name.
		File file = new File(tmp.newFolder(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	static Map<?, ?> offlineMessage(ImUser u) throws Exception {
		Object[] ofms = (Object[]) u.await("onOfflineMessagesReceived").get("OfflineMessages");
		// Exactly one offline message is expected per await.
		assertEquals(1, ofms.length);
		return (Map<?, ?>) ofms[0];
	}

	static byte[] download(ImUser u, String name, String from) throws Exception {
		u.call("beginDownloadFileOnServer", name, from, "d");
		Object id = u.await("onDownloadFileFromServerTransferID").get("fileTransferID");
		u.await("onFileSaveDownloading");
		Map<String, Object> done = u.await("onFileSaveDownloadComplete");
		assertEquals(id, done.get("fileTransferID"));
		// Reads the file from the save path that the completion event reports.
		return Files.readAllBytes(new File((String) done.get("fileSavePath")).toPath());
	}

	/** Replaces the script's callback for the event with one that also runs the action. */
	static void on(ImUser u, String event, Consumer<HashMap<String, Object>> action) throws Exception {
		HashMap<String, Object> callbacks = new HashMap<>();
		callbacks.put(event, (KrollFunction) (receiver, map) -> {
			// Keeps the event in the user's queue as well, so await calls that follow still see
			// it.
			u.queue(event).add(map);
			action.accept(map);
			return null;
		});
		u.call("setCallbacks", callbacks);
	}

	/** The user's FileTransfer with that ID, from the logged-in User the module's handler keeps. */
	static Object transfer(ImUser u, String id) {
		// Walks from handler to IMU and then to its fileTransfers list on the module.
		for (Object f : (List<?>) field(field(field(u.module, "handler"), "IMU"), "fileTransfers")) {
			if (id.equals(field(f, "fileTransferID"))) {
				return f;
			}
		}
		throw new AssertionError("no transfer " + id);
	}

	static Object field(Object o, String name) {
		// Walks up the class chain so that private fields declared in a superclass are found; a
		// class lacking the field throws, and the loop moves on.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void call(Object o, String method) {
		try {
			// Only public methods without arguments are reached; any failure, including one thrown
			// by the method, becomes an AssertionError.
			o.getClass().getMethod(method).invoke(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
