package ti.imsdk;

import chatserver.ChatServer;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * A chat server replacement on free ports for the test class, whose administrator has blocked
 * "mal", and its users.
 */
public abstract class ServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ChatServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ChatServer(0, 0, 0, 0, tmp.newFolder("server"), Collections.singletonMap("mal", "Spamming"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static ImUser user(String name) throws Exception {
		return ImUser.loggedIn(server, tmp.newFolder(name), name);
	}
}
