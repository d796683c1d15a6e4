/*
 * Tests sign-up, login, logout, presence, profile updates, push registration and connection loss.
 * Each test drives module calls through ImUser and reads back the events the module raises. Users
 * come from the inherited user helper, or are built directly when a test needs one that is not yet
 * signed up or logged in. server.store is read to check what the chat server replacement recorded.
 */
package ti.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

/**
 * Accounts, presence and profile, through the module and the chat server replacement.
 */
public class AccountJobsTest extends ServerTest {

	@Test
	public void signUpMakesAnAccountThatLogsIn() throws Exception {
		ImUser amy = new ImUser(server, tmp.newFolder("amy"), "amy");
		amy.signUp("secret", "Amy", "Adams");
		amy.call("beginLogin", "amy", "secret");
		HashMap<String, Object> in = amy.await("onLoggedin");
		assertEquals("amy", in.get("username"));
		assertEquals("amy@example.com", in.get("emailAddress"));
		assertEquals("Amy", in.get("firstName"));
		assertEquals("Adams", in.get("lastName"));
	}

	@Test
	public void aTakenNameIsRefused() throws Exception {
		user("bo");
		ImUser other = new ImUser(server, tmp.newFolder("bo2"), "bo");
		// BeginSignUp takes email, username, password, first and last name; the refusal echoes the
		// requested username and password.
		other.call("BeginSignUp", "b@example.com", "bo", "other", "B", "O");
		HashMap<String, Object> taken = other.await("onUsernameAlreadyExsist");
		assertEquals("bo", taken.get("UserName"));
		assertEquals("other", taken.get("Password"));
	}

	@Test
	public void logInBringsGroupsFriendsAndWhatWaited() throws Exception {
		// Sets up everything dan is told of while logged out: a group he made, a denial from yve,
		// a removal by xen and a fresh request from xen, each expected as a list entry or queued
		// event at the next login.
		ImUser dan = user("dan"), xen = user("xen"), yve = user("yve");
		ImUser.friends(xen, dan);
		dan.call("BeginAddGroup", "dan", "Work");
		dan.await("onFriendsListUpdated");
		dan.call("beginAddFriend", "yve", "General", "hello");
		yve.await("onFriendAskingPrimssion");
		dan.call("beginLogout", "dan");
		dan.await("onLoggedOut");
		yve.call("beginFriendAuthorizationDenied", "dan", "sorry");
		xen.call("beginRemoveFriend", "dan", "bye");
		// A null entry means xen no longer lists dan, so the add that follows is a new request.
		xen.listed("dan", f -> f == null);
		xen.call("beginAddFriend", "dan", "General", "again");
		// onNewFriendAdded of the first request is still queued: the list shows the new one is in.
		xen.listed("dan", f -> f != null);

		dan.call("beginLogin", "dan", "pw-dan");
		HashMap<String, Object> in = dan.await("onLoggedin");
		assertEquals("dan", in.get("username"));
		assertEquals("Work", ((HashMap<?, ?>) ((Object[]) in.get("groups"))[0]).get("groupName"));
		assertEquals(2, ImUser.friend(in, "xen").get("authStatus")); // FriendRemovedThisContact
		// The waiting notices are awaited after onLoggedin and carry online false, since they were
		// raised while dan was away.
		HashMap<String, Object> denied = dan.await("onFriendAuthorizationDeniedMessage");
		assertEquals("yve", denied.get("username"));
		assertEquals("sorry", denied.get("message"));
		HashMap<String, Object> removed = dan.await("onFriendRemoved");
		assertEquals("xen", removed.get("username"));
		assertEquals("bye", removed.get("message"));
		assertEquals(false, removed.get("online"));
		HashMap<String, Object> asks = dan.await("onFriendAskingPrimssion");
		assertEquals("xen", asks.get("friendUsername"));
		assertEquals("again", asks.get("message"));
		assertEquals(false, asks.get("online"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		user("uma");
		ImUser again = new ImUser(server, tmp.newFolder("uma2"), "uma");
		again.call("beginLogin", "uma", "wrong");
		HashMap<String, Object> refused = again.await("onUsernameOrPasswordInvalid");
		assertEquals("uma", refused.get("UserName"));
		assertEquals("wrong", refused.get("Password"));
	}

	@Test
	public void aUserTheAdminBlockedIsRefused() throws Exception {
		// mal is not made through the user helper; the test relies on the server replacement
		// refusing mal as blocked by the admin with reason Spamming, and leaving the user offline.
		ImUser mal = new ImUser(server, tmp.newFolder("mal"), "mal");
		mal.signUp("pw", "M", "L");
		mal.call("beginLogin", "mal", "pw");
		HashMap<String, Object> blocked = mal.await("onUserBlockByAdmin");
		assertEquals("mal", blocked.get("username"));
		assertEquals("Spamming", blocked.get("blockedMessage"));
		assertFalse(server.store.online("mal"));
	}

	@Test
	public void logOutTellsTheFriends() throws Exception {
		ImUser eve = user("eve"), fay = user("fay");
		ImUser.friends(eve, fay);
		eve.call("beginLogout", "eve");
		assertEquals(1, eve.await("onLoggedOut").get("Status")); // Offline
		assertEquals("eve", fay.await("onFriendOffline").get("friendUsername"));
		assertFalse(server.store.online("eve"));
		// A requested logout must not be reported as a lost connection within 300 ms.
		eve.none("onDisconnect", 300);
	}

	@Test
	public void aFriendLoggingInIsSeenOnline() throws Exception {
		ImUser gus = user("gus"), hal = user("hal");
		ImUser.friends(gus, hal);
		hal.call("beginLogout", "hal");
		// The friends list carries online as the strings "0" and "1", not as booleans.
		gus.listed("hal", f -> "0".equals(f.get("online")));
		hal.call("beginLogin", "hal", "pw-hal");
		assertEquals("hal", gus.await("onFriendOnline").get("friendUsername"));
		gus.listed("hal", f -> "1".equals(f.get("online")));
	}

	@Test
	public void personalMessageReachesTheFriendsList() throws Exception {
		ImUser ivy = user("ivy"), jon = user("jon");
		ImUser.friends(ivy, jon);
		ivy.call("beginSetPersonalMessage", "Out to lunch");
		jon.listed("ivy", f -> "Out to lunch".equals(f.get("personalMessage")));
	}

	@Test
	public void nickReachesTheUserAndTheFriends() throws Exception {
		ImUser kim = user("kim"), leo = user("leo");
		ImUser.friends(kim, leo);
		kim.call("beginUpdateNick", "Kimmy");
		assertEquals("Kimmy", kim.await("onNickUpdated").get("nick"));
		HashMap<String, Object> nick = leo.await("onFriendNickUpdated");
		assertEquals("kim", nick.get("friendUsername"));
		assertEquals("Kimmy", nick.get("nick"));
		leo.listed("kim", f -> "Kimmy".equals(f.get("nick")));
	}

	@Test
	public void statusReachesTheUserAndTheFriendsList() throws Exception {
		ImUser max = user("max"), ned = user("ned");
		ImUser.friends(max, ned);
		max.call("beginSetUserStatus", 1);
		assertEquals(1, max.await("onUserStatusChanged").get("status"));
		// friendStatus is compared as an Integer, the same value max set.
		ned.listed("max", f -> Integer.valueOf(1).equals(f.get("friendStatus")));
	}

	@Test
	public void theServerKeepsThePushToken() throws Exception {
		ImUser pat = user("pat");
		pat.call("registerForPush", "token-42", "pat", "device-7");
		// The token only shows up in the server's store, so the check goes through waitFor on the
		// store rather than through an event.
		ImUser.waitFor("push token", () -> "token-42".equals(server.store.pushToken("pat")));
	}

	@Test
	public void disconnectClosesWithoutReconnect() throws Exception {
		ImUser quin = user("quin"), rex = user("rex");
		ImUser.friends(quin, rex);
		quin.call("disconnectAllPorts");
		assertEquals("quin", rex.await("onFriendOffline").get("friendUsername"));
		assertFalse(server.store.online("quin"));
		quin.none("onDisconnect", 500);
		// The wait of 0, after the 500 ms above, only checks that no onReconnect has arrived by
		// now.
		quin.none("onReconnect", 0);
	}

	@Test
	public void aDroppedDataConnectionReconnectsAndLogsInAgain() throws Exception {
		ImUser sam = user("sam"), tom = user("tom");
		ImUser.friends(sam, tom);
		// Dropping sam on the server side must make the module reconnect and log in again unasked,
		// while tom sees sam go offline and then come back.
		server.store.drop("sam");
		sam.await("onDisconnect");
		sam.await("onReconnect");
		assertEquals("sam", sam.await("onLoggedin").get("username"));
		assertEquals("sam", tom.await("onFriendOffline").get("friendUsername"));
		assertEquals("sam", tom.await("onFriendOnline").get("friendUsername"));
	}
}
