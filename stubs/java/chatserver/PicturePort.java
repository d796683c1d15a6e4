// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import im.ChatMessageProto.ChatMessage;
import im.ChatMessageProto.ChatMessage.Cmds;
import im.ChatMessageProto.ChatMessage.MessageType;
import im.ChatMessageProto.UserInfo;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Display picture port: uploads kept per user in the server's folder, requests
 * for a friend's picture and for one's own answered in chunks.
 */
public class PicturePort implements Conn.Port {

	static final int CHUNK = 32768;

	/**
	 * An upload under way on a connection: mtHello, mtMessage chunks, then mtLogout.
	 */
	static class Upload {
		String user;
		long size;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	final ChatServer server;
	private final File folder;
	private final Map<Conn, Upload> uploads = new ConcurrentHashMap<Conn, Upload>();
	/** Each user's picture date D. */
	private final Map<String, String> dates = new HashMap<String, String>();

	PicturePort(ChatServer server) {
		this.server = server;
		folder = new File(server.dir, "pictures");
		folder.mkdirs();
	}

	public void frame(Conn c, ChatMessage m) throws IOException {
		if (m.getCmd() == Cmds.DisplayPicture) {
			upload(c, m);
		} else if (m.getUserInfoCount() == 0) {
			return;
		} else if (m.getCmd() == Cmds.GetUpdatedDisplayPicture && m.getCmMessageType() == MessageType.mtHello) {
			UserInfo u = m.getUserInfo(0);
			String friend = u.getFriendusername();
			Picture picture = picture(friend);
			UserInfo.Builder info = UserInfo.newBuilder().setFriendusername(friend);
			if (picture == null || picture.date().equals(u.getLastUpdatedOn().replace('_', ':'))) {
				// Nothing newer than the client's date L: the end marker alone.
				c.send(reply(MessageType.mtLogout, m.getCmd(), info.setLastUpdatedOn(picture == null ? "" : picture.date())));
			} else {
				send(c, m.getCmd(), info, picture);
			}
		} else if (m.getCmd() == Cmds.GetLoggedInUserDisplayPicture && m.getCmMessageType() == MessageType.mtHello) {
			String user = m.getUserInfo(0).getUserName();
			Picture picture = picture(user);
			if (picture != null) {
				send(c, m.getCmd(), UserInfo.newBuilder().setUserName(user), picture);
			}
		}
	}

	private void upload(Conn c, ChatMessage m) throws IOException {
		if (m.getCmMessageType() == MessageType.mtHello && m.getUserInfoCount() > 0) {
			Upload up = new Upload();
			up.user = m.getUserInfo(0).getUserName();
			up.size = m.getFileSize().matches("\\d{1,9}") ? Long.parseLong(m.getFileSize()) : -1;
			if (up.size > 0 && server.store.online(up.user)) {
				uploads.put(c, up);
				c.user = up.user;
			}
		} else if (m.getCmMessageType() == MessageType.mtMessage) {
			Upload up = uploads.get(c);
			if (up != null) {
				m.getMsgBytes().writeTo(up.bytes);
				if (up.bytes.size() > up.size) {
					uploads.remove(c);
				}
			}
		} else if (m.getCmMessageType() == MessageType.mtLogout) {
			Upload up = uploads.remove(c);
			if (up == null || up.bytes.size() != up.size) {
				return;
			}
			String date = Store.now();
			synchronized (this) {
				File part = new File(folder, file(up.user).getName() + ".part");
				Files.write(part.toPath(), up.bytes.toByteArray());
				Files.move(part.toPath(), file(up.user).toPath(), StandardCopyOption.REPLACE_EXISTING);
				dates.put(up.user, date);
			}
			server.store.pictureUpdated(up.user, date);
		}
	}

	record Picture(String date, byte[] bytes) {
	}

	/**
	 * The user's date D and picture, or null without a picture.
	 */
	private synchronized Picture picture(String user) throws IOException {
		String date = dates.get(user);
		return date == null ? null : new Picture(date, Files.readAllBytes(file(user).toPath()));
	}

	/**
	 * mtHello{fileSize}, mtMessage{msgBytes} chunks, mtLogout{lastUpdatedOn=D}: each with the
	 * request's cmd and userInfo, which DPHandler reads on every frame.
	 */
	private void send(Conn c, Cmds cmd, UserInfo.Builder info, Picture picture) {
		byte[] bytes = picture.bytes();
		c.send(reply(MessageType.mtHello, cmd, info.clone().setLastUpdatedOn(picture.date())).toBuilder()
				.setFileSize(String.valueOf(bytes.length)).build());
		for (int i = 0; i < bytes.length; i += CHUNK) {
			c.send(reply(MessageType.mtMessage, cmd, info).toBuilder()
					.setMsgBytes(ByteString.copyFrom(bytes, i, Math.min(CHUNK, bytes.length - i))).build());
		}
		c.send(reply(MessageType.mtLogout, cmd, info.setLastUpdatedOn(picture.date())));
	}

	private static ChatMessage reply(MessageType type, Cmds cmd, UserInfo.Builder info) {
		return ChatMessage.newBuilder().setCmMessageType(type).setCmd(cmd).addUserInfo(info).build();
	}

	/**
	 * The user's picture file, named by the hex of the UTF-8 name so any name is a safe file name.
	 */
	private File file(String user) {
		StringBuilder hex = new StringBuilder();
		for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b));
		}
		return new File(folder, hex + ".jpeg");
	}

	public void closed(Conn c) {
		uploads.remove(c);
	}
}
