// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import static chatserver.Store.AUTHORIZED;
import static chatserver.Store.REMOVED;
import static chatserver.Store.UNAUTHORIZED;
import static chatserver.Store.b64u;
import static chatserver.Store.clean;

import chatserver.Store.Account;
import chatserver.Store.Link;
import chatserver.Store.Message;
import im.ChatMessageProto.ChatMessage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data port: each frame's text is one command, answered as the client's ProcessRD reads it. Sign up
 * and login are answered on their connection; every other command counts only on the data
 * connection its liu is logged in on.
 */
public class DataPort implements Conn.Port {

	static final Set<String> FILE_COMMANDS = new HashSet<String>(Arrays.asList("CommandSendFileRequest",
			"CommandSendFileRequestRejected", "CommandFileRequestAccepted", "CommandFileSendingCompleted",
			"CommandFileReceivingCompleted", "CommandSaveFileOnServer", "CommandBroadcastMessage"));

	final ChatServer server;

	DataPort(ChatServer server) {
		this.server = server;
	}

	public void frame(Conn c, ChatMessage m) {
		String text = m.getCmMessage();
		// Split on '&' and cut at the first '=', without URL decoding; a bare segment maps to "".
		Map<String, String> kv = new LinkedHashMap<String, String>();
		String command = "";
		for (String segment : text.split("&")) {
			int eq = segment.indexOf('=');
			String k = eq < 0 ? segment : segment.substring(0, eq);
			kv.put(k, eq < 0 ? "" : segment.substring(eq + 1));
			if (command.isEmpty() && k.startsWith("Command") && "1".equals(kv.get(k))) {
				command = k;
			}
		}
		String liu = kv.get("liu");
		if (FILE_COMMANDS.contains(command)) {
			if (liu != null && liu.equals(c.user)) {
				server.files.command(liu, kv);
			}
			return;
		}
		synchronized (server.store) {
			command(c, command, liu, kv);
		}
	}

	public void closed(Conn c) {
		Store s = server.store;
		synchronized (s) {
			if (c.user != null && s.conns.get(c.user) == c) {
				s.offline(c.user);
			}
		}
	}

	private void command(Conn c, String command, String liu, Map<String, String> kv) {
		Store s = server.store;
		if (command.equals("CommandNewUser")) {
			String user = kv.getOrDefault("username", ""), pw = kv.getOrDefault("password", "");
			boolean ok = Store.NAME.matcher(user).matches() && !pw.isEmpty() && pw.equals(clean(pw))
					&& !s.accounts.containsKey(user);
			if (ok) {
				s.accounts.put(user, new Account(user, pw, clean(kv.get("email")), clean(kv.get("Firstname")),
						clean(kv.get("Lastname"))));
			}
			Store.send(c, "signup=" + (ok ? "1," : "0,") + clean(user) + "," + clean(pw));
			return;
		}
		if (command.equals("CommandLogin")) {
			s.login(c, kv.getOrDefault("username", ""), kv.getOrDefault("password", ""), kv.get("device"));
			return;
		}
		Account me = s.conns.get(liu) == c ? s.accounts.get(liu) : null;
		if (me == null) {
			return;
		}
		String f = kv.containsKey("FriendUsername") ? kv.get("FriendUsername") : kv.getOrDefault("username", "");
		Account fa = s.accounts.get(f);
		Link l = me.links.get(f), back = fa == null ? null : fa.links.get(liu);
		String tag = clean(kv.get("tag")), msg = clean(kv.get("Message")), reply = null;
		switch (command) {
		case "CommandLogout":
			s.send(liu, "logout=1");
			s.offline(liu);
			break;
		case "CommandAddFriend":
			if (f.equals(liu) || !Store.NAME.matcher(f).matches()) {
				reply = "addfriend=-1," + clean(f);
			} else if (fa == null) {
				reply = "addfriend=0," + f;
			} else if (me.requests.containsKey(f)) {
				reply = "addfriend=-3," + f;
			} else if (me.links.containsKey(f)) {
				reply = "addfriend=-2," + f;
			} else {
				l = new Link();
				l.group = uidOrDefault(me, kv.get("GroupUID"));
				me.links.put(f, l);
				fa.requests.put(liu, msg);
				reply = "addfriend=" + s.row(liu, f);
				s.send(f, "newfriendadded=" + liu + "|" + msg);
			}
			break;
		case "CommandFriendAuthorizationAccepted":
			if (back != null && me.requests.remove(f) != null) {
				l = new Link();
				l.auth = AUTHORIZED;
				l.group = uidOrDefault(me, kv.get("GroupUID"));
				me.links.put(f, l);
				back.auth = AUTHORIZED;
				reply = "friendauthorized=" + s.row(liu, f);
				s.send(f, "newfriendaccepted=" + s.row(f, liu));
			} else {
				reply = l != null && l.auth == AUTHORIZED ? "friendauthorized=-2," + f : "friendauthorized=-1";
			}
			break;
		case "CommandFriendAuthorizationDenied":
			if (fa != null && me.requests.remove(f) != null) {
				fa.links.remove(liu);
				if (!s.send(f, "newfrienddenied=" + liu + "," + msg)) {
					fa.denials.add(liu + "," + b64u(msg));
				}
			}
			break;
		case "CommandCancelFriendRequest":
			if (l != null && l.auth == UNAUTHORIZED) {
				me.links.remove(f);
				fa.requests.remove(liu);
				reply = "endcancelfriendrequest=" + f;
				s.send(f, "oncancelfriendrequest=" + liu);
			}
			break;
		case "CommandRemoveFriend":
			if (me.links.remove(f) != null) {
				reply = "friendremoved=" + f;
				fa.requests.remove(liu);
				if (back != null && back.auth == AUTHORIZED) {
					// The friend keeps the row, marked FriendRemovedThisContact: the client reports a
					// removal in the login reply only for a friend it lists.
					back.auth = REMOVED;
					String notice = liu + "," + b64u(kv.getOrDefault("Message", ""));
					if (!s.send(f, "onlinefriendremoved=" + notice + "|" + s.row(f, liu))) {
						fa.removals.add(notice);
					}
				}
			}
			break;
		case "CommandMoveFriend":
			String g = Store.uid(me, kv.get("MoveGroupUID"));
			if (l != null && g != null) {
				l.group = g;
				reply = "movefriend=0|" + s.row(liu, f);
			} else {
				reply = "movefriend=-1";
			}
			break;
		case "CommandFriendBlock":
			String un = "1".equals(kv.get("Block")) ? "" : "un";
			if (l == null) {
				reply = "friend" + un + "blocked=-1";
				break;
			}
			l.blocked = un.isEmpty();
			reply = "friend" + un + "blocked=0|" + s.row(liu, f);
			if (back != null) {
				s.send(f, "friendami" + un + "blocked=" + s.row(f, liu));
			}
			break;
		case "CommandDisplayName":
			f = kv.getOrDefault("friendUsername", "");
			l = me.links.get(f);
			if (l != null) {
				l.displayName = clean(kv.get("displayName"));
				reply = "displayname=" + s.row(liu, f);
			}
			break;
		case "CommandAddGroup":
			String name = kv.getOrDefault("GroupName", "");
			if (name.trim().isEmpty() || me.groups.containsValue(Store.b64g(name))) {
				reply = "addgroup=-2," + clean(name);
			} else {
				String uid = "" + ++me.lastGroup;
				me.groups.put(uid, Store.b64g(name));
				reply = "addgroup=0," + Store.token(me, uid);
			}
			break;
		case "CommandRemoveGroup":
			g = Store.uid(me, kv.get("GroupUID"));
			if (g == null || g.equals("-1")) {
				reply = "removegroup=-1," + clean(kv.get("GroupUID"));
			} else {
				// Its members move to the default group.
				List<String> moved = new ArrayList<String>();
				for (Map.Entry<String, Link> e : me.links.entrySet()) {
					if (e.getValue().group.equals(g)) {
						e.getValue().group = "-1";
						moved.add(e.getKey());
					}
				}
				reply = "removegroup=0," + Store.token(me, g) + "|" + String.join(",", moved);
				me.groups.remove(g);
			}
			break;
		case "CommandRenameGroup":
			g = Store.uid(me, kv.get("GroupUID"));
			name = kv.getOrDefault("GroupName", "");
			if (g == null || g.equals("-1") || name.trim().isEmpty() || me.groups.containsValue(Store.b64g(name))) {
				reply = "renamegroup=-1";
			} else {
				String old = Store.token(me, g);
				me.groups.put(g, Store.b64g(name));
				reply = "renamegroup=0|" + old + "," + Store.token(me, g);
			}
			break;
		case "CommandSendMessage":
			if (l == null || l.auth != AUTHORIZED || back == null || back.blocked) {
				reply = "msgnotsent=" + clean(f) + "," + msg + "," + tag;
			} else {
				s.messages.add(new Message(liu, f, tag));
				if (!s.send(f, "msg=" + liu + "," + msg + "," + tag)) {
					fa.ofms.add(Store.ofm(liu, msg, tag, ""));
					reply = "offmsg=" + f + "," + msg;
				}
			}
			break;
		case "CommandMSS":
			// liu acknowledges the message f sent.
			Message sent = message(f, liu, tag);
			if (sent != null) {
				sent.delivered = true;
				s.send(f, "msgsent=" + liu + "," + msg + "," + tag + "," + Store.now());
			}
			break;
		case "CommandMessageStatus":
			sent = message(liu, null, clean(kv.get("offmsgid")));
			if (sent != null) {
				reply = "oms=" + sent.tag + "," + (sent.delivered ? "0" : "1");
			}
			break;
		case "CommandSetMessageStatusRead":
			sent = message(null, liu, clean(kv.get("offmsgid")));
			if (sent != null) {
				s.send(sent.from, "msgread=" + liu + "," + sent.tag + "," + Store.now());
			}
			break;
		case "CommandSendGroupChatMessage":
			g = kv.getOrDefault("groupID", "");
			for (String to : s.recipients(liu, g, Store.unb64u(kv.getOrDefault("usernames", "")))) {
				s.deliverOfm(to, Store.ofm(liu, msg, tag, g));
			}
			break;
		case "CommandPM":
			me.pm = clean(kv.get("pm"));
			reply = "pm=" + me.pm;
			s.tell(liu, "pmu");
			break;
		case "CommandNick":
			try {
				me.nick = clean(new String(Base64.getDecoder().decode(kv.getOrDefault("nick", "").replace('-', '=')),
						Charset.defaultCharset()));
			} catch (IllegalArgumentException e) {
				break;
			}
			reply = "nick=" + me.nick;
			for (String to : s.friendsOnline(liu)) {
				s.send(to, "nickupdated=" + liu + "," + b64u(me.nick));
			}
			break;
		case "CommandSetUserStatus":
			String status = kv.getOrDefault("UserStatus", "");
			if (status.matches("[01]")) {
				me.status = Integer.parseInt(status);
				reply = "userstatusset=0," + status;
				s.tell(liu, "friendstatuschanged");
			}
			break;
		case "CommandRegisterPush":
			me.push = kv.get("token");
			break;
		default:
			break;
		}
		if (reply != null) {
			s.send(liu, reply);
		}
	}

	/** The group's uID, or the default group's for an unknown one. */
	private static String uidOrDefault(Account a, String g) {
		String uid = Store.uid(a, g);
		return uid == null ? "-1" : uid;
	}

	/** The latest message with that tag from and to the users given (null: any). */
	private Message message(String from, String to, String tag) {
		List<Message> ms = server.store.messages;
		for (int i = ms.size() - 1; i >= 0; i--) {
			Message m = ms.get(i);
			if (m.tag.equals(tag) && (from == null || m.from.equals(from)) && (to == null || m.to.equals(to))) {
				return m;
			}
		}
		return null;
	}
}
