// Part of the chat server replacement in stubs/ (see ChatServer).
package chatserver;

import im.ChatMessageProto.ChatMessage;

/**
 * Data port: each frame's text is one command (PROTOCOL.md §4), answered as §5 lays out.
 */
public class DataPort implements Conn.Port {

	final ChatServer server;

	DataPort(ChatServer server) {
		this.server = server;
	}

	public void frame(Conn c, ChatMessage m) {
		// TODO: parse "k=v&...&CommandX=1&liu=user"; the file transfer commands go to
		// server.files.command(liu, kv, text)
	}

	public void closed(Conn c) {
	}
}
