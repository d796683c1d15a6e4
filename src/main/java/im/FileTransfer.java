/*
 * Moves files between this client and a server file-transfer port over Netty. It covers four jobs:
 * sending a file to a friend in chunks, writing received chunks to a local file, uploading a file
 * that the server saves or broadcasts to several users, and downloading a file stored on the
 * server. Each transfer is an instance registered in cl.u under its FileTransferID. Each
 * connection gets its own instance as inbound handler, and its channelRead looks up the real
 * transfer by the ID in the message's first UserInfo. Messages are protobuf ChatMessages framed by
 * convertToBytes, and finished or accepted steps are reported to the server through
 * cl.sendDataToServer as key=value strings.
 */
package im;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import im.ChatMessageProto.ChatMessage;
import im.ChatMessageProto.UserInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A receiving transfer's fileName, fileSavePath, username and bytesDownloaded are written by the
 * handler instance of its connection, not by the transfer itself. Every write goes through
 * ftchannel, so the send, upload and cancel methods expect it to be set.
 */
public class FileTransfer extends ChannelHandlerAdapter  {
	
	//imclient parent reference
	protected imclient cl; 
	//IM file message
	protected String fileMessage;
	//FileTransfer channel
	protected Channel ftchannel;
	//FileTransfer channel eventLoopGroup, one for all transfers
	protected static EventLoopGroup groupft = new NioEventLoopGroup();
	//FileTransferID
	public String fileTransferID;
	//friend FileTransferID
	protected String friendFileTransferID;
	//Log-in username
	protected String username;
	//sender username
	protected String senderUsername;
	//GroupID
	protected String groupID;
	//to save into file system
	protected String fileSavePath;
	//user id
	protected String userID;
	//Tag(unique key)
	protected long Tag;
	//Tag for server
	protected String TagForServer;
	//filesize
	protected long fileSize;
	//file path
	protected String filePath;
	//file name
	protected String fileName;
	//flag to cancel file send
	protected boolean cancelFileSend = false;
	//is file encrypted
	protected boolean FileEncryption;
	//fileType (Enums.IMfileType)
	protected Enums.IMfileType fileType;
	//UserInfo user info object for channel
	ChatMessageProto.UserInfo.Builder us = ChatMessageProto.UserInfo.newBuilder();
	/**
	 * Bytes appended after every serialized message by convertToBytes; copied from the client in
	 * the constructor.
	 */
	byte[] delimiter;
	//Encryption key for files
	protected String FileEncryptionKey="";
	//buffer size for file read write and data transferred over channel
	protected int BuffSize = 1024*32;
	//flag to save if file send to server
	protected  boolean isSavingFileOnServer = false;
	//flag for broadcast message
	protected  boolean isBroadcast = false;
	
	/**
	 * Running count of received bytes, compared with fileSize to detect the end and reset to 0
	 * once the end is reached.
	 */
	long bytesDownloaded;
	//flag to cancel file receive
	boolean cancelFileRec = false;
	//flag to cancel saving file on server
	protected boolean cancelSaveFileServer = false;
	//flag to cancel broadcast message
	protected boolean BroadcastMessageCancelled = false;
	//user names to broadcast message
	protected String usernames;
	//clientID
	protected int clientID;
	//FileTransfer Port for server
	protected int serverFileTransferPort;
	protected String fID;
	
	/**
	 * Every instance, whether a transfer or a connection's handler, takes the client's delimiter,
	 * so each frame it writes ends with that delimiter.
	 */
	public FileTransfer(imclient c){
		cl = c;
		delimiter = c.delimiter;
	}
	
	@Override 
	public void channelRead (ChannelHandlerContext ctx, Object msg){
		// Recorded so downLoadFile can answer on the same connection the chunk came from.
		ftchannel = ctx.channel();
		byte[] bs = (byte[]) msg;
		ChatMessage ch = null;
		try {
			// Each frame is one serialized ChatMessage with the delimiter already stripped by the
			// frame decoder; a frame that fails to parse is only logged.
			ch = ChatMessage.parseFrom(bs);
			// Every handled type reads the transfer ID from the first UserInfo entry, so each
			// incoming message must carry at least one.
			UserInfo userInfo = ch.getUserInfo(0);
			// Login, authentication and logout messages reach this handler but cause no action.
			if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtLogin) || ch.getCmMessageType().equals(ChatMessage.MessageType.mtAuthenticated) ){
	
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtMessage)){
				
				//read message file buffer data
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				// A chunk for a transfer that is no longer listed, e.g. one the receiver cancelled,
				// is dropped.
				if(f!=null && !ch.getFileData().isEmpty()){
					if(ch.getFileData().size()>0){
						byte[] arr = ch.getFileData().toByteArray();
						// The chunk goes to the looked-up transfer f, not this handler; f holds
						// the save path, the byte count and the cancel flag.
						downLoadFile(arr, f);
					}
				}
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtHello)){	
				// Only the name from the hello message is used here; baseFileName drops any
				// folders in it and gives null for an empty, "." or ".." name, which leaves the
				// path unset.
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				String name = baseFileName(ch.getFileName());
				if(name != null){
					f.fileName = name;
					File file = new File(cl.fileSavePath + "/"+ name);
					f.fileSavePath= cl.fileSavePath + "/"+ name;
					//if the file already exists then save it into a numbered folder (path(1)/filename)
					int i = 1;
					// Example: with save path /d and name a.txt, if /d/a.txt exists the next try
					// is /d(1)/a.txt, then /d(2)/a.txt, until a free path is found. The number
					// goes on the folder, not on the file.
					while(file.exists()){
						file = new File(cl.fileSavePath+"("+i+")/"+ name);
						f.fileSavePath=cl.fileSavePath+"("+i+")/"+ name;
						i++;
					}
				}
							
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtLogout)){
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtFileSendingCompleted)){
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				if(f!=null){
				// The completion report carries the receiver's username, this transfer's ID, the
				// type ordinal and the server tag, with IP and Port left empty.
				String data = "FriendUsername="+f.senderUsername+"&FileTransferID="+
						f.fileTransferID+"&IP=&Port=&fileType="+f.fileType.ordinal()+"&tag="+f.TagForServer+"&CommandFileSendingCompleted=1&fname="+f.fileName;
				// The transfer is removed from the list before the report goes out.
				cl.u.removeFT(f.fileTransferID);
				cl.sendDataToServer(data);
				}
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtFileReceivingCompleted)){
					
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				if(f!=null){
				// The path goes as Base64 of its UTF-16LE bytes with '=' turned into '-', so a '&',
				// '=' or ',' in the received name cannot cut it; the server hands it back in ofrs.
				String fsp = new String(Base64.encode(f.fileSavePath.getBytes(StandardCharsets.UTF_16LE))).replace("=", "-");
				// ft is the ordinal of the transfer's Enums.IMfileType, so its number depends on
				// the order of that enum's constants.
				String data = "tag="+f.TagForServer+"&fid="+f.fileTransferID+"&fsp="+fsp+"&ft="+f.fileType.ordinal()+"&CommandFileReceivingCompleted=1";
				cl.u.removeFT(f.fileTransferID);
				cl.sendDataToServer(data);
				}
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtWaitingForFile)){
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				// Acceptance names the friend's transfer ID as FileTransferID and this side's own
				// ID as SenderFid.
				String data = "FriendUsername="+userInfo.getFriendusername()+"&FileTransferID="+f.friendFileTransferID+"&IP=&Port=&uid="+userInfo.getUserID()+"&SenderFid="+f.fileTransferID+"&CommandFileRequestAccepted=1";
				// Only the folder is stored here; a later hello message replaces it with a full
				// file path.
				f.fileSavePath = cl.fileSavePath;
				f.username = userInfo.getUserName();
				cl.sendDataToServer(data);
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtFileSendingCancelled)){
				
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				// The other side stopped sending, so this side deletes its partial file and
				// answers with mtFileReceivingCancelled.
				if(f!=null)
					f.cancelFileReceive();
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtFileReceivingCancelled)){

				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				// The other side stopped receiving, so the sending loop stops before its next
				// chunk and a cancellation goes back to the friend's ID.
				if(f!=null)
					f.cancelFileTransfer();
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtSaveFileOnServerFinished)){
				
				String fn = ch.getFileName();
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				// The server is asked to store the upload under the file name echoed in the
				// finished message. Unlike the completion cases above, the report is sent before
				// the transfer is removed.
				String data = "FriendUsername="+ userInfo.getFriendusername()+"&FileName="+fn+
						"&username="+cl.LoggedInUsername+"&Tag="+f.TagForServer+"&ftype="+f.fileType.ordinal()+"&CommandSaveFileOnServer=1";
				cl.sendDataToServer(data);
				cl.u.removeFT(userInfo.getFileTransferID());
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtDownloadFileOnServer)){
				
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				
				if(f!=null){
				if(!ch.getFileData().isEmpty()){
					if(ch.getFileData().size()>0){
						// The friend username is taken from each chunk and kept as senderUsername.
						f.senderUsername = userInfo.getFriendusername();
						// The size travels as a decimal string such as "70000" and is parsed again
						// on every chunk.
						f.downLoadFileSave(ch.getFileData().toByteArray(), Long.parseLong(ch.getFileSize()));
						}
					}
				}
				
			}else if(ch.getCmMessageType().equals(ChatMessage.MessageType.mtBroadcastMessageFinished)){
				
				String fn = ch.getFileName();
				String fileMessage = ch.getFileMessage();
				FileTransfer f = cl.u.FindFT(userInfo.getFileTransferID());
				
				if(fileMessage==null)fileMessage="";
				
				try {
					// The message text gets the same encoding as the save path: Base64 of its
					// UTF-16LE bytes with '=' turned into '-', so it fits inside the key=value
					// data.
					char[] byteMsg = Base64.encode(fileMessage.getBytes("UTF-16LE"));
					fileMessage = new String(byteMsg);
					fileMessage = fileMessage.replace("=","-");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				String ft = String.valueOf(f.fileType.ordinal());
				if(f.fileType==null)
					ft = String.valueOf(ch.getFileType());
				String grid = f.groupID;
				// An empty groupID on the transfer falls back to the one echoed in the message.
				if(f.groupID.equals(""))
					grid = userInfo.getGroupID();
				
				// The recipient list comes from the message, not from the transfer.
				String data = "usernames="+userInfo.getUsernames()+"&FileName="+fn+
						"&username="+cl.LoggedInUsername+"&Tag="+f.TagForServer+"&FileType="+ft+"&GroupID="+grid+
						"&FileMessage="+fileMessage+"&CommandBroadcastMessage=1";
				cl.sendDataToServer(data);
				cl.u.removeFT(userInfo.getFileTransferID());
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Appends one received chunk to f's save file and reports progress. Once f.bytesDownloaded
	 * reaches f.fileSize, the count is reset and mtFileReceivingCompleted is written on this
	 * handler's channel. Example: a 70000 byte file sent in chunks of 32768, 32768 and 4464
	 * completes on the third chunk, at exactly 70000.
	 */
	protected void downLoadFile(byte[] filedata, FileTransfer f){
		try {
			File file = new File(f.fileSavePath);
			// The cancel flag, the running byte count, path, size and ID are all read from f, the
			// transfer, not from this connection's handler.
			if(f.cancelFileRec==false){
				if (!file.exists()) {
					// Parent folders are created because the hello handler may have chosen a
					// numbered folder such as /d(1) that does not exist yet.
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				// Append mode adds chunks in arrival order, and the stream is closed after each
				// chunk.
				try (FileOutputStream fos = new FileOutputStream(file, true)) {
					fos.write(filedata);
				}
				f.bytesDownloaded = f.bytesDownloaded + filedata.length;
				cl._onFileReceiving(f.fileTransferID, f.bytesDownloaded, f.fileSize);
							
				// Using >= rather than == still ends the transfer if the chunks overshoot the
				// announced size.
				if(f.bytesDownloaded >= f.fileSize){
				f.bytesDownloaded = 0;
				ChatMessage.Builder uiBuilder = ChatMessage.newBuilder();		
				UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
				userInfoBuilder.setFileTransferID(f.fileTransferID);
			    uiBuilder.addUserInfo(userInfoBuilder);
			    uiBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtFileReceivingCompleted);
			    uiBuilder.setFileType(f.fileType.ordinal());
				ftchannel.writeAndFlush(convertToBytes(uiBuilder.build())).sync();
				}
			}else{
				// A chunk for a cancelled transfer removes what was written instead of adding to
				// it.
				if(file.exists()){
					file.delete();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens or reuses the file connection, announces the file with mtHello, then streams it with
	 * sendFileData on the calling thread. If the channel is not active, nothing is sent and no
	 * callback fires. Each write is awaited with sync, so the caller blocks for the whole file.
	 */
	protected void sendFile(){
		
		Channel	ch = connectFileTransferPort();
		if(ch.isActive()){
			try {

				// The shared us builder is filled once here and attached to every chunk. userID
				// must be a decimal number string, and friendFileTransferID is the ID the
				// receiving side looks up for each chunk.
				us.setUserID(Integer.parseInt(userID));
				us.setFileTransferID(friendFileTransferID);
				us.setUserName(cl.LoggedInUsername);
					
				ChatMessage.Builder c2 = ChatMessage.newBuilder();
					c2.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtHello);
					c2.setCmMessage("hello");
					c2.addUserInfo(us);
					c2.setFileSize(String.valueOf(fileSize));
					c2.setFileName(fileName);
					c2.setCmd(ChatMessageProto.ChatMessage.Cmds.FileTransfer);
						
				ch.writeAndFlush(convertToBytes(c2.build())).sync();
				
				sendFileData();
			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Reads filePath in BuffSize pieces and sends each one as an mtMessage, checking
	 * cancelFileSend before every read. Example with BuffSize 32768 and a 70000 byte file: reads
	 * return 32768, 32768, 4464, then -1, which gives three chunk messages and ends the loop.
	 */
	private void sendFileData() {
		FileInputStream fin = null;
		int bytesRead;
		long bytesSent = 0;
		byte[] data = new byte[BuffSize];
		try {
			fin = new FileInputStream(filePath);
			do{
				//if file send cancelled by sender/user
				if(cancelFileSend==true){
					if(fin!=null){
						fin.close();
						fin = null;
					}
					cl._OnFileSendCancelled(fileTransferID);
					cl.u.removeFT(fileTransferID);
					break;
				}
				bytesRead = fin.read(data, 0, BuffSize);
				// read returns -1 at end of file, and max keeps the array length at zero then.
				byte[] data1 = new byte[Math.max(bytesRead, 0)];
				
				//if total bytes are less than BuffSize than copy bytes for the assigned BuffSize
				boolean flag = false;
				// A short read is copied into an array of exact size, so the chunk carries no
				// stale bytes from the previous read; a full read sends data as it is.
				if(bytesRead < BuffSize && bytesRead > 0){
					System.arraycopy(data, 0, data1, 0, bytesRead);
					flag = true;
				}
				
				if(bytesRead>0){
					ChatMessage.Builder cMsg = ChatMessageProto.ChatMessage.newBuilder();
					cMsg.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtMessage);
					ByteString bs;
					// ByteString.copyFrom copies the bytes, so reusing data for the next read
					// leaves a built chunk unchanged.
					if(flag==false)
						bs = ByteString.copyFrom(data);
					else
						bs = ByteString.copyFrom(data1);
					
					cMsg.setFileData(bs);
					cMsg.addUserInfo(us);	
					ftchannel.writeAndFlush(convertToBytes(cMsg.build())).sync();
					bytesSent = bytesSent+bytesRead;
					// The count grows before the callback, so the last call reports bytesSent
					// equal to the total bytes read.
					cl._onFileSending(fileTransferID, bytesSent, fileSize);
				}
				
				if(data.length!=BuffSize)
					data = new byte[BuffSize];
				
			}while(bytesRead>0 );

			// Completion is signalled only when the loop reached end of file; the cancel path
			// skips it.
			if(cancelFileSend==false){
					
					ChatMessageProto.ChatMessage.Builder cMsg = ChatMessageProto.ChatMessage.newBuilder();
					// A fresh builder, not the us field, so this message carries no user name.
					ChatMessageProto.UserInfo.Builder us = ChatMessageProto.UserInfo.newBuilder();
					us.setUserID(Integer.parseInt(userID));
					us.setFileTransferID(friendFileTransferID);
					cMsg.addUserInfo(us);
					// mtLogout is addressed with the friend's transfer ID, while
					// mtFileSendingCompleted below carries this side's own ID.
					cMsg.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtLogout);
					ftchannel.writeAndFlush(convertToBytes(cMsg.build())).sync();
					
					cl._OnFileSendComplete(fileTransferID);
	
					//notify client side that file send complete
					ChatMessage.Builder uiBuilder = ChatMessage.newBuilder();
			
					UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
					userInfoBuilder.setFileTransferID(fileTransferID);
	
				    uiBuilder.addUserInfo(userInfoBuilder);
			
				    uiBuilder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtFileSendingCompleted);
				    uiBuilder.setFileType(fileType.ordinal());
				    
					
					ftchannel.writeAndFlush(convertToBytes(uiBuilder.build())).sync();
					
					if(fin!=null)
						fin.close();
	
			}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				closeInput(fin);
			}
	}


	//last name component of a received file name, or null if it names no file
	private static String baseFileName(String name){
		if(name == null)
			return null;
		// Backslashes become slashes first, so Windows-style names split too. For example,
		// C:\tmp\a.txt gives a.txt.
		String n = new File(name.replace('\\', '/')).getName();
		if(n.isEmpty() || n.equals(".") || n.equals(".."))
			return null;
		return n;
	}

	//convert data(msg) into Bytes for sending through channel
	protected byte[] convertToBytes(ChatMessage msg){
		// A frame is the serialized message followed by the delimiter, which the receiving side's
		// delimiter-based decoder splits on.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(msg.toByteArray());
			outputStream.write(delimiter);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}	

	
	//connect to server's filetransfer port
	protected Channel connectFileTransferPort(){
		// An active channel is reused, so all messages of one transfer share one connection.
		if(ftchannel!=null && ftchannel.isActive()){
			return ftchannel;
		}
		Bootstrap b = new Bootstrap();
		ChannelFuture f = null;
        // All connections share the static groupft event loop group.
        b.group(groupft);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        
        b.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
            // No-delay sends each small control message at once instead of holding it to merge
            // with later writes.
            ch.config().setTcpNoDelay(true);
            ch.config().setKeepAlive(true);
            // Incoming frames are split on cl.delimiterBuf and may be at most cl.bufferSize bytes,
            // so that limit must hold a serialized chunk of BuffSize bytes plus its message fields,
            // or the decoder rejects the frame.
            ch.pipeline().addLast("frameDecoder",new DelimiterBasedFrameDecoder(cl.bufferSize, cl.delimiterBuf));
            ch.pipeline().addLast("ByteDecoder",new ByteArrayDecoder());
            ch.pipeline().addLast("frameEncoder",new ByteArrayEncoder());
            // Each connection gets a new FileTransfer as handler, holding only the client
            // reference, and channelRead finds the transfer by ID.
            ch.pipeline().addLast(new FileTransfer(cl));
            }
        });
        
        try {
			// Blocks until the connection is made, refused, or the 10 second connect timeout runs out.
			f = b.connect(cl.serverIP, cl.serverFileTransferPort).await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        if(f.isSuccess()){
        	ftchannel = f.channel();
        }
        // A failed connect with no channel stored returns the failed, inactive one, so callers
        // can check isActive.
        return ftchannel != null ? ftchannel : f.channel();
	}	

//===================Broadcast Message, SaveFileOnServer Process Start==============
	
	protected void saveFileOnServer() {
		// Streams filePath in BuffSize chunks as mtBroadcastMessage or as mtSaveFileOnServer,
		// chosen by isBroadcast first, then isSavingFileOnServer. With neither flag set, the file
		// is read but nothing is sent. At end of file it sends the matching Finished message and
		// fires the completion callback.
		FileInputStream fin = null;
		int bytesRead;
		long bytesSent = 0;
		byte[] data = new byte[BuffSize];
		try {
			fin = new FileInputStream(filePath);
			do{
				//if file send cancelled by sender/user
				if(cancelSaveFileServer==true || BroadcastMessageCancelled==true){
					
					if(cancelSaveFileServer==true){
						ChatMessage.Builder cancelBuilder = ChatMessageProto.ChatMessage.newBuilder();
						UserInfo.Builder cancelUserInfo = ChatMessageProto.UserInfo.newBuilder();
						cancelUserInfo.setFileTransferID(fileTransferID);
						cancelBuilder.addUserInfo(cancelUserInfo);
						cancelBuilder.setCmMessageType(ChatMessage.MessageType.mtSaveFileOnServerCancelled);
						ftchannel.writeAndFlush(convertToBytes(cancelBuilder.build())).sync();
						cl._onCancelSaveFileOnServer(fileTransferID);
						cl.u.removeFT(fileTransferID);
					}else if(BroadcastMessageCancelled){
						ChatMessage.Builder cancelBuilder = ChatMessageProto.ChatMessage.newBuilder();
						UserInfo.Builder cancelUserInfo = ChatMessageProto.UserInfo.newBuilder();
						cancelUserInfo.setFileTransferID(fileTransferID);
						cancelBuilder.addUserInfo(cancelUserInfo);
						cancelBuilder.setCmMessageType(ChatMessage.MessageType.mtBroadcastMessageCancelled);
						ftchannel.writeAndFlush(convertToBytes(cancelBuilder.build())).sync();
						cl._onCancelBroadcastMessage(fileTransferID);
						cl.u.removeFT(fileTransferID);
					}
					if(fin!=null){
						fin.close();
						fin = null;
					}
					break;
				}
				bytesRead = fin.read(data, 0, BuffSize);
				byte[] data1 = new byte[Math.max(bytesRead, 0)];
				
				//if total bytes are less than BuffSize than copy bytes for the assigned BuffSize
				boolean flag = false;
				if(bytesRead < BuffSize && bytesRead > 0){
					System.arraycopy(data, 0, data1, 0, bytesRead);
					flag = true;
				}
				
				if(bytesRead>0){
					ByteString bs;
					if(flag==false)
						bs = ByteString.copyFrom(data);
					else
						bs = ByteString.copyFrom(data1);
					
					if(isBroadcast){
						ChatMessage.Builder dataBuilder = ChatMessageProto.ChatMessage.newBuilder();
						UserInfo.Builder dataUserInfo = ChatMessageProto.UserInfo.newBuilder();
						dataUserInfo.setFileTransferID(fileTransferID);
						dataUserInfo.setUsernames(usernames);
						dataUserInfo.setUserName(cl.LoggedInUsername);
						
						dataBuilder.addUserInfo(dataUserInfo);
						dataBuilder.setCmMessageType(ChatMessage.MessageType.mtBroadcastMessage);
						dataBuilder.setFileData(bs);
						dataBuilder.setFileName(fileName);
						dataBuilder.setFileType(fileType.ordinal());
						
						ftchannel.writeAndFlush(convertToBytes(dataBuilder.build())).sync();
						// The progress value leaves out the chunk just written because bytesSent
						// grows only after the callback; the first chunk reports 0.
						cl._onBroadcasting(fileTransferID, bytesSent, fileSize);
					}else if(isSavingFileOnServer){
					
						ChatMessage.Builder dataBuilder = ChatMessageProto.ChatMessage.newBuilder();
						UserInfo.Builder dataUserInfo = ChatMessageProto.UserInfo.newBuilder();
						dataUserInfo.setFileTransferID(fileTransferID);
						dataUserInfo.setFriendusername(senderUsername);
						dataUserInfo.setUserName(cl.LoggedInUsername);
						
						dataBuilder.addUserInfo(dataUserInfo);
						dataBuilder.setCmMessageType(ChatMessage.MessageType.mtSaveFileOnServer);
						dataBuilder.setFileData(bs);
						dataBuilder.setFileName(fileName);
						
						ftchannel.writeAndFlush(convertToBytes(dataBuilder.build())).sync();
						cl._onFileSavingOnServer(fileTransferID, bytesSent, fileSize);
					}
					bytesSent = bytesSent+bytesRead;
				}
				
				
			}while(bytesRead>0 );
			// After a cancel, fin is already null, so only the normal path closes it here.
			if(fin!=null)fin.close();
			
			// Finish messages go out only when the loop reached end of file without a cancel.
			// Protobuf setters reject null, so groupID, usernames and fileMessage must be set for
			// a broadcast.
			if(isBroadcast && BroadcastMessageCancelled==false){
				ChatMessage.Builder finishBuilder = ChatMessageProto.ChatMessage.newBuilder();
				UserInfo.Builder finishUserInfo = ChatMessageProto.UserInfo.newBuilder();
				finishUserInfo.setFileTransferID(fileTransferID);
				finishUserInfo.setUsernames(usernames);
				finishUserInfo.setUserName(cl.LoggedInUsername);
				finishUserInfo.setGroupID(groupID);
				
				finishBuilder.addUserInfo(finishUserInfo);
				finishBuilder.setCmMessageType(ChatMessage.MessageType.mtBroadcastMessageFinished);
				finishBuilder.setFileMessage(fileMessage);
				finishBuilder.setFileType(fileType.ordinal());
				
				ftchannel.writeAndFlush(convertToBytes(finishBuilder.build())).sync();
			}else if(isSavingFileOnServer && cancelSaveFileServer==false){
				
				ChatMessage.Builder finishBuilder = ChatMessageProto.ChatMessage.newBuilder();
				UserInfo.Builder finishUserInfo = ChatMessageProto.UserInfo.newBuilder();
				finishUserInfo.setFileTransferID(fileTransferID);
				finishUserInfo.setFriendusername(senderUsername);
				finishUserInfo.setUserName(cl.LoggedInUsername);
				
				finishBuilder.addUserInfo(finishUserInfo);
				finishBuilder.setCmMessageType(ChatMessage.MessageType.mtSaveFileOnServerFinished);
				
				ftchannel.writeAndFlush(convertToBytes(finishBuilder.build())).sync();				
			}
			if(isBroadcast && BroadcastMessageCancelled==false){
				cl._onBroadcastMessageCompleted(fileTransferID);
			}else if(isSavingFileOnServer && cancelSaveFileServer==false){
				cl._onSaveFileOnServerCompleted(fileTransferID);
			}
		
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			closeInput(fin);
		}
	}
	
	//closes a file being sent, if still open; closing twice does no harm
	private static void closeInput(FileInputStream fin){
		if(fin!=null){
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void downLoadFileSave(byte[] fd, long fs){
		// fileSize is replaced by each chunk's announced size, so the latest chunk decides when
		// the download ends. This path has no cancel check.
		fileSize = fs;
		File file = new File(fileSavePath);
		try {
			// The count grows before the write, so progress already includes this chunk.
			bytesDownloaded += fd.length;
			// fileSavePath must be set before the first chunk; its parent folders are created on
			// demand.
			if(!file.exists()){
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
						
			try (FileOutputStream fos = new FileOutputStream(file, true)) {
				fos.write(fd);
			}
			
			cl._onFileSaveDownloading(fileTransferID, bytesDownloaded, fileSize);
			
			// Example: with fs 50000 and chunks of 32768 and 17232, the download completes on the
			// second chunk at exactly 50000. The count then resets, and the transfer is removed
			// before the completion callback.
			if(bytesDownloaded >= fileSize){
				bytesDownloaded = 0;
				cl.u.removeFT(fileTransferID);
				cl._onFileSaveDownloadComplete(fileTransferID, fileSavePath);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void cancelFileTransfer(){
		
		// This only sets the flag the sending loop reads before its next chunk; the loop does the
		// local cleanup and the send-cancelled callback.
		cancelFileSend = true;

		try {
			
			ChatMessage.Builder cMsg = ChatMessageProto.ChatMessage.newBuilder();
			ChatMessageProto.UserInfo.Builder us = ChatMessageProto.UserInfo.newBuilder();
			// userID must parse as an int, or a NumberFormatException escapes, since only
			// InterruptedException is caught.
			us.setUserID(Integer.parseInt(userID));
			us.setFileTransferID(friendFileTransferID);
			cMsg.addUserInfo(us);
			cMsg.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtFileSendingCancelled);
			ftchannel.writeAndFlush(convertToBytes(cMsg.build())).sync();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void cancelFileReceive(){
		
		// With this flag set, a chunk that still reaches downLoadFile for this transfer deletes the
		// partial file instead of appending to it. Later chunks no longer find the transfer, so the
		// file written so far is deleted here.
		cancelFileRec = true;
		File partial = new File(fileSavePath);
		if(partial.isFile())
			partial.delete();
		// Cleanup and the callback come before the message, so the transfer is gone here even if
		// the write is interrupted.
		cl._onFileReceiveCancelled(fileTransferID);
		cl.u.removeFT(fileTransferID);
		
		try {
			ChatMessage.Builder cMsg = ChatMessageProto.ChatMessage.newBuilder();
			ChatMessageProto.UserInfo.Builder us = ChatMessageProto.UserInfo.newBuilder();
			// Both ID fields carry the friend's transfer ID, which the other side's channelRead
			// looks up to call cancelFileTransfer.
			us.setFileTransferID(friendFileTransferID);
			us.setFriendFileTransferID(friendFileTransferID);
			cMsg.addUserInfo(us);
			cMsg.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtFileReceivingCancelled);
			ftchannel.writeAndFlush(convertToBytes(cMsg.build())).sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	 
	public void cancelBroadcastMessage(){
		// Sets the flag and sends the cancellation at once. If saveFileOnServer is still looping,
		// it sends mtBroadcastMessageCancelled again on its next pass.
		BroadcastMessageCancelled = true;
		try {
			ChatMessage.Builder cancelBuilder = ChatMessageProto.ChatMessage.newBuilder();
			UserInfo.Builder cancelUserInfo = ChatMessageProto.UserInfo.newBuilder();
			
			cancelUserInfo.setFileTransferID(fileTransferID);
			// Protobuf setters reject null, so usernames is added only when it holds text.
			if(usernames!=null && !usernames.equals("")){
				cancelUserInfo.setUsernames(usernames);
			}
			cancelUserInfo.setUserName(cl.LoggedInUsername);
			cancelBuilder.addUserInfo(cancelUserInfo);
			cancelBuilder.setCmMessageType(ChatMessage.MessageType.mtBroadcastMessageCancelled);
			
			ftchannel.writeAndFlush(convertToBytes(cancelBuilder.build())).sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	public void cancelSaveFileOnServer(){
		// Sets the flag and sends the cancellation at once. Unlike the loop's own cancel message,
		// this one also carries the friend and user names, so senderUsername must not be null.
		cancelSaveFileServer = true;

		try {
			ChatMessage.Builder cancelBuilder = ChatMessageProto.ChatMessage.newBuilder();
			UserInfo.Builder cancelUserInfo = ChatMessageProto.UserInfo.newBuilder();
			
			cancelUserInfo.setFileTransferID(fileTransferID);
			cancelUserInfo.setFriendusername(senderUsername);
			cancelUserInfo.setUserName(cl.LoggedInUsername);
			
			cancelBuilder.addUserInfo(cancelUserInfo);
			cancelBuilder.setCmMessageType(ChatMessage.MessageType.mtSaveFileOnServerCancelled);
			
			ftchannel.writeAndFlush(convertToBytes(cancelBuilder.build())).sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}

	
//===================Broadcast Message, SaveFileOnServer Process End=================
	
}
