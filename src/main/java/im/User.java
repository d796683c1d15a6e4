/*
 * Keeps a user's profile, friend groups and file transfers, and talks to the server over three
 * lazily opened Netty connections: one for file transfer, one for display pictures and one for
 * typing notifications. Each connector reuses a cached active channel or opens a new one with a
 * delimiter-based byte-array pipeline. Senders build ChatMessage protobufs and write them through
 * makeDataBytes, which appends c.delimiter. File requests, friend authorizations and rejections go
 * out instead as key=value strings through c.sendDataToServer. Transfers are added by AddFT, found
 * by FindFT on fileTransferID and dropped by removeFT.
 */
package im;

import com.google.protobuf.ByteString;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

public class User {

    public Enums.Status status;
    public String Username;
    public String Password;
    public String EmailAddress;
    public String Nickname;
    public String Firstname;
    public String Lastname;
    public String PersonalMessage;
	/**
	 * Friend groups, which GetFriendIndex scans in order to build a transfer's clientID.
	 */
	public ArrayList<Group> groups;
	/**
	 * Transfers known to this user, searched linearly by FindFT and AddFT.
	 */
	public ArrayList<FileTransfer> fileTransfers;
	protected String SecretKey;
	protected String DefaultFileSavePath;
	protected String FileEncryptionKey;
	protected boolean FileEncryption;
	protected int DefaultFileTransferPort;
	/**
	 * Supplies the server address, ports, delimiter and buffer sizes, and receives callbacks. The
	 * constructor leaves it null, so it must be set before any method that uses it runs.
	 */
	protected imclient c;
	/**
	 * Cached channels, one per server port. Each connector returns its channel while it is active
	 * and replaces it after a successful reconnect.
	 */
	protected Channel echochannel=null;
	protected Channel tnchannel=null;
	protected Channel dpchannel=null;
	/**
	 * Event loops behind the three connections, each created once per User in the constructor.
	 */
	protected EventLoopGroup groupEcho;
	protected EventLoopGroup dpgroup;
	protected EventLoopGroup tngroup;
	/**
	 * Stored and returned as the same array, with no copy.
	 */
	private byte[] loggedInUserPicture;
	
	
	/**
	 * Profile strings start empty rather than null, so equals and concatenation on them need no
	 * null checks.
	 */
	public User(){
		Username="";
		Password="";
		EmailAddress="";
		Nickname="";
		Firstname="";
		Lastname="";
		PersonalMessage="";
		groups=new ArrayList<Group>();
		fileTransfers=new ArrayList<FileTransfer>();
		groupEcho = new NioEventLoopGroup();
		dpgroup=new NioEventLoopGroup();
		tngroup=new NioEventLoopGroup();
	}
	
	/**
	 * Registers an outgoing transfer and asks the server to offer it to friendUsername. On this
	 * side senderUsername holds the friend, and clientID is the friend's code from GetFriendIndex.
	 * When AddFT returns "-1", nothing is reported or sent.
	 */
	protected void BeginSendFile(String filePath, String friendUsername, Enums.IMfileType fileType, String tag) {

		FileTransfer ft=new FileTransfer(c);
		ft.username=Username;
		ft.senderUsername=friendUsername;
		ft.filePath=filePath;
		ft.fileName=new File(filePath).getName();
		ft.serverFileTransferPort=c.serverFileTransferPort;
		ft.clientID=GetFriendIndex(friendUsername);
		ft.fileSavePath=DefaultFileSavePath;
		ft.fileType=fileType;
		ft.TagForServer=tag;
		// File.length gives 0 for a file that does not exist.
		ft.fileSize=new File(filePath).length();
		String addedID=AddFT(ft);
		if(!addedID.equals("-1")){
			ft.fileTransferID=addedID;
			c._onFileSendFileTransferID(ft.fileTransferID, ft.filePath, friendUsername);
			
			
			try {
			// The name is turned into UTF-16LE bytes and then Base64, and each '=' pad becomes
			// '-', so the value holds no '=' that the key=value data uses. For "a.txt", 10 bytes
			// give 16 characters ending in "--".
			char[] bytesEncoded = Base64.encode(ft.fileName.getBytes("UTF-16LE"));
			String fn = new String(bytesEncoded).replace("=", "-");
			// FileEncryption and Key are read from the new FileTransfer, not from this User's
			// fields. ftype is the enum ordinal, so reordering Enums.IMfileType changes the value
			// sent.
			String data="FriendUsername="+friendUsername+"&FileName="+fn+"&FileSize="+ft.fileSize+"&FileTransferID="+ft.fileTransferID
					+"&FileEncryption="+ft.FileEncryption+"&Key="+ft.FileEncryptionKey+"&ftype="+ft.fileType.ordinal()+"&tag="+ft.TagForServer
					+"&CommandSendFileRequest=1";
			c.sendDataToServer(data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		
	}
	
	
	/**
	 * Gives ft a new random fID and appends it. If a stored transfer with a non-null filePath and
	 * a non-empty fileSavePath already has ft's fID, it returns "-1" and adds nothing. The
	 * returned ID is a random UUID with its four hyphens turned into '^'.
	 */
	protected String AddFT(FileTransfer ft) {
		// check if that transfer is already stored
				for (int i = 0; i < fileTransfers.size(); i++) {
					
					if(fileTransfers.get(i).filePath!=null){
						FileTransfer imf = fileTransfers.get(i);
					
					if (!"".equals(imf.fileSavePath) && imf.fID.equals(ft.fID))
						return "-1";
					}
				}
				
		  String ret = String.valueOf(UUID.randomUUID()).replace("-", "^");
		  ft.fID=ret;
		 fileTransfers.add(ft);
		return ret;
	}
	
	private int GetFriendIndex(String friendUsername) {
		for (int i = 0; i < groups.size(); i++) {
			for(int j=0;j<groups.get(i).Friends.size();j++){
				if(groups.get(i).Friends.get(j).username.equals(friendUsername)){
					// Joins the group index and the friend index as decimal text: group 1, friend
					// 2 gives "12", which parses to 12. With no match the method returns -1.
					return Integer.parseInt(String.valueOf(i)+String.valueOf(j));
				}
			}
			
		}
		return -1;
	}
	
	/**
	 * Returns the first transfer whose fileTransferID equals the given ID once both are trimmed,
	 * so " ab" matches "ab". Null entries are skipped, and null is returned when nothing matches.
	 */
	protected FileTransfer FindFT(String fileTransferId) {
	
				FileTransfer transfer;
				
				for (int i = 0; i < fileTransfers.size(); i++) {
				
				 transfer = fileTransfers.get(i);

				if (transfer != null && transfer.fileTransferID.trim().equals(fileTransferId.trim()))
					return transfer;

				}
				
				return null;
		}

		
	
	/**
	 * Tells the file server that this side is waiting for the accepted file, sending both its own
	 * and the friend's transfer IDs. Nothing is sent for an unknown ID or when the connection is
	 * not active.
	 */
	protected void BeginFileRequestAccepted(String fileTransferID) {

		FileTransfer f = FindFT(fileTransferID);
		if (f != null) {
			Channel channel =connectToEchoServer();
			
			if(channel.isActive()){
		        ChatMessageProto.ChatMessage.Builder c2=ChatMessageProto.ChatMessage.newBuilder();
				c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtWaitingForFile);
				ChatMessageProto.UserInfo.Builder cu=ChatMessageProto.UserInfo.newBuilder();
				cu.setUserName(c.LoggedInUsername);
				cu.setFileTransferID(f.fileTransferID);
				cu.setFriendFileTransferID(f.friendFileTransferID);
				cu.setFriendusername(f.senderUsername);
				c2.addUserInfo(cu);
				
				// The transfer keeps the channel its waiting message went out on.
				f.ftchannel = channel;
				channel.writeAndFlush(makeDataBytes(c2.build().toByteArray()));
			}
			
		}

	}
	
	/**
	 * Reports the rejection to the server as a key=value string, then forgets the transfer
	 * locally.
	 */
	protected void BeginFileRequestRejected(String fileTransferID) {
		FileTransfer f = FindFT(fileTransferID);
		// The server knows the transfer by the sender's ID, the friend's ID on this side.
		String data = "FriendUsername="+ f.senderUsername +"&FileTransferID="+
        f.friendFileTransferID+"&CommandSendFileRequestRejected=1";
		c.sendDataToServer(data);
		removeFT(f.fileTransferID);
	}
	
	
	/**
	 * Frames one protobuf message by appending c.delimiter, matching the
	 * DelimiterBasedFrameDecoder that each pipeline builds on c.delimiterBuf. The delimiter must
	 * not occur inside the message bytes, or the receiver cuts the frame early.
	 */
	private byte[] makeDataBytes(byte[] protoBytes) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
		try {
			outputStream.write(protoBytes);
			 outputStream.write(this.c.delimiter);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}

	/**
	 * An open channel is reused. Otherwise the connect blocks for up to 10000 ms. If it fails, the
	 * previously stored value is returned, or the failed channel when none is stored, so callers
	 * check isActive before writing.
	 */
	protected Channel connectToEchoServer() {
		if(echochannel!=null &&echochannel.isActive()){
			return echochannel;
		}
		else{
			Bootstrap b = new Bootstrap(); 
	        ChannelFuture f = null;
	        b.group(groupEcho);
	        b.channel(NioSocketChannel.class);
	        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
	        b.handler(
	        new ChannelInitializer<SocketChannel>() {
	        @Override
	        public void initChannel(SocketChannel ch) throws Exception {
	        	 ch.config().setTcpNoDelay(true);
				 ch.config().setKeepAlive(true);
	        // Inbound frames are cut at c.delimiterBuf, up to c.bufferSize bytes, and turned into
	        // byte arrays. Outbound byte arrays are wrapped by the encoder.
	        ch.pipeline().addLast("frameDecoder",new DelimiterBasedFrameDecoder(c.bufferSize,c.delimiterBuf));
			ch.pipeline().addLast("ByteDecoder",new ByteArrayDecoder());
			ch.pipeline().addLast("frameEncoder", new ByteArrayEncoder());
	        // FileTransfer, last in the pipeline, receives each decoded frame as a byte array.
	        ch.pipeline().addLast(new FileTransfer( c));
	        }
	        } );

	        try {
	        	// await blocks the caller until the connect succeeds, fails or reaches the 10000
	        	// ms timeout.
	        	f=  b.connect(c.serverIP,c.serverFileTransferPort).await();
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
	        if(f.isSuccess()){
				echochannel = f.channel();
			
			}
			return echochannel != null ? echochannel : f.channel();
		}
		
       
		
	}
	
	/**
	 * Does nothing when no transfer has that ID.
	 */
	protected void removeFT(String fileTransferID){
		FileTransfer f = FindFT(fileTransferID);
		if(f!=null)
			fileTransfers.remove(f);
	}
	
	/**
	 * Asks the display picture server for the friend's picture and passes lastUpdatedOn along.
	 * Nothing is sent when the channel is inactive.
	 */
	protected void BeginGetFriendUpdatedDisplayPicture(String Friendusername, String lastUpdatedOn) {
		Channel ch = ConnectToDisplayPictrureServer();
		if (ch.isActive()) {

			ChatMessageProto.ChatMessage.Builder c2 = ChatMessageProto.ChatMessage.newBuilder();
			c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtHello);
			ChatMessageProto.UserInfo.Builder cu = ChatMessageProto.UserInfo.newBuilder();
			cu.setFriendusername(Friendusername);
			cu.setUserName(Username);
			cu.setLastUpdatedOn(lastUpdatedOn);
			c2.addUserInfo(cu);
			c2.setCmMessage("hello");
			c2.setCmd(ChatMessageProto.ChatMessage.Cmds.GetUpdatedDisplayPicture);
			try {
				// sync makes the caller wait until the write finishes, and rethrows a write
				// failure.
				ch.writeAndFlush(makeDataBytes(c2.build().toByteArray())).sync();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Uses the same connect-or-reuse steps as connectToEchoServer, on c.serverDisplayPicturePort,
	 * with DPHandler taking the replies.
	 */
	protected Channel ConnectToDisplayPictrureServer() {
		if (dpchannel != null && dpchannel.isActive()) {
			return dpchannel;
		} else {
			Bootstrap b = new Bootstrap();
			ChannelFuture f = null;
			b.group(dpgroup);
			b.channel(NioSocketChannel.class);
			b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
			b.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ch.config().setTcpNoDelay(true);
					ch.config().setKeepAlive(true);
					ch.pipeline().addLast("frameDecoder", new DelimiterBasedFrameDecoder(c.bufferSize, c.delimiterBuf));
					ch.pipeline().addLast("ByteDecoder", new ByteArrayDecoder());
					ch.pipeline().addLast("frameEncoder", new ByteArrayEncoder());
					ch.pipeline().addLast(new DPHandler(c));
				}
			});

			try {
				f = b.connect(c.serverIP, c.serverDisplayPicturePort).await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (f.isSuccess()) {
				dpchannel = f.channel();

			}
			// As in connectToEchoServer, a failed connect gives an inactive channel, never null.
			return dpchannel != null ? dpchannel : f.channel();
		}
	}

	
	/**
	 * Uploads a picture as three kinds of message on one channel, each with cmd DisplayPicture: an
	 * mtHello header carrying the total size, then mtMessage chunks, then an mtLogout end marker.
	 * The header names the owner from the Username parameter, not from the field. Writes are not
	 * awaited, but Netty keeps them in call order on the channel.
	 */
	protected void BeginUpdateDisplayPicture(byte[] imageBytes,String Username) {
		Channel ch = ConnectToDisplayPictrureServer();
		if (ch.isActive()) {
			
			ChatMessageProto.UserInfo.Builder cu = ChatMessageProto.UserInfo.newBuilder();
			cu.setUserName(Username);
			ChatMessageProto.ChatMessage.Builder c2 = ChatMessageProto.ChatMessage.newBuilder();
			c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtHello);
			
			c2.addUserInfo(cu);
			c2.setCmMessage("hello");
			
			c2.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);
			c2.setFileSize(String.valueOf(imageBytes.length));
			
			ch.writeAndFlush(makeDataBytes(c2.build().toByteArray()));

			// Each chunk holds at most c.socketbufferSize - 100 bytes, which leaves room in its
			// framed message for the other fields and the delimiter.
			ArrayList<byte[]> ar = splitBytes(imageBytes, c.socketbufferSize - 100);
			for (int j = 0; j < ar.size(); j++) {
				ChatMessageProto.ChatMessage.Builder chunkBuilder = ChatMessageProto.ChatMessage.newBuilder();
			
				chunkBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtMessage);
				chunkBuilder.setMsgBytes(ByteString.copyFrom(ar.get(j)));

				chunkBuilder.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);

				ch.writeAndFlush(makeDataBytes(chunkBuilder.build().toByteArray()));

			}

			// send mtLogout to tell the server that the whole display picture has been sent
			ChatMessageProto.ChatMessage.Builder endBuilder = ChatMessageProto.ChatMessage.newBuilder();
			endBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtLogout);
			endBuilder.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);
			ch.writeAndFlush(makeDataBytes(endBuilder.build().toByteArray()));

		}
	}

	/**
	 * Runs the same upload sequence as BeginUpdateDisplayPicture, but names the owner from this
	 * User's Username field.
	 */
	private void SendDisplayPictureToServer(byte[] imageBytes) {
		Channel ch = ConnectToDisplayPictrureServer();
		if (ch.isActive()) {
			ChatMessageProto.ChatMessage.Builder c2 = ChatMessageProto.ChatMessage.newBuilder();
			c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtHello);
			ChatMessageProto.UserInfo.Builder cu = ChatMessageProto.UserInfo.newBuilder();
			cu.setUserName(Username);
			c2.addUserInfo(cu);
			c2.setCmMessage("hello");
			c2.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);
			c2.setFileSize(String.valueOf(imageBytes.length));
			ch.writeAndFlush(makeDataBytes(c2.build().toByteArray()));

			ArrayList<byte[]> ar = splitBytes(imageBytes, c.socketbufferSize - 100);
			for (int j = 0; j < ar.size(); j++) {
				ChatMessageProto.ChatMessage.Builder chunkBuilder = ChatMessageProto.ChatMessage.newBuilder();
			
				chunkBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtMessage);
				chunkBuilder.setMsgBytes(ByteString.copyFrom(ar.get(j)));

				chunkBuilder.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);

				ch.writeAndFlush(makeDataBytes(chunkBuilder.build().toByteArray()));

			}

			// send mtLogout to tell the server that the whole display picture has been sent
			ChatMessageProto.ChatMessage.Builder endBuilder = ChatMessageProto.ChatMessage.newBuilder();
			endBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtLogout);
			endBuilder.setCmd(ChatMessageProto.ChatMessage.Cmds.DisplayPicture);
			ch.writeAndFlush(makeDataBytes(endBuilder.build().toByteArray()));

		}
	}

	/**
	 * Cuts imageBytes into consecutive copies of at most range bytes, where only the last may be
	 * shorter. With range 1024, 2500 bytes give 1024, 1024 and 452, and an empty array gives an
	 * empty list. range must be positive, because with 0 pos never advances.
	 */
	private ArrayList<byte[]> splitBytes(byte[] imageBytes, int range) {

		ArrayList<byte[]> result = new ArrayList<byte[]>();
		int pos = 0;
		while (true) {
			int remaining = imageBytes.length - pos;

			if (remaining <= 0)
				break;

			byte[] p = new byte[Math.min(remaining, range)];

			System.arraycopy(imageBytes, pos, p, 0, p.length);
			result.add(p);
			pos = pos + p.length;
		}

		return result;
	}
	
	/**
	 * Expects the friend's username at index 0 and the last-updated value at index 1.
	 */
	protected void InitFriDisPic(ArrayList<String> ar){
		String FriendUsername = ar.get(0); 
        String LastUpdatedOn = ar.get(1); 
        BeginGetFriendUpdatedDisplayPicture(FriendUsername, LastUpdatedOn);
        		
	}

	
	/**
	 * Sends a GetLoggedInUserDisplayPicture request whose UserInfo carries the Username field.
	 * Nothing is sent when the channel is inactive.
	 */
	protected void beginGetLoggedinUserDisplayPicture(String username) {
		Channel ch = ConnectToDisplayPictrureServer();
		if (ch.isActive()) {

			ChatMessageProto.ChatMessage.Builder c2 = ChatMessageProto.ChatMessage.newBuilder();
			c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtHello);
			c2.setCmMessage("hello");
			c2.setCmd(ChatMessageProto.ChatMessage.Cmds.GetLoggedInUserDisplayPicture);
			ChatMessageProto.UserInfo.Builder cu = ChatMessageProto.UserInfo.newBuilder();
			cu.setUserName(Username);
			c2.addUserInfo(cu);

			 ch.writeAndFlush(makeDataBytes(c2.build().toByteArray()));

		}
		
	}


	protected byte[] getLoggedInUserPicture() {
		return loggedInUserPicture;
	}


	protected void setLoggedInUserPicture(byte[] loggedInUserPicture) {
		this.loggedInUserPicture = loggedInUserPicture;
	}

	protected void BeginFriendAuthorizationAccepted(String friendUsername, String groupUID)
	{
		// A group UID that equals c.emtpyGroupName once trimmed is sent as "-1". Any other value
		// is sent untrimmed.
		String s =
		groupUID.trim().equals(c.emtpyGroupName) ? "-1" : groupUID;
		String data = "FriendUsername=" + friendUsername +"&LUsername="+this.Username+"&GroupUID=" +s+"&CommandFriendAuthorizationAccepted=1";

		this.c.sendDataToServer(data);
	}

	
	protected void BeginFriendAuthorizationDenied(String friendUsername,String message) {
		String data = "FriendUsername=" + friendUsername +"&LUsername="+this.Username+ "&Message=" +message +"&CommandFriendAuthorizationDenied=1";

		this.c.sendDataToServer(data);
	}
	
	
	/**
	 * Sends 1 or 0 as the typing flag, the values TypingNotificationHandler reads back. On a new
	 * connection the registration message goes out first on the same channel, so the server sees
	 * the user before the notification.
	 */
	protected void beginSendTypingNotification
	(String friendUsername,String userName,boolean isTyping){
		
		Channel ch=connectToTypingNotificationPort();
		if(ch.isActive()){
		ChatMessageProto.ChatMessage.Builder c2=ChatMessageProto.ChatMessage.newBuilder();
		c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtTypingIndication);
		ChatMessageProto.UserInfo.Builder cu=ChatMessageProto.UserInfo.newBuilder();
		cu.setFriendusername(friendUsername);
		cu.setUserName(userName);
		cu.setIsTyping(isTyping ? 1 : 0);
		c2.addUserInfo(cu);
		ch.writeAndFlush(makeDataBytes(c2.build().toByteArray()));
		}
	}
	
	
	/**
	 * Unlike the other two connectors, this one sets no connect timeout, so Netty's default
	 * applies. After a successful connect the user is registered before the channel is returned.
	 */
	protected Channel connectToTypingNotificationPort() {
		if(tnchannel!=null &&tnchannel.isActive()){
			return tnchannel;
		}
		else{
			Bootstrap b = new Bootstrap(); 
	        ChannelFuture f = null;
	        b.group(tngroup);
	        b.channel(NioSocketChannel.class);
	        b.handler(
	        new ChannelInitializer<SocketChannel>() {
	        @Override
	        public void initChannel(SocketChannel ch) throws Exception {
	        	ch.config().setTcpNoDelay(true);
				ch.config().setKeepAlive(true);
	        ch.pipeline().addLast("frameDecoder",new DelimiterBasedFrameDecoder(c.bufferSize,c.delimiterBuf));
			ch.pipeline().addLast("ByteDecoder",new ByteArrayDecoder());
			ch.pipeline().addLast("frameEncoder", new ByteArrayEncoder());
	        ch.pipeline().addLast(new TypingNotificationHandler( c));
	        }
	        } );

	        try {
	        	f=  b.connect(c.serverIP,c.serverTypingNotificationPort).await();
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
	        if(f.isSuccess()){
				tnchannel = f.channel();
				// register the logged-in user on the new typing notification channel
				ChatMessageProto.ChatMessage.Builder c2=ChatMessageProto.ChatMessage.newBuilder();
				c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtTypingIndication);
				c2.setCmd(ChatMessageProto.ChatMessage.Cmds.TypingIndication);
				ChatMessageProto.UserInfo.Builder cu=ChatMessageProto.UserInfo.newBuilder();
				cu.setUserName(c.LoggedInUsername);
				c2.addUserInfo(cu);
				tnchannel.writeAndFlush(makeDataBytes(c2.build().toByteArray()));
			}
			// A failed connect returns the inactive channel, so the caller's isActive check skips
			// the send.
			return tnchannel != null ? tnchannel : f.channel();
		}
	}
	
}
