/*
 * Tests friend requests, acceptance, denial, cancellation, removal, moving, blocking, display
 * names and groups. Each test drives module calls through ImUser and checks the events and
 * friends-list entries both users see. The groups helper flattens a user event's group list into
 * name/uID strings, so tests can take a new group's uID and compare whole lists in order.
 */
package ti.imsdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Friends and groups, through the module and the chat server replacement.
 */
public class FriendJobsTest extends ServerTest {

	/** The user event's groups as "name/uID", in list order. */
	static List<String> groups(HashMap<String, Object> user) {
		// The built-in General group shows as General/-1; a group added later appears before it,
		// for example Work/uID and then General/-1.
		List<String> names = new ArrayList<>();
		for (Object g : (Object[]) user.get("groups")) {
			names.add(((HashMap<?, ?>) g).get("groupName") + "/" + ((HashMap<?, ?>) g).get("uID"));
		}
		return names;
	}

	@Test
	public void addFriendAsksTheFriend() throws Exception {
		ImUser ada = user("ada"), ben = user("ben");
		ada.call("beginAddFriend", "ben", "General", "hello");
		assertEquals("ben", ada.await("onNewFriendAdded").get("friendUsername"));
		HashMap<String, Object> asks = ben.await("onFriendAskingPrimssion");
		assertEquals("ada", asks.get("friendUsername"));
		assertEquals("hello", asks.get("message"));
		// online is a boolean in this event, while list entries use the strings "0" and "1".
		assertEquals(true, asks.get("online"));
		assertEquals(0, ada.listed("ben", f -> f != null).get("authStatus")); // Unauthorized
	}

	@Test
	public void unknownOrInvalidFriendIsRefused() throws Exception {
		ImUser abe = user("abe");
		abe.call("beginAddFriend", "nobody", "General", "hi");
		assertEquals("nobody", abe.await("onNewFriendDoesNotExist").get("friendUsername"));
		// Adding yourself is a separate refusal from adding an unknown name.
		abe.call("beginAddFriend", "abe", "General", "hi");
		assertEquals("abe", abe.await("onInvalidFriendName").get("friendUsername"));
	}

	@Test
	public void acceptingMakesFriends() throws Exception {
		ImUser cal = user("cal"), dee = user("dee");
		cal.call("beginAddFriend", "dee", "General", "hi");
		dee.await("onFriendAskingPrimssion");
		dee.call("beginFriendAuthorizationAccepted", "cal", "");
		assertEquals("cal", dee.await("onFriendAuthorizationComplete").get("friendUsername"));
		HashMap<String, Object> authorized = cal.await("onFriendAuthorized");
		assertEquals("dee", authorized.get("friendUsername"));
		assertEquals(true, authorized.get("online"));
		// Both sides must show authStatus 1 once the request is accepted.
		cal.listed("dee", f -> f != null && f.get("authStatus").equals(1) && "1".equals(f.get("online")));
		dee.listed("cal", f -> f != null && f.get("authStatus").equals(1));
	}

	@Test
	public void denyingTellsTheRequester() throws Exception {
		ImUser eli = user("eli"), fox = user("fox");
		eli.call("beginAddFriend", "fox", "General", "hi");
		fox.await("onFriendAskingPrimssion");
		fox.call("beginFriendAuthorizationDenied", "eli", "not now");
		HashMap<String, Object> denied = eli.await("onFriendAuthorizationDeniedMessage");
		assertEquals("fox", denied.get("username"));
		assertEquals("not now", denied.get("message"));
		// A denied request leaves no entry for fox in eli's list.
		eli.listed("fox", f -> f == null);
	}

	@Test
	public void cancellingTellsBothSides() throws Exception {
		ImUser gil = user("gil"), hana = user("hana");
		gil.call("beginAddFriend", "hana", "General", "hi");
		hana.await("onFriendAskingPrimssion");
		gil.call("beginCancelFriendRequest", "hana");
		// The requester gets endCancelFriendRequest and the asked user gets onCancelFriendRequest.
		assertEquals("hana", gil.await("endCancelFriendRequest").get("friendUsername"));
		assertEquals("gil", hana.await("onCancelFriendRequest").get("friendUsername"));
	}

	@Test
	public void removingTellsTheFriend() throws Exception {
		ImUser ian = user("ian"), jay = user("jay");
		ImUser.friends(ian, jay);
		ian.call("beginRemoveFriend", "jay", "bye");
		ian.listed("jay", f -> f == null);
		HashMap<String, Object> removed = jay.await("onFriendRemoved");
		assertEquals("ian", removed.get("username"));
		assertEquals("bye", removed.get("message"));
		// online is true here, unlike the removal notice a logged-out user receives on login.
		assertEquals(true, removed.get("online"));
	}

	@Test
	public void movingPutsTheFriendInTheGroup() throws Exception {
		ImUser kai = user("kai"), lou = user("lou");
		ImUser.friends(kai, lou);
		kai.call("BeginAddGroup", "kai", "Work");
		// Waits for the update that holds two groups, Work and General; Work comes first, so index
		// 0 holds its uID.
		HashMap<String, Object> update = kai.await("onFriendsListUpdated", m -> groups(m).size() == 2);
		String work = groups(update).get(0).split("/")[1];
		// BeginMoveFriend takes the group's uID, not its name.
		kai.call("BeginMoveFriend", "lou", work);
		kai.listed("lou", f -> "Work".equals(f.get("groupName")));
	}

	@Test
	public void blockAndUnblockTellBothSides() throws Exception {
		ImUser mia = user("mia"), nat = user("nat");
		ImUser.friends(mia, nat);
		mia.call("beginFriendBlockUnBlock", "nat", true);
		// The blocker's entry shows blocked, and the blocked user's entry shows amIBlocked.
		mia.listed("nat", f -> Boolean.TRUE.equals(f.get("blocked")));
		assertEquals("mia", nat.await("onFriendAMIBlocked").get("friendUsername"));
		nat.listed("mia", f -> Boolean.TRUE.equals(f.get("amIBlocked")));
		mia.call("beginFriendBlockUnBlock", "nat", false);
		mia.listed("nat", f -> Boolean.FALSE.equals(f.get("blocked")));
		assertEquals("mia", nat.await("onFriendAMIUnBlocked").get("friendUsername"));
	}

	@Test
	public void displayNameComesBackDecoded() throws Exception {
		ImUser oli = user("oli"), pam = user("pam");
		ImUser.friends(oli, pam);
		// A non-ASCII name must come back from the server unchanged.
		oli.call("beginUpdateFriendDisplayName", "Pammy Ü", "pam");
		HashMap<String, Object> named = oli.await("onFriendDisplayName");
		assertEquals("Pammy Ü", named.get("displayName"));
		assertEquals("pam", named.get("friendUsername"));
	}

	@Test
	public void groupsAreAddedRenamedAndRemoved() throws Exception {
		ImUser quin = user("quin");
		quin.call("BeginAddGroup", "quin", "Work");
		String work = groups(quin.await("onFriendsListUpdated")).get(0).split("/")[1];
		quin.call("BeginAddGroup", "quin", "Home");
		// With Work, Home and General listed, the new Home group sits at index 1.
		String home = groups(quin.await("onFriendsListUpdated", m -> groups(m).size() == 3)).get(1).split("/")[1];
		quin.call("BeginRenameGroup", work, "Office");
		// Renaming keeps both the uID and the position of the group.
		quin.await("onFriendsListUpdated",
				m -> groups(m).equals(Arrays.asList("Office/" + work, "Home/" + home, "General/-1")));
		quin.call("BeginRemoveGroup", work);
		// Removing by uID drops Office and leaves the other two in order.
		quin.await("onFriendsListUpdated", m -> groups(m).equals(Arrays.asList("Home/" + home, "General/-1")));
	}
}
