/*
 * Checks display pictures with a fresh ChatServer and two fresh friends for every test. In setup,
 * alice uploads a picture of seeded random bytes; the tests then check where bob's client stores
 * it, how alice gets her own back, and what a repeated fetch does once bob already holds it. start
 * makes the friendship before the upload, so bob's empty answer from accepting is consumed first.
 * pictureOfAlice then skips any event that has no path.
 */
package ti.imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import chatserver.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Display pictures through the module, against the server replacement.
 */
public class PictureJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ChatServer server;
	ImUser alice, bob;
	/**
	 * 50000 bytes, filled from a fixed seed in start so every run uploads the same content.
	 */
	byte[] picture = new byte[50000];

	@Before
	public void start() throws Exception {
		// Zero ports take free ones and the empty map blocks no user. This server lives for one
		// test only, unlike the shared one in ServerTest.
		server = new ChatServer(0, 0, 0, 0, tmp.newFolder("server"), new HashMap<String, String>());
		alice = ImUser.loggedIn(server, home("alice"), "alice");
		bob = ImUser.loggedIn(server, home("bob"), "bob");
		ImUser.friends(alice, bob);
		// Bob's accept asks for alice's picture: its answer (none yet) comes before the upload.
		assertEquals("", bob.await("onFriendDisPlayPictureUpdated").get("displayPicturePath"));
		new Random(1).nextBytes(picture);
		Path file = tmp.newFile("me.jpeg").toPath();
		Files.write(file, picture);
		// The upload is only started here; each test waits for its arrival through bob's events.
		alice.call("beginUpdateDisplayPicture", file.toString());
	}

	/** The client makes its user's folder under displayPicturesSavePath, not the folder itself. */
	File home(String name) throws Exception {
		File home = tmp.newFolder(name);
		new File(home, "pictures").mkdirs();
		return home;
	}

	@After
	public void stop() throws Exception {
		alice.close();
		bob.close();
		server.stop();
	}

	@Test
	public void updatedOwnPictureReachesTheFriend() throws Exception {
		Map<String, Object> e = pictureOfAlice();
		// Bob's copy lands in his own user folder under alice's name, and the next line checks it
		// has the uploaded bytes.
		assertEquals(new File(bob.home, "pictures/bob/alice_m.jpeg").getPath(), e.get("displayPicturePath"));
		assertArrayEquals(picture, Files.readAllBytes(Paths.get((String) e.get("displayPicturePath"))));
	}

	@Test
	public void ownPictureComesBack() throws Exception {
		alice.call("beginGetLoggedinUserDisplayPicture");
		String path = (String) alice.await("onDisplayPictureUpdated").get("displayPath");
		assertEquals(new File(alice.home, "pictures/alice/alice_m.jpeg").getPath(), path);
		assertArrayEquals(picture, Files.readAllBytes(Paths.get(path)));
		// getDisplayPicture with 1 returns, without waiting, the same path the event gave.
		assertEquals(path, alice.call("getDisplayPicture", 1));
	}

	@Test
	public void friendsPictureThenNothingNewer() throws Exception {
		Path path = Paths.get((String) pictureOfAlice().get("displayPicturePath"));
		// Deleting bob's copy means the next fetch must write it again, which the byte check below
		// shows.
		Files.delete(path);
		bob.call("beginGetFriendUpdatedDisplayPicture", "alice");
		assertEquals(path.toString(), pictureOfAlice().get("displayPicturePath"));
		assertArrayEquals(picture, Files.readAllBytes(path));
		// Bob now holds the picture and its date: the server answers with the end marker alone.
		Files.write(path, new byte[] { 1 });
		bob.call("beginGetFriendUpdatedDisplayPicture", "alice");
		assertEquals(path.toString(), bob.await("onFriendDisPlayPictureUpdated").get("displayPicturePath"));
		// The single byte is still there, so the second answer rewrote nothing, yet it still
		// raised the event with the old path.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(path));
	}

	/** Bob's next onFriendDisPlayPictureUpdated for alice that has a picture. */
	Map<String, Object> pictureOfAlice() throws InterruptedException {
		// The match drops answers with a null or empty path, such as the empty answer that start
		// already took.
		Map<String, Object> e = bob.await("onFriendDisPlayPictureUpdated",
				m -> m.get("displayPicturePath") != null && !m.get("displayPicturePath").equals(""));
		assertEquals("alice", e.get("friendUsername"));
		return e;
	}
}
