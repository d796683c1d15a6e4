/*
 * The constructor builds one imclient and one handler bound to this module, then registers that
 * handler. Every SDK event therefore goes to the handler, which calls the KrollFunction field the
 * script set through setCallbacks. setSettings writes straight into the client's public fields.
 * Most methods pass their arguments through unchanged. The ones that take an int turn it into an
 * enum with values()[n], so an ordinal out of range throws ArrayIndexOutOfBoundsException.
 */
package ti.imsdk;

import im.Enums;
import im.Friend;
import im.Group;
import im.imclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.util.TiConvert;

/**
 * The module Titanium creates for the script. The script hands its callbacks by name and the
 * client's settings, then calls the SDK through the methods below, which keep imclient's names
 * and argument order. Enums travel as their ordinals.
 */
@Kroll.module(name = "Andimsdk", id = "ti.imsdk")
public class AndimsdkModule extends KrollModule {

	/**
	 * One client per module instance; all calls below act on it.
	 */
	imclient client;
	/**
	 * Also read by beginGetFriendUpdatedDisplayPicture through its IMU field to find friends.
	 */
	handler handler;

	/**
	 * Script callbacks, each fired by handler with the event's map.
	 */
	KrollFunction endCancelFriendRequest;
	KrollFunction onBroadcastMessageCompleted;
	KrollFunction onBroadcastMessageTransferID;
	KrollFunction onBroadcasting;
	KrollFunction onCancelBroadcastMessage;
	KrollFunction onCancelFriendRequest;
	KrollFunction onDisconnect;
	KrollFunction onDisplayPictureUpdated;
	KrollFunction onDownloadFileFromServerTransferID;
	KrollFunction onFileReceiveCancelled;
	KrollFunction onFileReceiveComplete;
	KrollFunction onFileReceiving;
	KrollFunction onFileRequestRejected;
	KrollFunction onFileSaveDownloadComplete;
	KrollFunction onFileSaveDownloading;
	KrollFunction onFileSavingOnServer;
	KrollFunction onFileSendCancelled;
	KrollFunction onFileSendComplete;
	KrollFunction onFileSendFileTransferID;
	KrollFunction onFileSending;
	KrollFunction onFriendAMIBlocked;
	KrollFunction onFriendAMIUnBlocked;
	KrollFunction onFriendAskingPrimssion;
	KrollFunction onFriendAuthorizationComplete;
	KrollFunction onFriendAuthorizationDeniedMessage;
	KrollFunction onFriendAuthorized;
	KrollFunction onFriendDisPlayPictureUpdated;
	KrollFunction onFriendDisplayName;
	KrollFunction onFriendNickUpdated;
	KrollFunction onFriendOffline;
	KrollFunction onFriendOnline;
	KrollFunction onFriendRemoved;
	KrollFunction onFriendsListUpdated;
	KrollFunction onInvalidFriendName;
	/**
	 * Named onLoggedOut, not onLogout as in ResponseHandler, so the script must use the key
	 * "onLoggedOut".
	 */
	KrollFunction onLoggedOut;
	KrollFunction onLoggedin;
	KrollFunction onMessageDelivered;
	KrollFunction onMessageRead;
	KrollFunction onMessageReceived;
	KrollFunction onMessageStatus;
	KrollFunction onNewFriendAdded;
	KrollFunction onNewFriendDoesNotExist;
	KrollFunction onNickUpdated;
	KrollFunction onOfflineFileSent;
	KrollFunction onOfflineMessageQueued;
	KrollFunction onOfflineMessagesReceived;
	KrollFunction onReceiveFileRequest;
	KrollFunction onReconnect;
	KrollFunction onSaveFileOnServerCompleted;
	KrollFunction onSaveFileOnServerTransferID;
	KrollFunction onTypingNotification;
	KrollFunction onUserBlockByAdmin;
	KrollFunction onUserStatusChanged;
	KrollFunction onUsernameAlreadyExsist;
	/**
	 * Some ResponseHandler events have no field here, such as onGroupAdded, onFriendStatusChanged
	 * and onFileRequestAccepted. setCallbacks rejects those keys.
	 */
	KrollFunction onUsernameOrPasswordInvalid;

	public AndimsdkModule() {
		super();
		client = new imclient();
		handler = new handler(this);
		client.addHandler(handler);
	}

	/**
	 * Sets the callback of each event the dictionary names, e.g. {onLoggedin: function(e) {...}}.
	 */
	@Kroll.method
	public void setCallbacks(HashMap<String, Object> callbacks) {
		for (String name : callbacks.keySet()) {
			try {
				// The key must match a declared field name exactly, including case. The value is
				// cast to KrollFunction, so a value that is not a function throws
				// ClassCastException.
				getClass().getDeclaredField(name).set(this, (KrollFunction) callbacks.get(name));
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// Keys handled before the failing one stay set. HashMap order is unspecified, so
				// which keys those are is not fixed.
				throw new IllegalArgumentException("no callback " + name, e);
			}
		}
	}

	/**
	 * Sets the client's settings the dictionary holds: serverIP, serverDataPort,
	 * serverTypingNotificationPort, serverFileTransferPort, serverDisplayPicturePort,
	 * fileSavePath, displayPicturesSavePath and emtpyGroupName.
	 */
	@Kroll.method
	public void setSettings(HashMap<String, Object> settings) {
		for (String name : settings.keySet()) {
			Object value = settings.get(name);
			if (name.equals("serverIP")) {
				// Strings are cast directly, so a serverIP given as a number throws
				// ClassCastException. Ports go through TiConvert.toInt instead.
				client.serverIP = (String) value;
			} else if (name.equals("serverDataPort")) {
				client.serverDataPort = TiConvert.toInt(value);
			} else if (name.equals("serverTypingNotificationPort")) {
				client.serverTypingNotificationPort = TiConvert.toInt(value);
			} else if (name.equals("serverFileTransferPort")) {
				client.serverFileTransferPort = TiConvert.toInt(value);
			} else if (name.equals("serverDisplayPicturePort")) {
				client.serverDisplayPicturePort = TiConvert.toInt(value);
			} else if (name.equals("fileSavePath")) {
				client.fileSavePath = (String) value;
			} else if (name.equals("displayPicturesSavePath")) {
				client.displayPicturesSavePath = (String) value;
			} else if (name.equals("emtpyGroupName")) {
				client.emtpyGroupName = (String) value;
			} else {
				// An unknown key stops the loop, and settings already applied stay in place.
				throw new IllegalArgumentException("no setting " + name);
			}
		}
	}

	@Kroll.method
	public void beginLogin(String username, String password) {
		client.beginLogin(username, password);
	}

	@Kroll.method
	public void beginLogout(String username) {
		client.beginLogout(username);
	}

	@Kroll.method
	public void BeginSignUp(String email, String username, String password, String firstname, String lastname) {
		client.BeginSignUp(email, username, password, firstname, lastname);
	}

	@Kroll.method
	public void beginAddFriend(String friendUsername, String GroupUID, String Message) {
		client.beginAddFriend(friendUsername, GroupUID, Message);
	}

	@Kroll.method
	public void beginRemoveFriend(String Username, String Message) {
		client.beginRemoveFriend(Username, Message);
	}

	@Kroll.method
	public void BeginMoveFriend(String FriendUsername, String MoveGroupUID) {
		client.BeginMoveFriend(FriendUsername, MoveGroupUID);
	}

	@Kroll.method
	public void beginFriendAuthorizationAccepted(String FriendUsername, String GroupUID) {
		client.beginFriendAuthorizationAccepted(FriendUsername, GroupUID);
	}

	@Kroll.method
	public void beginFriendAuthorizationDenied(String FriendUsername, String message) {
		client.beginFriendAuthorizationDenied(FriendUsername, message);
	}

	@Kroll.method
	public void beginFriendBlockUnBlock(String FriendUsername, boolean block) {
		client.beginFriendBlockUnBlock(FriendUsername, block);
	}

	@Kroll.method
	public void beginUpdateFriendDisplayName(String displayName, String friendUsername) {
		client.beginUpdateFriendDisplayName(displayName, friendUsername);
	}

	@Kroll.method
	public void beginCancelFriendRequest(String friendUsername) {
		client.beginCancelFriendRequest(friendUsername);
	}

	@Kroll.method
	public void BeginAddGroup(String Username, String GroupName) {
		client.BeginAddGroup(Username, GroupName);
	}

	@Kroll.method
	public void BeginRemoveGroup(String GroupUID) {
		client.BeginRemoveGroup(GroupUID);
	}

	@Kroll.method
	public void BeginRenameGroup(String GroupUID, String NewGroupName) {
		client.BeginRenameGroup(GroupUID, NewGroupName);
	}

	@Kroll.method
	public void beginSendMessage(String message, String friendUsername, String tag) {
		client.beginSendMessage(message, friendUsername, tag);
	}

	/**
	 * usernames is the script's array of "username,…" entries.
	 */
	@Kroll.method
	public void beginBroadcastMessage(String groupID, Object[] usernames, String message, String filePath,
			int fileType, String sendDate, String tag) {
		// String.valueOf turns each element into text, so a null entry becomes "null".
		String[] names = new String[usernames.length];
		for (int i = 0; i < usernames.length; i++) {
			names[i] = String.valueOf(usernames[i]);
		}
		// IMfileType has only File, so 0 is the only fileType accepted here and in beginSendFile
		// and beginSaveFileOnServer.
		client.beginBroadcastMessage(groupID, names, message, filePath, Enums.IMfileType.values()[fileType],
				sendDate, tag);
	}

	@Kroll.method
	public void beginSetPersonalMessage(String PersonalMessage) {
		client.beginSetPersonalMessage(PersonalMessage);
	}

	@Kroll.method
	public void beginSendFile(String filePath, String friendUsername, int fileType, String tag) {
		client.beginSendFile(filePath, friendUsername, Enums.IMfileType.values()[fileType], tag);
	}

	@Kroll.method
	public void beginSaveFileOnServer(String friendUsername, String filePath, String tag, int fileType) {
		client.beginSaveFileOnServer(friendUsername, filePath, tag, Enums.IMfileType.values()[fileType]);
	}

	@Kroll.method
	public void beginDownloadFileOnServer(String fileName, String friendUsername, String Tag) {
		client.beginDownloadFileOnServer(fileName, friendUsername, Tag);
	}

	@Kroll.method
	public void beginFileRequestAccepted(String FileTransferID) {
		client.beginFileRequestAccepted(FileTransferID);
	}

	@Kroll.method
	public void beginFileRequestRejected(String FileTransferID) {
		client.beginFileRequestRejected(FileTransferID);
	}

	@Kroll.method
	public String getDisplayPicture() {
		return client.getDisplayPicture();
	}

	@Kroll.method
	public String getDisplayPicture(int picSize) {
		// 0 is Small, 1 is Medium and 2 is Large.
		return client.getDisplayPicture(Enums.PictureSize.values()[picSize]);
	}

	/**
	 * The friend is looked up by username in the logged-in user's groups; an unknown one is
	 * ignored.
	 */
	@Kroll.method
	public void beginGetFriendUpdatedDisplayPicture(String friendUsername) {
		Friend fr = null;
		// Without a logged-in user in the handler, fr stays null.
		if (handler.IMU != null) {
			for (Group g : handler.IMU.groups) {
				for (Friend f : g.getFriends()) {
					// The fr == null check keeps the first match in group order, even though the
					// loops keep running. The comparison is case-sensitive.
					if (fr == null && f.getUsername().equals(friendUsername)) {
						fr = f;
					}
				}
			}
		}
		// When no friend matched, null is passed to the client as it is.
		client.beginGetFriendUpdatedDisplayPicture(fr);
	}

	/**
	 * imagePath names the image file to upload.
	 */
	@Kroll.method
	public void beginUpdateDisplayPicture(String imagePath) throws IOException {
		// Reads the whole image into memory. A missing or unreadable file throws IOException back
		// to the script before the client is called.
		client.beginUpdateDisplayPicture(Files.readAllBytes(Paths.get(imagePath)));
	}

	@Kroll.method
	public void beginGetLoggedinUserDisplayPicture() {
		client.beginGetLoggedinUserDisplayPicture();
	}

	@Kroll.method
	public void beginSetUserStatus(int Status1) {
		// 0 is Online and 1 is Offline.
		client.beginSetUserStatus(Enums.Status.values()[Status1]);
	}

	@Kroll.method
	public void beginUpdateNick(String nick) {
		client.beginUpdateNick(nick);
	}

	@Kroll.method
	public void beginCheckMessageStatus(String msgTag) {
		client.beginCheckMessageStatus(msgTag);
	}

	@Kroll.method
	public void beginSetMessageStatus(String MessageTag, int messageType1) {
		// messageType has only Text, so 0 is the only value accepted.
		client.beginSetMessageStatus(MessageTag, Enums.messageType.values()[messageType1]);
	}

	@Kroll.method
	public void beginSendTypingNotification(String friendUsername, String userName, boolean isTyping) {
		client.beginSendTypingNotification(friendUsername, userName, isTyping);
	}

	@Kroll.method
	public void registerForPush(String token, String username, String deviceID) {
		client.registerForPush(token, username, deviceID);
	}

	@Kroll.method
	public void disconnectAllPorts() {
		client.disconnectAllPorts();
	}
}
