// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import im.ChatMessageProto.ChatMessage;
import im.ChatMessageProto.ChatMessage.MessageType;
import im.ChatMessageProto.UserInfo;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File transfer port and the data port's file transfer commands: the
 * peer-to-peer relay, files saved on the server (to a friend, or broadcast) and their download.
 */
public class FilePort implements Conn.Port {

	static final int CHUNK = 32768;

	/**
	 * A peer-to-peer transfer, known by the sender's ID S; the receiver's ID R and the uid come
	 * with the receiver's mtWaitingForFile.
	 */
	static class Transfer {
		String sender, receiver, s, r;
		int uid;
		Conn recv, send;
		boolean sent, cancelled;
	}

	/**
	 * A file saved on the server: its uploader and who may download it.
	 */
	static class Stored {
		String owner;
		Set<String> readers = new HashSet<String>();
	}

	/**
	 * A file being saved, by its transfer ID F.
	 */
	static class Upload {
		String owner, friend, name;
		File part;
		Conn conn;
	}

	final ChatServer server;
	private final File files, partial;
	private int lastUid;
	private final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
	private final Map<Integer, Transfer> byUid = new HashMap<Integer, Transfer>();
	/** The transfer whose chunks go to a receiving connection right now (never interleaved). */
	private final Map<Conn, Transfer> receiving = new HashMap<Conn, Transfer>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final Set<String> dropped = new HashSet<String>();
	private final Map<String, Stored> stored = new HashMap<String, Stored>();

	FilePort(ChatServer server) {
		this.server = server;
		files = new File(server.dir, "files");
		partial = new File(server.dir, "partial");
		files.mkdirs();
		partial.mkdirs();
	}

	/**
	 * A data port command of the file transfers (CommandSendFileRequest,
	 * CommandSendFileRequestRejected, CommandFileRequestAccepted, CommandFileSendingCompleted,
	 * CommandFileReceivingCompleted, CommandSaveFileOnServer, CommandBroadcastMessage) from the
	 * user liu, with its keys and values.
	 */
	public void command(String liu, Map<String, String> kv) {
		Store store = server.store;
		if (kv.containsKey("CommandSendFileRequest")) {
			Transfer t = new Transfer();
			t.sender = liu;
			t.receiver = get(kv, "FriendUsername");
			t.s = get(kv, "FileTransferID");
			synchronized (this) {
				if (t.s.isEmpty() || transfers.containsKey(t.s)) {
					return;
				}
				transfers.put(t.s, t);
			}
			String dsfr = "dsfr=" + liu + "," + get(kv, "FileName") + "," + get(kv, "FileSize") + "," + t.s + ","
					+ get(kv, "FileEncryption") + "," + get(kv, "Key") + "," + number(get(kv, "ftype")) + ","
					+ get(kv, "tag");
			if (!store.send(t.receiver, dsfr)) {
				// Nobody to ask: the sender hears a rejection rather than waiting for ever.
				end(t);
				store.send(liu, "dfrj=" + t.receiver + "," + liu + "," + t.s);
			}
		} else if (kv.containsKey("CommandSendFileRequestRejected")) {
			Transfer t;
			synchronized (this) {
				t = transfers.get(get(kv, "FileTransferID"));
			}
			if (t != null && t.receiver.equals(liu)) {
				end(t);
				store.send(t.sender, "dfrj=" + liu + "," + t.sender + "," + t.s);
			}
		} else if (kv.containsKey("CommandFileRequestAccepted")) {
			Transfer t;
			synchronized (this) {
				t = transfers.get(get(kv, "FileTransferID"));
			}
			if (t != null && t.receiver.equals(liu) && t.r != null && t.r.equals(get(kv, "SenderFid"))) {
				store.send(t.sender, "dfra=" + liu + "," + t.sender + "," + t.s + ",,," + t.uid + "," + t.r);
			}
		} else if (kv.containsKey("CommandFileReceivingCompleted")) {
			store.send(liu, "ofrs=" + get(kv, "fid") + "," + get(kv, "fsp") + "," + number(get(kv, "ft")) + ","
					+ get(kv, "tag"));
		} else if (kv.containsKey("CommandSaveFileOnServer")) {
			String name = get(kv, "FileName"), friend = get(kv, "FriendUsername"), tag = get(kv, "Tag");
			if (!owns(liu, name, List.of(friend))) {
				return;
			}
			store.send(liu, "dfsdc=" + liu + "," + friend + "," + tag);
			store.deliverOfm(friend, liu + "||" + Store.now() + "|" + name + "|" + tag + "||" + number(get(kv, "ftype"))
					+ "|" + tag);
		} else if (kv.containsKey("CommandBroadcastMessage")) {
			String name = get(kv, "FileName"), tag = get(kv, "Tag"), group = get(kv, "GroupID");
			List<String> to = store.recipients(liu, group, get(kv, "usernames"));
			if (!owns(liu, name, to)) {
				return;
			}
			String type = number(get(kv, "FileType")), message = get(kv, "FileMessage");
			String entry = liu + "||" + Store.now() + "|" + name + "|" + tag + "|" + (group.matches("-?\\d+")
					? tag + "|" + group + "|" + message + "|" + type : message + "|" + type + "|" + tag);
			for (String user : to) {
				store.deliverOfm(user, entry);
			}
		}
		// CommandFileSendingCompleted needs no answer.
	}

	public void frame(Conn c, ChatMessage m) throws IOException, InterruptedException {
		if (m.getUserInfoCount() == 0) {
			return;
		}
		UserInfo u = m.getUserInfo(0);
		switch (m.getCmMessageType()) {
		case mtWaitingForFile:
			waiting(c, m, u);
			break;
		case mtHello:
		case mtMessage:
		case mtLogout:
		case mtFileSendingCancelled:
			fromSender(c, m, u);
			break;
		case mtFileSendingCompleted:
		case mtFileReceivingCompleted:
			// Echoed on their own connection, never forwarded: the other side does not know the ID.
			c.send(m);
			synchronized (this) {
				for (Transfer t : new ArrayList<Transfer>(transfers.values())) {
					if (t.recv == c && u.getFileTransferID().equals(t.r)) {
						end(t);
					}
				}
			}
			break;
		case mtFileReceivingCancelled:
			receiverCancelled(c, u.getFileTransferID());
			break;
		case mtSaveFileOnServer:
		case mtBroadcastMessage:
			chunk(c, m, u);
			break;
		case mtSaveFileOnServerFinished:
		case mtBroadcastMessageFinished:
			finish(c, m, u);
			break;
		case mtSaveFileOnServerCancelled:
		case mtBroadcastMessageCancelled:
			drop(u.getFileTransferID());
			break;
		case mtDownloadFileOnServer:
			download(c, m, u);
			break;
		default:
			break;
		}
	}

	/**
	 * The receiver's mtWaitingForFile{userName=R's user, fileTransferID=R, friendFileTransferID=S,
	 * friendusername=sender}: the transfer gets its uid and is echoed with it.
	 */
	private void waiting(Conn c, ChatMessage m, UserInfo u) {
		Transfer t;
		synchronized (this) {
			t = transfers.get(u.getFriendFileTransferID());
			if (t == null || t.r != null || !t.receiver.equals(u.getUserName())
					|| !t.sender.equals(u.getFriendusername()) || u.getFileTransferID().isEmpty()) {
				return;
			}
			t.r = u.getFileTransferID();
			t.uid = ++lastUid;
			t.recv = c;
			byUid.put(t.uid, t);
		}
		c.user = t.receiver;
		c.send(m.toBuilder().setUserInfo(0, u.toBuilder().setUserID(t.uid)).build());
	}

	/**
	 * Frames of the sender's own connection, each with userID=uid and fileTransferID=R.
	 */
	private void fromSender(Conn c, ChatMessage m, UserInfo u) throws InterruptedException {
		Conn to;
		synchronized (this) {
			Transfer t = byUid.get(u.getUserID());
			if (t == null || !t.r.equals(u.getFileTransferID()) || t.send != null && t.send != c) {
				return;
			}
			if (m.getCmMessageType() == MessageType.mtHello && t.send == null) {
				t.send = c;
				c.user = t.sender;
				if (t.cancelled) {
					// The receiver cancelled before the sender started.
					end(t);
					c.send(cancel(MessageType.mtFileReceivingCancelled, 0, t.s, t.s));
					return;
				}
				// One transfer at a time into a receiving connection.
				long until = System.currentTimeMillis() + 60000;
				while (receiving.containsKey(t.recv) && byUid.get(t.uid) == t && System.currentTimeMillis() < until) {
					wait(1000);
				}
				if (byUid.get(t.uid) != t) {
					return;
				}
				receiving.put(t.recv, t);
			} else if (t.send == null) {
				return;
			}
			to = t.recv;
			if (m.getCmMessageType() == MessageType.mtLogout) {
				// The last chunk is out; mtLogout itself is not needed by the receiver.
				t.sent = true;
				release(t);
				return;
			}
			if (m.getCmMessageType() == MessageType.mtFileSendingCancelled) {
				end(t);
			}
		}
		to.send(m);
	}

	/**
	 * The receiver's mtFileReceivingCancelled{fileTransferID=S}: forwarded to the sender's
	 * connection, whose answer (mtFileSendingCancelled) finds no transfer and is dropped.
	 */
	private void receiverCancelled(Conn c, String s) {
		Conn to;
		synchronized (this) {
			Transfer t = transfers.get(s);
			if (t == null || t.recv != c) {
				return;
			}
			to = t.send;
			if (to == null) {
				t.cancelled = true;
				return;
			}
			end(t);
		}
		to.send(cancel(MessageType.mtFileReceivingCancelled, 0, s, s));
	}

	private static ChatMessage cancel(MessageType type, int uid, String id, String friendId) {
		UserInfo.Builder u = UserInfo.newBuilder().setFileTransferID(id);
		if (uid != 0) {
			u.setUserID(uid);
		}
		if (friendId != null) {
			u.setFriendFileTransferID(friendId);
		}
		return ChatMessage.newBuilder().setCmMessageType(type).addUserInfo(u).build();
	}

	private synchronized void end(Transfer t) {
		transfers.remove(t.s, t);
		byUid.remove(t.uid, t);
		release(t);
	}

	private synchronized void release(Transfer t) {
		if (t.recv != null && receiving.remove(t.recv, t)) {
			notifyAll();
		}
	}

	private void chunk(Conn c, ChatMessage m, UserInfo u) throws IOException {
		String id = u.getFileTransferID();
		Upload up;
		synchronized (this) {
			if (id.isEmpty() || dropped.contains(id)) {
				return;
			}
			up = uploads.get(id);
			if (up == null) {
				up = new Upload();
				up.owner = u.getUserName();
				up.friend = u.getFriendusername();
				up.name = m.getFileName();
				up.part = new File(partial, id.replaceAll("[^A-Za-z0-9^-]", "_"));
				up.conn = c;
				up.part.delete();
				uploads.put(id, up);
			}
			if (up.conn != c) {
				return;
			}
			Files.write(up.part.toPath(), m.getFileData().toByteArray(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
	}

	/**
	 * The finish frame: the upload gets its stored name, which the echo carries as fileName.
	 */
	private void finish(Conn c, ChatMessage m, UserInfo u) throws IOException {
		String name;
		synchronized (this) {
			Upload up = uploads.get(u.getFileTransferID());
			if (up == null || up.conn != c || !server.store.online(up.owner)) {
				return;
			}
			uploads.remove(u.getFileTransferID());
			name = storedName(up.name);
			Files.move(up.part.toPath(), new File(files, name).toPath());
			Stored st = new Stored();
			st.owner = up.owner;
			st.readers.add(up.owner);
			stored.put(name, st);
		}
		c.send(m.toBuilder().setFileName(name).build());
	}

	/**
	 * A unique name in the files folder, free of the protocol's separators & = , |.
	 */
	private String storedName(String original) {
		String base = new File(original.replace('\\', '/')).getName().replaceAll("[&=,|\\p{Cntrl}]", "_");
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			base = "file";
		}
		int dot = base.lastIndexOf('.');
		String stem = dot > 0 ? base.substring(0, dot) : base, ext = dot > 0 ? base.substring(dot) : "";
		String name = base;
		for (int i = 1; stored.containsKey(name) || new File(files, name).exists(); i++) {
			name = stem + "(" + i + ")" + ext;
		}
		return name;
	}

	private synchronized void drop(String id) {
		dropped.add(id);
		Upload up = uploads.remove(id);
		if (up != null) {
			up.part.delete();
		}
	}

	/**
	 * True when the user uploaded the stored file; the users told of it may then download it.
	 */
	private synchronized boolean owns(String user, String name, List<String> readers) {
		Stored st = stored.get(name);
		if (st == null || !st.owner.equals(user)) {
			return false;
		}
		st.readers.addAll(readers);
		return true;
	}

	/**
	 * mtDownloadFileOnServer{fileName, userInfo{D, friendusername, userName}}: the file in
	 * chunks, each with the total size; nothing for a file unknown to the user.
	 */
	private void download(Conn c, ChatMessage m, UserInfo u) throws IOException {
		File file = new File(files, m.getFileName());
		String owner;
		synchronized (this) {
			Stored st = stored.get(m.getFileName());
			if (st == null || !st.readers.contains(u.getUserName())) {
				return;
			}
			owner = st.owner;
		}
		UserInfo info = UserInfo.newBuilder().setFileTransferID(u.getFileTransferID()).setFriendusername(owner).build();
		String size = String.valueOf(file.length());
		byte[] buffer = new byte[CHUNK];
		try (InputStream in = new FileInputStream(file)) {
			for (int n; (n = in.readNBytes(buffer, 0, CHUNK)) > 0;) {
				c.send(ChatMessage.newBuilder().setCmMessageType(MessageType.mtDownloadFileOnServer)
						.setFileData(ByteString.copyFrom(buffer, 0, n)).setFileSize(size).addUserInfo(info).build());
			}
		}
	}

	public void closed(Conn c) {
		List<Conn> tell = new ArrayList<Conn>();
		List<ChatMessage> frames = new ArrayList<ChatMessage>();
		synchronized (this) {
			for (Transfer t : new ArrayList<Transfer>(transfers.values())) {
				if (t.send == c && !t.sent && t.recv != null) {
					tell.add(t.recv);
					frames.add(cancel(MessageType.mtFileSendingCancelled, t.uid, t.r, null));
				} else if (t.recv == c && t.send != null && !t.sent) {
					tell.add(t.send);
					frames.add(cancel(MessageType.mtFileReceivingCancelled, 0, t.s, t.s));
				} else if (t.recv != c && t.send != c) {
					continue;
				}
				end(t);
			}
			for (Map.Entry<String, Upload> e : new ArrayList<Map.Entry<String, Upload>>(uploads.entrySet())) {
				if (e.getValue().conn == c) {
					drop(e.getKey());
				}
			}
		}
		for (int i = 0; i < tell.size(); i++) {
			tell.get(i).send(frames.get(i));
		}
	}

	private static String get(Map<String, String> kv, String key) {
		String v = kv.get(key);
		return v == null ? "" : v;
	}

	private static String number(String s) {
		return s.matches("-?\\d+") ? s : "0";
	}
}
