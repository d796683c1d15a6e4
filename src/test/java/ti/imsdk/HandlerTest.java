/*
 * Checks, without a server, how the module's handler turns SDK objects into the maps that script
 * callbacks receive, and that an event whose callback was never set is skipped. Each test installs
 * callbacks through setCallbacks or leaves them unset, calls a handler method directly, and then
 * reads back what reached the script side.
 */
package ti.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import im.Enums;
import im.Friend;
import im.Group;
import im.User;

import java.util.Date;
import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.junit.Test;

public class HandlerTest {

	@SuppressWarnings("unchecked")
	@Test
	public void loggedInReachesTheScriptCallbackWithTheUsersGroupsAndFriends() {
		AndimsdkModule module = new AndimsdkModule();
		// A one-element array lets the lambda hand the event out, because a captured local must be
		// effectively final; it stays null unless the callback runs.
		HashMap<String, Object>[] got = new HashMap[1];
		HashMap<String, Object> callbacks = new HashMap<>();
		callbacks.put("onLoggedin", (KrollFunction) (receiver, event) -> got[0] = event);
		module.setCallbacks(callbacks);

		User u = new User();
		u.Username = "alice";
		u.status = Enums.Status.Offline;
		Group g = new Group();
		g.setuID("7");
		g.setGroupName("Work");
		Friend f = new Friend();
		f.setUsername("bob");
		f.setBlocked(true);
		f.setFriendStatus(Enums.Status.Online);
		f.setAuthStatus(Enums.AuthorizationStatus.FriendRemovedThisContact);
		f.setDevice(Enums.DevicesList.Andriod);
		g.getFriends().add(f);
		u.groups.add(g);
		// The asserts read got[0] right after this call, so they rely on the handler running the
		// callback before it returns.
		module.handler.onLoggedin(u);

		assertEquals("alice", got[0].get("username"));
		// Enums reach the script as numbers: Offline gives 1 here, and below Online gives 0,
		// FriendRemovedThisContact 2 and Andriod 3.
		assertEquals(1, got[0].get("status"));
		// Groups, and the friends inside each group, arrive as Object arrays holding one map per
		// entry.
		HashMap<String, Object> group = (HashMap<String, Object>) ((Object[]) got[0].get("groups"))[0];
		assertEquals("Work", group.get("groupName"));
		assertEquals("7", group.get("uID"));
		HashMap<String, Object> friend = (HashMap<String, Object>) ((Object[]) group.get("friends"))[0];
		assertEquals("bob", friend.get("username"));
		assertEquals(true, friend.get("blocked"));
		// amIBlocked is never set on f, so the map carries false.
		assertEquals(false, friend.get("amIBlocked"));
		assertEquals(0, friend.get("friendStatus"));
		assertEquals(2, friend.get("authStatus"));
		assertEquals(3, friend.get("device"));
	}

	@Test
	public void anOptionalCallbackLeftUnsetIsSkipped() {
		AndimsdkModule module = new AndimsdkModule();
		// setCallbacks was never called, so the callback field is null; the test passes if this
		// call returns without throwing and the field is still null.
		module.handler.onMessageDelivered("bob", "hi", "t1", new Date());
		assertNull(module.onMessageDelivered);
	}
}
