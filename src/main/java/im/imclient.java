/*
 * Acts as the client side of a messaging service: it opens one Netty connection to the server's
 * data port and frames each outgoing command as a serialized ChatMessage followed by a six-byte
 * delimiter. Incoming bytes are split on the same delimiter and passed to a ClientHandler bound to
 * this instance. The begin* methods build ampersand-joined key=value command strings, with free
 * text usually turned into UTF-16LE Base64 with '=' replaced by '-'. They hand these to
 * sendDataToServer, whose single-thread executor keeps them in call order. File, typing and
 * display-picture work is delegated to the User in u, after pointing u.c back at this client, and
 * the _On* and on* methods forward events to the ResponseHandler from addHandler.
 */
package im;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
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
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class imclient {

	public int serverDisplayPicturePort;
	public int serverTypingNotificationPort;

	/**
	 * Copied into each FileTransfer this class builds and into u.DefaultFileTransferPort before a
	 * direct file send.
	 */
	public int serverFileTransferPort;

	/**
	 * beginAddFriend compares the trimmed group UID against this value and sends "-1" instead when
	 * they are equal.
	 */
	public String emtpyGroupName;

	/**
	 * beginLogin and BeginSignUp connect to serverIP and serverDataPort; connectServer overwrites
	 * serverDataPort with whatever port it was last given.
	 */
	public String serverIP;
	public int serverDataPort;

	private String host;

	/**
	 * Largest frame, in bytes, that the DelimiterBasedFrameDecoder accepts; longer input without a
	 * delimiter makes the decoder fail that frame.
	 */
	public int bufferSize = 40960;
	public int socketbufferSize = 8192;

	/**
	 * Set true by beginLogin as soon as the connection succeeds, before the server has answered
	 * the login command.
	 */
	protected boolean UserIsLogin = false;

	/**
	 * _OnUsernameAlreadyExsist and _OnSignupComplete remove the user they are given from this
	 * list, matched with equals.
	 */
	protected ArrayList<User> Users = new ArrayList<User>();

	/**
	 * Shared by every Bootstrap that connectServer builds, so repeated connects and reconnects
	 * reuse the same event-loop threads.
	 */
	protected EventLoopGroup group = new NioEventLoopGroup();

	/**
	 * While true, connectServer keeps retrying a failed connect; a successful connect clears it
	 * and fires onReconnect.
	 */
	protected boolean reconnecting = false;

	/**
	 * Runs the sends of sendDataToServer one at a time, in order; its thread ends when idle.
	 */
	private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Appended to every command as "&liu=" by sendDataToServer and used as the sender in most
	 * commands; before beginLogin it is null, so string concatenation sends the text "null".
	 */
	protected String LoggedInUsername;
	protected String LoggedInPassword;

	protected String TempGroupsAR;
	protected String TempFriendsAR;

	/**
	 * These six bytes, in this order, make up the frame delimiter used both to split incoming
	 * frames and to end each outgoing command, so changing one changes both directions.
	 */
	byte d1 = (byte) 0xAA;
	byte d2 = (byte) 0xDF;
	byte d3 = (byte) 0xC6;
	byte d4 = (byte) 0xBE;
	byte d5 = (byte) 0xAC;
	byte d6 = (byte) 0xB0;
	/**
	 * Field initializers run in textual order, so d1 to d6 already hold their values when this
	 * call runs.
	 */
	final byte[] delimiter = makeDelimiter(d1, d2, d3, d4, d5, d6);

	/**
	 * Handed to every DelimiterBasedFrameDecoder that connectServer installs.
	 */
	final ByteBuf delimiterBuf = Unpooled.copiedBuffer(delimiter);

	/**
	 * Static, so all imclient instances share one data connection; the most recent successful
	 * connectServer replaces it, and disconnectAllPorts sets it to null.
	 */
	protected static Channel channel;

	/**
	 * Receives every event forwarded by the _On* and on* methods; none of them check it for null,
	 * so addHandler must be called before the first event arrives.
	 */
	private ResponseHandler handler;

	/**
	 * Directory for downloaded files; copied into u for direct transfers and joined with the file
	 * name in doDownloadFileOnServer.
	 */
	public String fileSavePath;
	/**
	 * Root directory under which getDisplayPicture builds the path of the logged-in user's
	 * picture.
	 */
	public String displayPicturesSavePath;

	/**
	 * The logged-in user that file, typing and display-picture work is delegated to.
	 * ChkFriendOnline, connectPorts and disconnectAllPorts check it for null; the other methods
	 * that use it expect it to be set.
	 */
	protected User u;

	public boolean FileEncryption;
	public String FileEncryptionKey;
	public String SecretKey;

	/**
	 * Leaves host and ports unset; callers fill serverIP and serverDataPort before beginLogin or
	 * BeginSignUp.
	 */
	public imclient() {
	}

	/**
	 * Stores host and port, but beginLogin and BeginSignUp connect to serverIP rather than this
	 * host.
	 */
	public imclient(String host, int port) {
		this.host = host;
		this.serverDataPort = port;
	}

	/**
	 * ByteArrayOutputStream.write(int) keeps the low eight bits, so bytes above 0x7F, which are
	 * negative in Java, are written unchanged.
	 */
	private byte[] makeDelimiter(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(b1);
		output.write(b2);
		output.write(b3);
		output.write(b4);
		output.write(b5);
		output.write(b6);
		return output.toByteArray();
	}

	/**
	 * Wraps the command text in a ChatMessage of type mtMessage with cmd Proto, appends the
	 * delimiter, and writes it on the shared channel from the sender thread. For example,
	 * "CommandPM=1" sent while logged in as bob goes out as "CommandPM=1&liu=bob".
	 */
	protected void sendDataToServer(String data) {

		// The username is appended when this method is called, not when the queued task runs, so a
		// later change of LoggedInUsername does not alter commands already queued.
		final String dt = data + "&liu=" + LoggedInUsername;

		// Each send runs on the one thread of sender, so the commands reach the channel in the
		// order of the calls.
		sender.execute(new Runnable() {
			public void run() {

				ChatMessageProto.ChatMessage.Builder builder = ChatMessageProto.ChatMessage.newBuilder();
				builder.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtMessage);
				builder.setCmMessage(dt);
				builder.setCmd(ChatMessageProto.ChatMessage.Cmds.Proto);

				// The serialized message and the delimiter are joined into one array so each
				// command is written as a single contiguous frame.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					outputStream.write(builder.build().toByteArray());
					outputStream.write(delimiter);

					// sync makes the sender thread wait for this write to finish, so the next
					// queued command starts only after it; ByteArrayEncoder turns the byte array
					// into a buffer on the way out.
					channel.writeAndFlush(outputStream.toByteArray()).sync();

				} catch (IOException e) {

					e.printStackTrace();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Builds a fresh Bootstrap each call and returns true only when the connect succeeds and the
	 * resulting channel is still open; the caller's thread blocks for each attempt.
	 */
	protected boolean connectServer(String host, int port) {
		Bootstrap b = new Bootstrap();
		b.group(group);
		b.channel(NioSocketChannel.class);
		// A connect attempt that has not finished within 10000 ms fails with a timeout.
		b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
		b.handler(new ChannelInitializer<SocketChannel>() {

			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				// Inbound bytes are cut into frames at the delimiter, which the decoder strips,
				// then turned into byte arrays before ClientHandler sees them; outbound byte
				// arrays pass through ByteArrayEncoder.
				ch.pipeline().addLast("frameDecoder", new DelimiterBasedFrameDecoder(bufferSize, delimiterBuf));
				ch.pipeline().addLast("ByteDecoder", new ByteArrayDecoder());
				ch.pipeline().addLast("frameEncoder", new ByteArrayEncoder());
				ch.pipeline().addLast(new ClientHandler(imclient.this));
			}
		});

		// Stored before connecting, so they hold the latest address tried even when the attempt
		// fails.
		this.host = host;
		this.serverDataPort = port;

		// When reconnecting is false, a failed attempt skips the retry loop and the method returns
		// false after this single try.
		ChannelFuture f = b.connect(host, port);

		// On a failed connect while reconnecting, onDisconnect fires and the connect is tried
		// again here, one attempt after the other, until one succeeds.
		while (!f.awaitUninterruptibly().isSuccess() && reconnecting) {
			onDisconnect();
			f = b.connect(host, port);
		}
		if (f.isSuccess()) {
			// channel is reassigned before onReconnect runs, so a send made from inside that
			// callback goes to the new channel.
			channel = f.channel();
			if (reconnecting) {
				reconnecting = false;
				onReconnect();
			}
			return channel.isOpen();
		}
		return false;
	}

	/**
	 * Does nothing, and fires no event, if the data connection cannot be made. Otherwise
	 * connectPorts runs only when u is already set, and the login state is stored before sending
	 * so that the appended "liu" field carries the new username.
	 */
	public void beginLogin(final String username, final String password) {
		if (connectServer(serverIP, serverDataPort)) {
			connectPorts();
			UserIsLogin = true;
			LoggedInUsername = username;
			LoggedInPassword = password;
			// The device field is the ordinal of Enums.DevicesList.Andriod, so reordering that
			// enum's constants changes the number sent.
			String data = "username=" + username + "&password=" + password
					+ "&extra=0.0.0.0-0&CommandLogin=1&device=" + Enums.DevicesList.Andriod.ordinal();
			sendDataToServer(data);
		}
	}

	/**
	 * Only sends the logout command on the current channel; it does not close any connection.
	 */
	public void beginLogout(String username) {
		String data = "lusername=" + username + "&CommandLogout=1&device=" + Enums.DevicesList.Andriod.ordinal();
		sendDataToServer(data);
	}

	/**
	 * Unlike beginLogin, no login state is stored here, so the appended "liu" field carries
	 * whatever LoggedInUsername already holds.
	 */
	public void BeginSignUp(String email, String username, String password, String firstname, String lastname) {
		String data = "email=" + email + "&password=" + password + "&username=" + username + "&extra=0.0.0.0-0"
				+ "&Firstname=" + firstname + "&Lastname=" + lastname + "&CommandNewUser=1&device="
				+ Enums.DevicesList.Andriod.ordinal();
		if (connectServer(serverIP, serverDataPort)) {
			sendDataToServer(data);
		}
	}

	/**
	 * For example, with emtpyGroupName "Friends", a GroupUID of "Friends " trims to match and "-1"
	 * is sent; a null GroupUID throws from trim.
	 */
	public void beginAddFriend(final String friendUsername, final String GroupUID, final String Message) {

		final String s = GroupUID.trim().equals(emtpyGroupName) ? "-1" : GroupUID;
		final String data = "username=" + friendUsername + "&LUsername=" + LoggedInUsername + "&GroupUID=" + s + ""
				+ "&Message=" + Message + "&CommandAddFriend=1";
		sendDataToServer(data);
	}

	public void beginRemoveFriend(String Username, String Message) {
		String data = "username=" + Username + "&LUsername=" + LoggedInUsername + "&Message=" + Message
				+ "&CommandRemoveFriend=1";
		sendDataToServer(data);
	}

	public void BeginMoveFriend(String FriendUsername, String MoveGroupUID) {
		String data = "username=" + LoggedInUsername + "&MoveGroupUID=" + MoveGroupUID + "&FriendUsername="
				+ FriendUsername + "&CommandMoveFriend=1";
		sendDataToServer(data);
	}

	/**
	 * Maps only an exactly empty GroupUID to "-1"; unlike beginAddFriend, there is no trim and no
	 * comparison with emtpyGroupName.
	 */
	public void beginFriendAuthorizationAccepted(String FriendUsername, String GroupUID) {
		u.c = this;
		String s = "".equals(GroupUID) ? "-1" : GroupUID;
		u.BeginFriendAuthorizationAccepted(FriendUsername, s);
	}

	public void beginFriendAuthorizationDenied(String FriendUsername, String message) {
		u.c = this;
		u.BeginFriendAuthorizationDenied(FriendUsername, message);
	}

	/**
	 * block true sends Block=1, false sends Block=0.
	 */
	public void beginFriendBlockUnBlock(String FriendUsername, boolean block) {
		String data = "FriendUsername=" + FriendUsername + "&Block=" + (block ? "1" : "0") + "&CommandFriendBlock=1";
		sendDataToServer(data);
	}

	/**
	 * The name is UTF-16LE Base64 with '=' replaced by '-', the form decodeData reverses. For
	 * example, "A" is the bytes 41 00, which encode to "QQA=" and are sent as "QQA-".
	 */
	public void beginUpdateFriendDisplayName(String displayName, String friendUsername) {

		try {
			char[] bytesEncoded = Base64.encode(displayName.getBytes("UTF-16LE"));
			String data = "displayName=" + (new String(bytesEncoded).replace("=", "-")) + "&friendUsername="
					+ friendUsername + "&CommandDisplayName=1";
			sendDataToServer(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public void beginCancelFriendRequest(String friendUsername) {
		String data = "FriendUsername=" + friendUsername + "&CommandCancelFriendRequest=1";
		sendDataToServer(data);
	}

	public void BeginAddGroup(String Username, String GroupName) {
		String data = "username=" + Username + "&GroupName=" + GroupName + "&CommandAddGroup=1";
		sendDataToServer(data);
	}

	public void BeginRemoveGroup(String GroupUID) {
		String data = "username=" + LoggedInUsername + "&GroupUID=" + GroupUID + "&CommandRemoveGroup=1";
		sendDataToServer(data);
	}

	public void BeginRenameGroup(String GroupUID, String NewGroupName) {
		String data = "username=" + LoggedInUsername + "&GroupUID=" + GroupUID + "&GroupName=" + NewGroupName
				+ "&CommandRenameGroup=1";
		sendDataToServer(data);
	}

	public void beginSendMessage(String message, String friendUsername, String tag) {
		doSendMessage(message, friendUsername, tag, "CommandSendMessage=1");
	}

	/**
	 * The command flag goes last, after the encoded message and the tag, so one method serves any
	 * message command passed in.
	 */
	protected void doSendMessage(final String message, final String friendUsername, final String tag,
			final String command) {

		try {
			char[] bytesEncoded = Base64.encode(message.getBytes("UTF-16LE"));
			String msg = (new String(bytesEncoded).replace("=", "-"));
			final String data = "username=" + LoggedInUsername + "&FriendUsername=" + friendUsername + "&Message="
					+ msg + "&tag=" + tag + "&" + command;
			sendDataToServer(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each usernames entry must hold a comma: it is split into two parts, each encoded like
	 * message text, and joined as "first,second|". For example, "bob,Bob" becomes
	 * "YgBvAGIA,QgBvAGIA|". An entry without a comma throws ArrayIndexOutOfBoundsException, which
	 * the catch here does not handle.
	 */
	public void beginBroadcastMessage(final String groupID, final String[] usernames, final String message,
			final String filePath, final Enums.IMfileType fileType, final String sendDate, final String tag) {
		StringBuilder uns = new StringBuilder();
		String[] val;
		for (int i = 0; i < usernames.length; ++i) {
			// The limit of -1 keeps a trailing empty part, so "bob," yields "bob" and an empty
			// second part rather than a single part.
			val = String.valueOf(usernames[i]).split(",", -1);
			try {
				char[] bytesEncoded = Base64.encode(val[0].getBytes("UTF-16LE"));
				String encodedFirst = (new String(bytesEncoded).replace("=", "-"));
				uns.append(encodedFirst);
				uns.append(",");

				char[] secondEncoded = Base64.encode(val[1].getBytes("UTF-16LE"));
				String encodedSecond = (new String(secondEncoded).replace("=", "-"));
				uns.append(encodedSecond);
				uns.append("|");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// A non-empty filePath takes the file route and message text goes along with the file; a
		// non-empty groupID wins over the user list. With no file, no message, or neither a group
		// nor users, nothing is sent.
		if (!"".equals(filePath)) {
			if (!"".equals(groupID)) {
				doSaveFileOnServer("", filePath, tag, true, groupID, "", fileType, message);
			} else if (usernames.length > 0) {
				doSaveFileOnServer("", filePath, tag, true, "", uns.toString(), fileType, message);
			}
		} else {
			if (!"".equals(message)) {
				if (!"".equals(groupID)) {
					doSendGroupChatMessage(message, groupID, sendDate, tag, "CommandSendGroupChatMessage=1", "");
				} else if (usernames.length > 0) {
					doSendGroupChatMessage(message, "", sendDate, tag, "CommandSendGroupChatMessage=1",
							uns.toString());
				}

			}
		}
	}

	public void beginSetPersonalMessage(String PersonalMessage) {
		try {
			char[] bytesEncoded = Base64.encode(PersonalMessage.getBytes("UTF-16LE"));
			String data = "pm=" + (new String(bytesEncoded).replace("=", "-")) + "&CommandPM=1";
			sendDataToServer(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only when ChkFriendOnline finds the friend online; otherwise the offline event is
	 * fired locally without contacting the server. Encryption on u is switched off and its key
	 * cleared before each direct send.
	 */
	public void beginSendFile(String filePath, String friendUsername, Enums.IMfileType fileType, String tag) {

		if (ChkFriendOnline(friendUsername)) {
			u.DefaultFileSavePath = fileSavePath;
			u.DefaultFileTransferPort = serverFileTransferPort;

			u.FileEncryption = false;
			u.FileEncryptionKey = "";

			u.c = this;
			u.BeginSendFile(filePath, friendUsername, fileType, tag);
		} else {
			_OnFriendOffline(friendUsername);
		}
	}

	/**
	 * The same upload path as a broadcast, but aimed at one friend, with the broadcast flag off
	 * and no group, user list or message.
	 */
	public void beginSaveFileOnServer(final String friendUsername, final String filePath, final String tag,
			final Enums.IMfileType fileType) {

		doSaveFileOnServer(friendUsername, filePath, tag, false, "", "", fileType, "");

	}

	public void beginDownloadFileOnServer(final String fileName, final String friendUsername, final String Tag) {
		doDownloadFileOnServer(fileName, friendUsername, Tag);
	}

	public void beginFileRequestAccepted(String FileTransferID) {
		u.BeginFileRequestAccepted(FileTransferID);
	}

	public void beginFileRequestRejected(String FileTransferID) {
		u.BeginFileRequestRejected(FileTransferID);
	}

	public String getDisplayPicture() {
		// For example, "/dp" and "bob" give "/dp/bob/bob.jpeg". Unlike the overload below, the file
		// is not checked for existence.
		return displayPicturesSavePath + File.separator + u.Username + File.separator + u.Username + ".jpeg";
	}

	/**
	 * Small maps to "name.jpeg" and Medium to "name_m.jpeg"; any other size leaves the path empty.
	 * In every case an empty string is returned when no file exists at the path.
	 */
	public String getDisplayPicture(Enums.PictureSize picSize) {
		String fp = "";
		if (picSize == Enums.PictureSize.Small) {
			fp = displayPicturesSavePath + File.separator + u.Username + File.separator + u.Username + ".jpeg";
		} else if (picSize == Enums.PictureSize.Medium) {
			fp = displayPicturesSavePath + File.separator + u.Username + File.separator + u.Username + "_m.jpeg";
		}
		File dp = new File(fp);
		if (!dp.exists()) {
			fp = "";
		}
		return fp;
	}

	/**
	 * Sends an empty date when the friend has no picture path or the file is missing, otherwise
	 * the stored update time with ':' replaced by '_', so "a:b:c" is sent as "a_b_c". A null
	 * friend is ignored.
	 */
	public void beginGetFriendUpdatedDisplayPicture(Friend fr) {
		if (fr != null) {
			String disDate;
			if (fr.getDisplayPicturePath().equals("")) {
				disDate = "";
			} else {
				File pic = new File(fr.getDisplayPicturePath());
				if (!(pic.exists())) {
					disDate = "";
				} else {
					disDate = fr.getDisplayPictureLastUpdatedOn().replace(":", "_");
				}
			}

			u.c = this;
			u.BeginGetFriendUpdatedDisplayPicture(fr.getUsername(), disDate);
		}
	}

	public void beginUpdateDisplayPicture(byte[] imageBytes) {
		u.c = this;
		u.BeginUpdateDisplayPicture(imageBytes, u.Username);
	}

	public void beginGetLoggedinUserDisplayPicture() {
		u.c = this;
		u.beginGetLoggedinUserDisplayPicture(u.Username);
	}

	/**
	 * Sends the status as its enum ordinal, so the server's numbering must match the order of
	 * Enums.Status.
	 */
	public void beginSetUserStatus(Enums.Status Status1) {
		String data = "UserStatus=" + Status1.ordinal() + "&CommandSetUserStatus=1";
		sendDataToServer(data);
	}

	public void beginUpdateNick(String nick) {

		String data = "nick=" + (new String(Base64.encode(nick.getBytes())).replace("=", "-")) + "&CommandNick=1";
		sendDataToServer(data);

	}

	public void beginCheckMessageStatus(String msgTag) {

		String data = "CommandMessageStatus=1&offmsgid=" + msgTag;
		sendDataToServer(data);
	}

	/**
	 * The mt field is the ordinal of the message type, so the numbering depends on the order of
	 * Enums.messageType.
	 */
	public void beginSetMessageStatus(String MessageTag, Enums.messageType messageType1) {

		String data = "CommandSetMessageStatusRead=1&offmsgid=" + MessageTag + "&mt=" + messageType1.ordinal();
		sendDataToServer(data);
	}

	public void beginSendTypingNotification(String friendUsername, String userName, boolean isTyping) {
		u.beginSendTypingNotification(friendUsername, userName, isTyping);
	}

	public void registerForPush(String token, String username, String deviceID) {
		String data = "CommandRegisterPush=1&username=" + username + "&token=" + token + "&deviceId=" + deviceID
				+ "&device=" + Enums.DevicesList.Andriod.ordinal();
		sendDataToServer(data);
	}

	/**
	 * Disconnects the data channel, then u's echo, typing-notification and display-picture
	 * channels, waiting for each in turn. An interrupt during a wait is ignored, and each
	 * reference is set to null whether or not the wait completed.
	 */
	public void disconnectAllPorts() {

		if (channel != null) {

			try {
				channel.disconnect().sync();
			} catch (InterruptedException e) {

			}
			channel = null;
		}

		if (u != null) {
			if (u.echochannel != null) {

				try {
					u.echochannel.disconnect().sync();
				} catch (InterruptedException e) {

				}
				u.echochannel = null;
			}

			if (u.tnchannel != null) {

				try {
					u.tnchannel.disconnect().sync();
				} catch (InterruptedException e) {

				}
				u.tnchannel = null;
			}

			if (u.dpchannel != null) {

				try {
					u.dpchannel.disconnect().sync();
				} catch (InterruptedException e) {

				}
				u.dpchannel = null;
			}
		}

	}

	public void addHandler(ResponseHandler rh) {
		this.handler = rh;
	}

	/**
	 * Scans every group and returns true at the first entry with this username that is not Offline
	 * and whose authorization status string differs from the name of FriendRemovedThisContact.
	 * Because the scan continues past failing entries, any matching entry in any group is enough.
	 */
	private boolean ChkFriendOnline(String friendUsername) {
		if (u != null) {
			for (int i = 0; i < u.groups.size(); ++i) {
				for (int j = 0; j < u.groups.get(i).getFriends().size(); ++j) {
					if (u.groups.get(i).getFriends().get(j).getUsername().equals(friendUsername)
							&& u.groups.get(i).getFriends().get(j).getFriendStatus() != Enums.Status.Offline
							&& !u.groups.get(i).getFriends().get(j).getAuthStatus()
									.equals(Enums.AuthorizationStatus.FriendRemovedThisContact.toString())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first friend with this username, searching groups in list order, or null when
	 * none matches or the logged-in username is empty; u itself must not be null.
	 */
	protected Friend FindContactListFriend(String Username) {
		if (!u.Username.isEmpty()) {
			for (int i = 0; i < u.groups.size(); ++i) {
				ArrayList<Friend> fr = u.groups.get(i).getFriends();

				for (int j = 0; j < fr.size(); ++j) {
					if (fr.get(j).getUsername().equals(Username)) {
						return fr.get(j);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Reverses the encoding used for outgoing text: it drops U+FFFD characters, trims, turns '-'
	 * back into '=', Base64-decodes and reads the bytes as UTF-16LE, so "QQA-" gives "A". If any
	 * step throws, it returns the input with only U+FFFD removed and no trim.
	 */
	protected String decodeData(String data) {
		try {
			return new String(Base64.decode(data.trim().replace("\uFFFD", "").replace("-", "=")), "UTF-16LE");
		} catch (Exception e) {
			return data.replace("\uFFFD", "");
		}
	}

	/**
	 * Runs on a new thread for each call so the caller does not wait for the echo connection or
	 * the upload.
	 */
	private void doSaveFileOnServer(final String friendUsername, final String filePath, final String tag,
			final boolean isBroadcast, final String groupID, final String usernames, final Enums.IMfileType fileType,
			final String fileMessage) {
		new Thread(new Runnable() {
			public void run() {
				// If the echo connection is not active, the upload is dropped without any event.
				Channel sck = u.connectToEchoServer();
				if (sck.isActive()) {
					FileTransfer ft = new FileTransfer(imclient.this);
					ft.username = u.Username;
					ft.senderUsername = friendUsername;
					ft.filePath = filePath;
					ft.fileName = new File(filePath).getName();
					ft.serverFileTransferPort = serverFileTransferPort;
					ft.fileSavePath = fileSavePath;
					ft.isSavingFileOnServer = true;
					ft.TagForServer = tag;
					ft.isBroadcast = isBroadcast;
					ft.groupID = groupID;
					ft.usernames = usernames;
					ft.fileType = fileType;
					ft.fileMessage = fileMessage;
					ft.fileSize = new File(filePath).length();
					ft.ftchannel = sck;

					// An ID of "-1" from AddFT means the transfer was not registered; then no
					// event fires and nothing is uploaded.
					String addedID = u.AddFT(ft);
					if (!addedID.equals("-1")) {
						ft.fileTransferID = addedID;
						// nextInt(1000) gives a value from 0 to 999.
						ft.Tag = new Random().nextInt(1000);
						if (isBroadcast) {
							// The handler learns the transfer ID before the upload starts, so
							// progress events that follow can be matched to it.
							handler.onBroadcastMessageTransferID(addedID, filePath, usernames, groupID, fileType);
						} else {
							handler.onSaveFileOnServerTransferID(addedID, filePath, friendUsername, fileType);
						}

						ft.saveFileOnServer();
					}
				}
			}
		}).start();
	}

	/**
	 * Unlike the upload, this runs on the caller's thread, which blocks while connecting to the
	 * echo server and while the request is written.
	 */
	private void doDownloadFileOnServer(String fileName, String friendUsername, String Tag) {

		Channel sck = u.connectToEchoServer();
		if (sck.isActive()) {
			FileTransfer ft = new FileTransfer(this);
			ft.username = u.Username;
			ft.fileName = fileName;
			ft.TagForServer = Tag;
			// For example, a save path of "dl" and a file "a.png" give the absolute form of
			// "dl/a.png".
			ft.fileSavePath = new File(fileSavePath, fileName).getAbsolutePath();
			String addedID = u.AddFT(ft);
			if (!addedID.equals("-1")) {
				ft.fileTransferID = addedID;
				handler.onDownloadFileFromServerTransferID(addedID, fileName, friendUsername);

				try {

					ChatMessageProto.UserInfo.Builder UI = ChatMessageProto.UserInfo.newBuilder();
					UI.setFileTransferID(ft.fileTransferID);
					UI.setFriendusername(friendUsername);
					UI.setUserName(LoggedInUsername);

					ChatMessageProto.ChatMessage.Builder cm = ChatMessageProto.ChatMessage.newBuilder();
					cm.addUserInfo(UI);

					cm.setCmMessageType(ChatMessageProto.ChatMessage.MessageType.mtDownloadFileOnServer);
					cm.setFileName(fileName);

					// The request goes out on the echo channel, framed by the transfer's own
					// convertToBytes, not on the shared data channel.
					sck.writeAndFlush(ft.convertToBytes(cm.build())).sync();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * The user list, already encoded per name by beginBroadcastMessage, is encoded once more as a
	 * whole; an empty list encodes to an empty string.
	 */
	private void doSendGroupChatMessage(String message, String groupID, String sendDate, String tag, String command,
			String usernames) {

		try {
			char[] encodedString = Base64.encode(message.getBytes("UTF-16LE"));
			String s = (new String(encodedString).replace("=", "-"));

			char[] encodedUsernameChars = Base64.encode(usernames.getBytes("UTF-16LE"));
			String encodedUsernames = (new String(encodedUsernameChars).replace("=", "-"));
			String data = "username=" + LoggedInUsername + "&groupID=" + groupID + "&Message=" + s + "&" + command
					+ "&tag=" + tag + "&sendDate=" + sendDate + "&usernames=" + encodedUsernames;
			sendDataToServer(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * u.c is set before the three connects, as in the other methods that delegate to u; nothing
	 * happens when u is null.
	 */
	protected void connectPorts() {
		if (u != null) {
			u.c = this;
			u.connectToTypingNotificationPort();
			u.connectToEchoServer();
			u.ConnectToDisplayPictrureServer();
		}
	}

	protected void onDisconnect() {
		handler.onDisconnect();
	}

	protected void onReconnect() {
		handler.onReconnect();
	}

	protected void onloggedin(User u) {
		handler.onLoggedin(u);
	}

	protected void _OnFriendAuthorizationDeniedMessage(String FriendUsername, String msg) {
		handler.onFriendAuthorizationDeniedMessage(FriendUsername, msg);
	}

	protected void _OnFriendAskingPrimssion(String FriendUsername, String msg, Boolean online) {
		handler.onFriendAskingPrimssion(FriendUsername, msg, online);
	}

	protected void _OnFriendRemoved(String FriendUsername, String msg, Boolean online) {
		handler.onFriendRemoved(FriendUsername, msg, online);
	}

	protected void _OnOfflineMessageRecived(Object[] ofms) {
		handler.onOfflineMessagesReceived(ofms);
	}

	protected void _OnUserBlockByAdmin(String name, String msg) {
		handler.onUserBlockByAdmin(name, msg);
	}

	protected void _OnUsernameOrPasswordInvalid(String name, String password) {
		handler.onUsernameOrPasswordInvalid(name, password);
	}

	/**
	 * Drops the user from the pending list, then reports its username and password to the handler.
	 */
	protected void _OnUsernameAlreadyExsist(User u) {
		if (Users.contains(u)) {
			Users.remove(u);
		}
		handler.onUsernameAlreadyExsist(u.Username, u.Password);
	}

	protected void _OnSignupComplete(User u) {
		if (Users.contains(u)) {
			Users.remove(u);
		}
		handler.onSignupComplete(u.Username, u.Password);
	}

	protected void _OnUserStatusChanged(int status) {
		handler.onUserStatusChanged(status);
	}

	/**
	 * The handler receives the status as its enum ordinal, not the User.
	 */
	protected void _OnLogout(User u) {
		handler.onLogout(u.status.ordinal());
	}

	protected void _OnNewFriendAlreadyAdded(String friendname) {
		handler.onNewFriendAlreadyAdded(friendname);
	}

	protected void _OnInvalidFriendName(String friendname) {
		handler.onInvalidFriendName(friendname);
	}

	protected void _OnNewFriendDoesNotExsist(String friendname) {
		handler.onNewFriendDoesNotExist(friendname);
	}

	protected void _OnNewFriendAdded(String friendname) {
		handler.onNewFriendAdded(friendname);
	}

	protected void _EndCancelFriendRequest(String friendname) {
		handler.endCancelFriendRequest(friendname);
	}

	protected void _OnCancelFriendRequest(String friendname) {
		handler.onCancelFriendRequest(friendname);
	}

	protected void _OnFriendRemovedCompleted(String friendname) {
		handler.onFriendRemovedCompleted(friendname);
	}

	protected void _OnMoveFriendCompelted(String friendname) {
		handler.onMoveFriendCompeleted(friendname);
	}

	protected void _OnMoveFriendError() {
		handler.onMoveFriendError();
	}

	protected void _OnFriendOnline(String username) {
		handler.onFriendOnline(username);
	}

	protected void _OnFriendOffline(String username) {
		handler.onFriendOffline(username);
	}

	protected void _OnFriendAuthorized(String username, boolean online) {
		handler.onFriendAuthorized(username, online);
	}

	/**
	 * Shares the handler's friend-removed event with _OnFriendRemoved, always with online set to
	 * true.
	 */
	protected void _OnOnlineFriendRemoved(String username, String msg) {
		handler.onFriendRemoved(username, msg, true);
	}

	protected void _OnFriendAMIBlocked(String username) {
		handler.onFriendAMIBlocked(username);
	}

	protected void _OnFriendAMIUnBlocked(String username) {
		handler.onFriendAMIUnBlocked(username);
	}

	protected void _OnFriendStatusChanged(String username, Enums.Status status) {
		handler.onFriendStatusChanged(username, status);
	}

	protected void _OnFriendBlocked(String friendUsername) {
		handler.onFriendBlocked(friendUsername);
	}

	protected void _OnFriendUnBlocked(String username) {
		handler.onFriendUnBlocked(username);
	}

	protected void _OnGroupError(String groupname) {
		handler.onGroupError(groupname);
	}

	protected void _OnGroupAdded(String groupname) {
		handler.onGroupAdded(groupname);
	}

	protected void _OnGroupRemoved(String groupname) {
		handler.onGroupRemoved(groupname);
	}

	protected void _OnNoGroupFoundToRemove(String groupname) {
		handler.onNoGroupFoundToRemove(groupname);
	}

	protected void _OnRenameGroupCompelted(String groupname, String newname) {
		handler.onRenameGroupCompelted(groupname, newname);
	}

	protected void _OnRenameGroupError() {
		handler.onRenameGroupError();
	}

	protected void _onFileSendFileTransferID(String fileID, String filePath, String senderUsername) {
		handler.onFileSendFileTransferID(fileID, filePath, senderUsername);
	}

	protected void _OnFileRequestAccepted(String fileTransferID) {
		handler.onFileRequestAccepted(fileTransferID);
	}

	protected void _OnFileRequestRejected(String fileID) {
		handler.onFileRequestRejected(fileID);
	}

	protected void _onFileSending(String fileTransferID, Long bytesSent, Long fileSize) {
		handler.onFileSending(fileTransferID, bytesSent, fileSize);
	}

	protected void _OnFileSendComplete(String FileTransferID) {
		handler.onFileSendComplete(FileTransferID);
	}

	protected void _OnFileSendCancelled(String FileTransferID) {
		handler.onFileSendCancelled(FileTransferID);
	}

	protected void _OnReceiveFileRequest(String FriendUsername, String FileName, long FileSize, String FileTransferID,
			Enums.IMfileType fileType) {
		handler.onReceiveFileRequest(FriendUsername, FileName, FileSize, FileTransferID, fileType);
	}

	protected void _onFileReceiveCancelled(String FileTransferID) {
		handler.onFileReceiveCancelled(FileTransferID);
	}

	protected void _OnDisplayPictureUpdated(String imagePath) {
		handler.onDisplayPictureUpdated(imagePath);
	}

	protected void _OnFriendDisPlayPictureUpdated(String friendusername, String imagePath) {
		handler.onFriendDisPlayPictureUpdated(friendusername, imagePath);
	}

	protected void _OnPersonalMessageSet(String pm) {
		handler.onPersonalMessageSet(pm);
	}

	protected void _OnFriendPersonalMessageUpdate(String pm) {
		handler.onFriendPersonalMessageUpdate(pm);
	}

	protected void _onFileReceiveComplete(String fileTransferID, String fileSavePath, Enums.IMfileType fileType,
			String serverTag) {
		handler.onFileReceiveComplete(fileTransferID, fileSavePath, fileType, serverTag);
	}

	protected void _onFileReceiving(String FileTransferID, long bytesReceived, long totalBytes) {
		handler.onFileReceiving(FileTransferID, bytesReceived, totalBytes);
	}

	protected void _OnFriendsListUpdated(User u) {
		handler.onFriendsListUpdated(u);
	}

	protected void _OnMessageReceived(String from, String msg, String tag) {
		handler.onMessageReceived(from, msg, tag);
	}

	protected void _OnOfflineMessageQueued(String friendusername, String msg) {
		handler.onOfflineMessageQueued(friendusername, msg);
	}

	protected void _OnMessageNotSent(String friendusername, String msg, String tag) {
		handler.onMessageNotSent(friendusername, msg, tag);
	}

	protected void _OnMessageDelivered(String friendusername, String msg, String tag, Date date) {
		handler.onMessageDelivered(friendusername, msg, tag, date);
	}

	protected void _onMessageRead(String friendusername, String tag, Date date) {
		handler.onMessageRead(friendusername, tag, date);
	}

	protected void _onNickUpdated(String nick) {
		handler.onNickUpdated(nick);
	}

	protected void _onFriendNickUpdated(String friendUsername, String nick) {
		handler.onFriendNickUpdated(friendUsername, nick);
	}

	/**
	 * The handler receives displayName first and friendusername second, the reverse of this
	 * method's parameter order.
	 */
	protected void _onFriendDisplayName(String friendusername, String displayName) {
		handler.onFriendDisplayName(displayName, friendusername);
	}

	protected void _onOfflineMessageStatus(String MessageTag, Enums.offlineMessageStatus status) {
		handler.onMessageStatus(MessageTag, status);
	}

	protected void _onSaveFileOnServerCompleted(String FileTransferID) {
		handler.onSaveFileOnServerCompleted(FileTransferID);
	}

	protected void _onCancelSaveFileOnServer(String FileTransferID) {
		handler.onCancelSaveFileOnServer(FileTransferID);
	}

	protected void _onCancelBroadcastMessage(String FileTransferID) {
		handler.onCancelBroadcastMessage(FileTransferID);
	}

	protected void _onBroadcastMessageCompleted(String FileTransferID) {
		handler.onBroadcastMessageCompleted(FileTransferID);
	}

	protected void _onFileSaveDownloading(String FileTransferID, long bytesReceived, long fileSize) {
		handler.onFileSaveDownloading(FileTransferID, bytesReceived, fileSize);
	}

	protected void _onFileSaveDownloadComplete(String FileTransferID, String fileSavePath) {
		handler.onFileSaveDownloadComplete(FileTransferID, fileSavePath);
	}

	protected void _onFileSavingOnServer(String FileTransferID, long bytesSent, long fileSize) {
		handler.onFileSavingOnServer(FileTransferID, bytesSent, fileSize);
	}

	protected void _onBroadcasting(String FileTransferID, long bytesSent, long fileSize) {
		handler.onBroadcasting(FileTransferID, bytesSent, fileSize);
	}

	protected void _onOfflineFileSent(String friendUsername, String Tag) {
		handler.onOfflineFileSent(friendUsername, Tag);
	}

	protected void _onTypingNotification(String friendusername, String userName, boolean isTyping) {
		handler.onTypingNotification(friendusername, userName, isTyping);
	}

	protected void _onFriendAuthorizationComplete(String friendUsername, boolean online) {
		handler.onFriendAuthorizationComplete(friendUsername, online);
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Appends a chunk to the friend's stored picture bytes, treating a missing array as empty; for
	 * example, 3 stored bytes plus a 2-byte chunk give a 5-byte array in that order.
	 */
	protected void bytescat(Friend f, byte[] newBytes) {
		byte[] previous = f.getDisplayPicturesBytes();

		if (previous == null) {
			previous = new byte[] {};

		}

		int newLength = previous.length + newBytes.length;
		byte[] latest = new byte[newLength];
		System.arraycopy(previous, 0, latest, 0, previous.length);
		System.arraycopy(newBytes, 0, latest, previous.length, newBytes.length);
		f.setDisplayPicturesBytes(latest);
	}

	/**
	 * Builds the logged-in user's picture the same way, always on the field u, and returns that
	 * field.
	 */
	protected User bytescat(User u, byte[] newBytes) {
		byte[] previous = this.u.getLoggedInUserPicture();
		if (previous == null) {
			previous = new byte[] {};

		}
		int newLength = previous.length + newBytes.length;
		byte[] latest = new byte[newLength];
		System.arraycopy(previous, 0, latest, 0, previous.length);
		System.arraycopy(newBytes, 0, latest, previous.length, newBytes.length);
		this.u.setLoggedInUserPicture(latest);
		return this.u;
	}
}
