package im;

import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Handler of the data connection: each frame's text goes to ProcessRD. When the server drops the
 * connection of a logged-in user, it reports onDisconnect and logs in again.
 */
public class ClientHandler extends ChannelHandlerAdapter {

	imclient client;
	/**
	 * Set when this side closes the connection, as disconnectAllPorts does; no reconnect follows.
	 */
	boolean closedHere = false;

	public ClientHandler(imclient c) {
		client = c;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			ChatMessageProto.ChatMessage ch = ChatMessageProto.ChatMessage.parseFrom((byte[]) msg);
			new ProcessRD(ch.getCmMessage(), ctx, client);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) {
		closedHere = true;
		ctx.close(promise);
	}

	@Override
	public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) {
		closedHere = true;
		ctx.disconnect(promise);
	}

	/**
	 * A logout or a failed login clears UserIsLogin first, so only a drop of the current data
	 * connection while logged in reconnects. beginLogin blocks on the connect, so it runs off the
	 * event loop.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if (!closedHere && client.UserIsLogin && ctx.channel() == imclient.channel) {
			client.onDisconnect();
			client.reconnecting = true;
			new Thread(new Runnable() {
				public void run() {
					client.beginLogin(client.LoggedInUsername, client.LoggedInPassword);
				}
			}).start();
		}
	}
}
