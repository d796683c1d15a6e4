/*
 * A named group with an id. Its Friends list is public and mutable, and callers such as the
 * module's friend lookup walk it in order through getFriends.
 */
package im;

import java.util.ArrayList;

public class Group {

	protected String uID;
	protected String GroupName;
	public ArrayList<Friend> Friends = new ArrayList<Friend>();

	public String getuID() {
		return uID;
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getGroupName() {
		return GroupName;
	}

	public void setGroupName(String groupName) {
		GroupName = groupName;
	}

	public ArrayList<Friend> getFriends() {
		return Friends;
	}

	public void setFriends(ArrayList<Friend> friends) {
		Friends = friends;
	}
}
