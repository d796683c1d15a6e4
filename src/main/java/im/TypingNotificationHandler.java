/*
 * Decodes each inbound frame, expected as a byte array, into a ChatMessage and, for typing
 * indications, passes the first UserInfo's friend username, user name and typing state to the
 * client's _onTypingNotification. A flag of 1 sets the state, 0 clears it, and any other value
 * keeps the previous state held in istyping.
 */
package im;

import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

public class TypingNotificationHandler extends ChannelHandlerAdapter{
	
	boolean istyping =false;
	imclient cl;
	public TypingNotificationHandler(imclient c) {
		cl=c;
	}
	@Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
       
        byte[] b=(byte[])msg;
        try {
        	ChatMessageProto.ChatMessage ch=ChatMessageProto.ChatMessage.parseFrom(b);
			  switch (ch.getCmMessageType()) {
			  case mtTypingIndication:
				  if(ch.getUserInfo(0).getIsTyping()==1)
					  istyping=true;
				  else if(ch.getUserInfo(0).getIsTyping()==0)
					  istyping=false;
					  
				  	  cl._onTypingNotification(ch.getUserInfo(0).getFriendusername(),ch.getUserInfo(0).getUserName(),istyping);
				  
				  break;

				default:
					break;
			} 
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
        
    }
}
