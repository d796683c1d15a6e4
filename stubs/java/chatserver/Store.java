// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

import im.ChatMessageProto.ChatMessage;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The server's state: accounts, groups, friend rows, who is online, queued offline messages and
 * push tokens. Every method is synchronized on the store.
 */
public class Store {

	/** Enum ordinals on the wire: Status.Offline and the AuthorizationStatus values. */
	static final int OFFLINE = 1, UNAUTHORIZED = 0, AUTHORIZED = 1, REMOVED = 2;
	/** Usernames travel raw in rows and lists, so they keep to these characters. */
	static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.@]{1,64}");

	/** One account and what the server keeps for it. */
	static class Account {
		final String name, password, email, first, last;
		String nick = "", pm = "", picture = "", device = "3", push;
		int status, lastGroup;
		/** The user's groups: uID to b64g name, in the order added. */
		final Map<String, String> groups = new LinkedHashMap<String, String>();
		/** The user's friend rows: the other username to this side's columns. */
		final Map<String, Link> links = new LinkedHashMap<String, Link>();
		/** Friend requests waiting for this user's answer: requester to message. */
		final Map<String, String> requests = new LinkedHashMap<String, String>();
		/** Kept for the next login reply: its removals, denials and offline messages. */
		final List<String> removals = new ArrayList<String>(), denials = new ArrayList<String>(),
				ofms = new ArrayList<String>();

		Account(String name, String password, String email, String first, String last) {
			this.name = name;
			this.password = password;
			this.email = email;
			this.first = first;
			this.last = last;
		}
	}

	/** The columns of one user's row for another that belong to the owner of the row. */
	static class Link {
		int auth = UNAUTHORIZED;
		String group = "-1", displayName = "";
		boolean blocked;
	}

	/** A message sent to a friend, for its status and read notice. */
	static class Message {
		final String from, to, tag;
		boolean delivered;

		Message(String from, String to, String tag) {
			this.from = from;
			this.to = to;
			this.tag = tag;
		}
	}

	final ChatServer server;
	final Map<String, Account> accounts = new HashMap<String, Account>();
	/** The data connection of each logged-in user. */
	final Map<String, Conn> conns = new HashMap<String, Conn>();
	final List<Message> messages = new ArrayList<Message>();

	Store(ChatServer server) {
		this.server = server;
	}

	/**
	 * True when the user has an open data connection and is logged in.
	 */
	public synchronized boolean online(String user) {
		return conns.containsKey(user);
	}

	/**
	 * Sends "action=values" to the user's data connection, in the data port's envelope;
	 * false when the user is not online.
	 */
	public synchronized boolean send(String user, String text) {
		Conn c = conns.get(user);
		if (c != null) {
			send(c, text);
		}
		return c != null;
	}

	/**
	 * Sends "action=values" on a connection, in the data port's envelope.
	 */
	static void send(Conn c, String text) {
		c.send(ChatMessage.newBuilder().setCmMessageType(ChatMessage.MessageType.mtMessage)
				.setCmd(ChatMessage.Cmds.Proto)
				.setCmMessage("0|" + Base64.getEncoder().encodeToString(text.getBytes(UTF_8))).build());
	}

	/**
	 * Hands one offline message entry to the user: as "gbf=entry" when online,
	 * otherwise kept for the user's next login reply.
	 */
	public synchronized void deliverOfm(String user, String entry) {
		Account a = accounts.get(user);
		if (!send(user, "gbf=" + entry) && a != null) {
			a.ofms.add(entry);
		}
	}

	/**
	 * The recipients of a broadcast: for a non-empty groupID, the members of the
	 * sender's group with that uID; otherwise the usernames of the LIST (already without its outer
	 * encoding).
	 */
	public synchronized List<String> recipients(String sender, String groupID, String list) {
		Set<String> to = new LinkedHashSet<String>();
		Account a = accounts.get(sender);
		if (groupID != null && !groupID.isEmpty()) {
			for (Map.Entry<String, Link> e : a == null ? new HashMap<String, Link>().entrySet() : a.links.entrySet()) {
				if (e.getValue().group.equals(groupID) && e.getValue().auth == AUTHORIZED) {
					to.add(e.getKey());
				}
			}
		} else if (list != null) {
			for (String entry : list.split("\\|")) {
				String name = unb64u(entry.split(",")[0]);
				if (accounts.containsKey(name) && !name.equals(sender)) {
					to.add(name);
				}
			}
		}
		return new ArrayList<String>(to);
	}

	/**
	 * Records a new display picture date D for the user (the friend row's DisplayPictureLastUpdatedOn)
	 * and sends "displaypictureupdated=user" to the online users who list the user.
	 */
	public synchronized void pictureUpdated(String user, String date) {
		Account a = accounts.get(user);
		if (a != null) {
			a.picture = date;
			for (Account f : accounts.values()) {
				if (f.links.containsKey(user)) {
					send(f.name, "displaypictureupdated=" + user);
				}
			}
		}
	}

	/**
	 * The push token the user registered last, or null.
	 */
	public synchronized String pushToken(String user) {
		Account a = accounts.get(user);
		return a == null ? null : a.push;
	}

	/**
	 * Drops the user's data connection as a network fault would; friends are told the user went
	 * offline, and the client is left to reconnect.
	 */
	public synchronized void drop(String user) {
		Conn c = conns.get(user);
		if (c != null) {
			offline(user);
			c.close();
		}
	}

	/** Logs the user in on the connection, or refuses it. */
	synchronized void login(Conn c, String user, String password, String device) {
		Account a = accounts.get(user);
		String blocked = server.blocked == null ? null : server.blocked.get(user);
		if (a == null || !a.password.equals(password)) {
			send(c, "login=0," + clean(user) + "," + clean(password));
			return;
		}
		if (blocked != null) {
			send(c, "login=-1," + user + "," + b64u(blocked));
			return;
		}
		if (device != null && device.matches("[0-3]")) {
			a.device = device;
		}
		c.user = user;
		conns.put(user, c);
		List<String> rows = new ArrayList<String>(), tokens = new ArrayList<String>(),
				requests = new ArrayList<String>();
		for (String f : a.links.keySet()) {
			rows.add(row(user, f));
		}
		for (String uid : a.groups.keySet()) {
			tokens.add(token(a, uid));
		}
		for (Map.Entry<String, String> r : a.requests.entrySet()) {
			requests.add(r.getKey() + "|" + r.getValue());
		}
		String userPart = String.join(",", "1", user, a.password, a.email, a.nick, a.first, a.last, a.pm,
				"" + a.status);
		send(user, "login=" + String.join("\n", userPart, String.join("|", a.removals), String.join("|", a.denials),
				rows.isEmpty() ? "|" : String.join("|", rows), tokens.isEmpty() ? "," : String.join(",", tokens),
				String.join(",", requests), String.join(",", a.ofms)));
		a.removals.clear();
		a.denials.clear();
		a.ofms.clear();
		for (Message m : messages) {
			m.delivered |= m.to.equals(user);
		}
		tell(user, "friendonline");
	}

	/** Marks the user offline and tells the friends. */
	synchronized void offline(String user) {
		conns.remove(user);
		tell(user, "friendoffline");
	}

	/** The online users whose friend the user is. */
	synchronized List<String> friendsOnline(String user) {
		List<String> fs = new ArrayList<String>();
		for (Account f : accounts.values()) {
			Link l = f.links.get(user);
			if (l != null && l.auth == AUTHORIZED && online(f.name)) {
				fs.add(f.name);
			}
		}
		return fs;
	}

	/** Sends "action=row" to each online friend of the user, with that friend's row of the user. */
	synchronized void tell(String user, String action) {
		for (String f : friendsOnline(user)) {
			send(f, action + "=" + row(f, user));
		}
	}

	/** The friend row the owner's list holds for the other user, who must be listed. */
	synchronized String row(String owner, String other) {
		Account o = accounts.get(other);
		Link l = accounts.get(owner).links.get(other), back = o.links.get(owner);
		boolean on = online(other);
		return String.join(",", other, o.nick, "" + l.auth, o.email, "", o.first, o.last, o.pm, o.picture,
				l.blocked ? "1" : "0", "" + (on ? o.status : OFFLINE), back != null && back.blocked ? "1" : "0",
				l.displayName, o.device, on ? "1" : "0", l.group);
	}

	/** The group's token: Base64 of its name with '=' as '^', a '-', and its uID. */
	static String token(Account a, String uid) {
		return a.groups.get(uid) + "-" + uid;
	}

	/** The uID of a group given by uID or token: "-1" for the default group, null if unknown. */
	static String uid(Account a, String g) {
		if (g == null || g.isEmpty() || g.equals("-1")) {
			return "-1";
		}
		g = g.substring(g.lastIndexOf('-') + 1);
		return a.groups.containsKey(g) ? g : null;
	}

	/** An offline message entry, 8 fields; with a groupID, the 9-field form. */
	static String ofm(String from, String msg, String tag, String groupID) {
		return groupID.isEmpty() ? String.join("|", from, msg, now(), "", tag, "", "0", "")
				: String.join("|", from, msg, now(), "", tag, tag, groupID, "", "0");
	}

	/**
	 * The current time in the wire's date form, yyyy-MM-ddHH:mm:ss in UTC.
	 */
	public static String now() {
		return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-ddHH:mm:ss"));
	}

	/**
	 * Base64 of the text's UTF-16LE bytes with '=' as '-', the client's field encoding (b64u).
	 */
	public static String b64u(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_16LE)).replace('=', '-');
	}

	/**
	 * The inverse of b64u.
	 */
	public static String unb64u(String text) {
		try {
			return new String(Base64.getDecoder().decode(text.trim().replace('-', '=')), UTF_16LE);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** Base64 of the group name's UTF-8 bytes with '=' as '^' (b64g). */
	static String b64g(String name) {
		return Base64.getEncoder().encodeToString(name.getBytes(UTF_8)).replace('=', '^');
	}

	/** A raw value fit for a row or list field: no '=', ',', '|' or line break. */
	static String clean(String s) {
		return s == null ? "" : s.replaceAll("[=,|\r\n]", "");
	}
}
