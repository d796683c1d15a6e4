// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import im.ChatMessageProto.ChatMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Typing port: a registration frame (cmd TypingIndication) maps its userName to the connection;
 * a notification goes unchanged to the connection of its friendusername.
 */
public class TypingPort implements Conn.Port {

	private final ConcurrentHashMap<String, Conn> conns = new ConcurrentHashMap<String, Conn>();

	public void frame(Conn c, ChatMessage m) {
		if (m.getCmMessageType() != ChatMessage.MessageType.mtTypingIndication || m.getUserInfoCount() == 0) {
			return;
		}
		if (m.getCmd() == ChatMessage.Cmds.TypingIndication) {
			c.user = m.getUserInfo(0).getUserName();
			conns.put(c.user, c);
		} else {
			Conn to = conns.get(m.getUserInfo(0).getFriendusername());
			if (to != null) {
				to.send(m);
			}
		}
	}

	public void closed(Conn c) {
		if (c.user != null) {
			conns.remove(c.user, c);
		}
	}
}
