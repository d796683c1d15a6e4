/*
 * Checks direct messages, offline queueing with status and read receipts, broadcasts to a list and
 * to the default group, and typing notifications. Each test pairs logged-in users on the one
 * ChatServer that ServerTest keeps for the whole class, and uses its own user names. It then
 * drives begin calls on one user and awaits the matching callback maps on the other.
 */
package ti.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

/**
 * Messages, their status, text broadcasts and typing, through the module and the chat server
 * replacement.
 */
public class MessageJobsTest extends ServerTest {

	/** The single offline message of the next onOfflineMessagesReceived whose message is text. */
	static HashMap<?, ?> offline(ImUser u, String text) throws InterruptedException {
		// await drops events whose first offline message has other text. The match looks only at
		// element 0, so the length check below then requires the event to hold that message alone.
		HashMap<String, Object> event = u.await("onOfflineMessagesReceived",
				m -> text.equals(((HashMap<?, ?>) ((Object[]) m.get("OfflineMessages"))[0]).get("message")));
		assertEquals(1, ((Object[]) event.get("OfflineMessages")).length);
		return (HashMap<?, ?>) ((Object[]) event.get("OfflineMessages"))[0];
	}

	@Test
	public void messageIsReceivedAndDelivered() throws Exception {
		ImUser ann = user("ann"), bea = user("bea");
		ImUser.friends(ann, bea);
		// The text carries a comma, an '=' and a non-ASCII letter, and both ends must get it back
		// unchanged.
		ann.call("beginSendMessage", "Hello, Bea = Ü", "bea", "t14");
		HashMap<String, Object> got = bea.await("onMessageReceived");
		assertEquals("ann", got.get("friendUsername"));
		assertEquals("Hello, Bea = Ü", got.get("message"));
		assertEquals("t14", got.get("tag"));
		HashMap<String, Object> delivered = ann.await("onMessageDelivered");
		assertEquals("bea", delivered.get("friendUsername"));
		assertEquals("Hello, Bea = Ü", delivered.get("message"));
		assertEquals("t14", delivered.get("tag"));
		// The delivery date must lie within a minute of now, either way.
		assertTrue(Math.abs(((Date) delivered.get("date")).getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void offlineFriendGetsTheMessageAtLogin_statusAndReadFollow() throws Exception {
		ImUser cy = user("cy"), dot = user("dot");
		ImUser.friends(cy, dot);
		// With dot logged out, cy's next message is queued offline and does not arrive as
		// onMessageReceived.
		dot.call("beginLogout", "dot");
		dot.await("onLoggedOut");
		cy.call("beginSendMessage", "See you", "dot", "t15");
		HashMap<String, Object> queued = cy.await("onOfflineMessageQueued");
		assertEquals("dot", queued.get("friendUsername"));
		assertEquals("See you", queued.get("message"));
		cy.call("beginCheckMessageStatus", "t15");
		HashMap<String, Object> status = cy.await("onMessageStatus");
		assertEquals("t15", status.get("messageTag"));
		assertEquals("0", status.get("status")); // Queued

		// Logging back in brings the queued message in onOfflineMessagesReceived; after that, cy's
		// status check for the same tag reports "1".
		dot.call("beginLogin", "dot", "pw-dot");
		HashMap<?, ?> ofm = offline(dot, "See you");
		assertEquals("cy", ofm.get("username"));
		assertEquals("t15", ofm.get("tag"));
		cy.call("beginCheckMessageStatus", "t15");
		assertEquals("1", cy.await("onMessageStatus").get("status")); // Delivered
		// Marking the message read by its tag sends cy an onMessageRead that names dot.
		dot.call("beginSetMessageStatus", "t15", 0);
		HashMap<String, Object> read = cy.await("onMessageRead");
		assertEquals("dot", read.get("friendUsername"));
		assertEquals("t15", read.get("tag"));
	}

	@Test
	public void broadcastReachesAListAndAGroup() throws Exception {
		ImUser eva = user("eva"), fin = user("fin"), gia = user("gia");
		ImUser.friends(eva, fin);
		gia.call("beginLogout", "gia");
		gia.await("onLoggedOut");
		// gia is logged out, so only fin gets the list broadcast now; gia gets it at her next
		// login, which the last line checks.
		eva.call("beginBroadcastMessage", "", new Object[] { "fin,Fin", "gia,Gia" }, "News", "", 0, "", "t16");
		HashMap<?, ?> news = offline(fin, "News");
		assertEquals("eva", news.get("username"));
		assertEquals("t16", news.get("tag"));
		// A "-1" group with an empty name list still reaches fin, eva's only friend here. It
		// arrives with groupID -1 and the tag given back as groupTag.
		eva.call("beginBroadcastMessage", "-1", new Object[0], "Group news", "", 0, "", "g16");
		HashMap<?, ?> group = offline(fin, "Group news");
		assertEquals(-1, group.get("groupID")); // the default group
		assertEquals("g16", group.get("groupTag"));
		gia.call("beginLogin", "gia", "pw-gia");
		assertEquals("eva", offline(gia, "News").get("username"));
	}

	@Test
	public void typingReachesTheFriend() throws Exception {
		ImUser hal = user("hal"), ida = user("ida");
		ImUser.friends(hal, ida);
		// The notification is sent twice, first with typing on and then off. Each one must reach
		// ida with hal's name and the same flag.
		for (boolean typing : new boolean[] { true, false }) {
			hal.call("beginSendTypingNotification", "ida", "hal", typing);
			HashMap<String, Object> t = ida.await("onTypingNotification");
			assertEquals("ida", t.get("friendUsername"));
			assertEquals("hal", t.get("userName"));
			assertEquals(typing, t.get("isTyping"));
		}
	}
}
