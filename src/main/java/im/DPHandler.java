/*
 * Each frame is parsed as a ChatMessage, and its command decides whose picture the bytes belong
 * to: a friend from the contact list, or the logged-in user. The message type then drives three
 * steps. mtHello clears the holder's bytes, each mtMessage appends one chunk through
 * client.bytescat, and mtLogout encodes what was gathered and passes it on. The holder's byte
 * field is the only state between frames.
 */
package im;

import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Handler of the display picture connection. It gathers the chunks of a friend's picture, or of
 * the logged-in user's, and at the mtLogout end marker hands the Base64 text and date to
 * ProcessRD, which saves the file and fires the callback.
 */
public class DPHandler extends ChannelHandlerAdapter {

	imclient client;
	ProcessRD prd;

	public DPHandler(imclient c) {
		client = c;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Made once with empty text on the first frame, then reused for every later picture on
		// this connection.
		if (prd == null) {
			prd = new ProcessRD("", ctx, client);
		}
		try {
			ChatMessageProto.ChatMessage ch = ChatMessageProto.ChatMessage.parseFrom((byte[]) msg);
			if (ch.getCmd() == ChatMessageProto.ChatMessage.Cmds.GetUpdatedDisplayPicture) {
				String friendusername = ch.getUserInfo(0).getFriendusername();
				Friend f = client.FindContactListFriend(friendusername);
				// Frames for a username that is not in the contact list are dropped, so no chunks
				// are gathered for it.
				if (f == null) {
					return;
				}
				switch (ch.getCmMessageType()) {
				case mtHello:
					f.setDisplayPicturesBytes(null);
					break;
				case mtMessage:
					client.bytescat(f, ch.getMsgBytes().toByteArray());
					break;
				case mtLogout:
					byte[] pic = f.getDisplayPicturesBytes();
					// With no gathered bytes the Base64 part is empty. For example, friend bob
					// with date D gives "bob,_D".
					String b64 = pic == null ? "" : new String(Base64.encode(pic));
					// Cleared before the hand-off, so the gathered bytes are not kept on the
					// Friend.
					f.setDisplayPicturesBytes(null);
					prd.DoDisPlayPictureUpdated(friendusername + "," + b64 + "_" + ch.getUserInfo(0).getLastUpdatedOn());
					break;
				default:
					break;
				}
			} else if (ch.getCmd() == ChatMessageProto.ChatMessage.Cmds.GetLoggedInUserDisplayPicture) {
				switch (ch.getCmMessageType()) {
				case mtHello:
					client.u.setLoggedInUserPicture(null);
					break;
				case mtMessage:
					client.bytescat(client.u, ch.getMsgBytes().toByteArray());
					break;
				case mtLogout:
					byte[] pic = client.u.getLoggedInUserPicture();
					client.u.setLoggedInUserPicture(null);
					// Unlike the friend case, an empty or missing picture for the user is not
					// reported at all.
					if (pic != null && pic.length > 0) {
						prd.ProcessLoggedinDisplayPicture(new String(Base64.encode(pic)) + "_"
								+ ch.getUserInfo(0).getLastUpdatedOn());
					}
					break;
				default:
					break;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// A frame that cannot be parsed is printed and skipped, and the channel stays open.
			e.printStackTrace();
		}
	}
}
