/*
 * Every method returns void, so nothing flows back from a callback into the SDK. The events cover
 * sign-up and login, contacts and blocking, groups, text messages and their status, and file
 * transfers with their progress.
 */
package im;

import java.util.Date;

/**
 * The SDK's callbacks: imclient reports every server event through the handler set with
 * addHandler.
 */
public interface ResponseHandler {

	void onCancelSaveFileOnServer(String fileTransferID);

	void onDisplayPictureUpdated(String displayPath);

	/**
	 * The receiver-cancel test expects this to be called with the receiver's own transfer id R,
	 * not the sender's id S.
	 */
	void onFileReceiveCancelled(String fileTransferID);

	void onFileRequestAccepted(String fileTransferID);

	void onFileRequestRejected(String fileTransferID);

	void onFileSendCancelled(String fileTransferID);

	void onFileSendComplete(String fileTransferID);

	/**
	 * Takes boxed Long values, unlike the primitive long of onBroadcasting, onFileReceiving and
	 * the other progress callbacks.
	 */
	void onFileSending(String fileTransferID, Long bytesSent, Long fileSize);

	void onFileSendFileTransferID(String fileTransferID, String filePath, String friendUsername);

	/**
	 * The reply "friendamiblocked" with a 1 in the AmIBlocked column leads here. The reply
	 * "friendamiunblocked" with a 0 there leads to onFriendAMIUnBlocked.
	 */
	void onFriendAMIBlocked(String friendUsername);

	void onFriendAMIUnBlocked(String friendUsername);

	void onFriendAskingPrimssion(String friendUsername, String message, Boolean online);

	void onFriendAuthorized(String friendUsername, boolean online);

	void onFriendBlocked(String friendUsername);

	void onFriendDisPlayPictureUpdated(String friendUsername, String displayPicturePath);

	void onFriendAuthorizationDeniedMessage(String username, String message);

	void onFriendOffline(String friendUsername);

	void onFriendOnline(String friendUsername);

	/**
	 * Gets only the decoded text, with no username. A row whose PersonalMessage column holds
	 * UTF-16LE Base64 of "Out to lunch", with '-' in place of '=', arrives here as "Out to lunch".
	 */
	void onFriendPersonalMessageUpdate(String personalMessage);

	void onFriendRemoved(String username, String message, Boolean online);

	void onFriendRemovedCompleted(String friendUsername);

	void onFriendStatusChanged(String friendUsername, Enums.Status status);

	void onFriendUnBlocked(String friendUsername);

	void onFriendsListUpdated(User user);

	void endCancelFriendRequest(String friendUsername);

	void onCancelFriendRequest(String friendUsername);

	void onGroupAdded(String groupID);

	void onGroupError(String groupID);

	/**
	 * The test reply "removegroup=0,id|" reports the id without the trailing bar.
	 */
	void onGroupRemoved(String groupID);

	void onInvalidFriendName(String friendUsername);

	/**
	 * Receives the User the login reply built. The login test expects this as the first call.
	 */
	void onLoggedin(User u);

	void onLogout(int status);

	/**
	 * ClientHandler calls this only when the current data channel drops while logged in and was
	 * not closed from this side. A new login attempt then starts on its own thread.
	 */
	void onDisconnect();

	/**
	 * Takes no arguments. The reconnect test expects it among the calls once a retried login
	 * reaches the server again.
	 */
	void onReconnect();

	void onMessageDelivered(String friendUsername, String message, String tag, Date date);

	void onMessageRead(String friendUsername, String tag, Date date);

	void onMessageNotSent(String friendUsername, String message, String tag);

	void onMessageReceived(String friendUsername, String message, String tag);

	void onMoveFriendCompeleted(String friendUsername);

	void onMoveFriendError();

	void onNewFriendAdded(String friendUsername);

	void onNewFriendAlreadyAdded(String friendUsername);

	void onNewFriendDoesNotExist(String friendUsername);

	/**
	 * The test reply "removegroup=-1,id" leads here.
	 */
	void onNoGroupFoundToRemove(String groupID);

	void onOfflineMessageQueued(String friendUsername, String message);

	void onPersonalMessageSet(String personalMessage);

	void onRenameGroupCompelted(String groupID, String groupName);

	void onRenameGroupError();

	/**
	 * Called with the username and password from the reply "signup=1,neo,pw", even when ProcessRD
	 * has no logged-in user.
	 */
	void onSignupComplete(String username, String password);

	void onUserBlockByAdmin(String username, String blockedMessage);

	void onUserStatusChanged(int status);

	void onUsernameAlreadyExsist(String userName, String password);

	void onUsernameOrPasswordInvalid(String userName, String password);

	void onFriendDisplayName(String displayName, String friendUsername);

	void onFriendNickUpdated(String friendUsername, String nick);

	void onNickUpdated(String nick);

	void onMessageStatus(String messageTag, Enums.offlineMessageStatus status);

	void onSaveFileOnServerCompleted(String fileTransferID);

	void onTypingNotification(String friendUsername, String userName, boolean isTyping);

	/**
	 * Takes a plain Object array; nothing here fixes the type of its elements.
	 */
	void onOfflineMessagesReceived(Object[] offlineMessages);

	void onFriendAuthorizationComplete(String friendUsername, boolean online);

	void onBroadcastMessageCompleted(String fileTransferID);

	void onBroadcastMessageTransferID(String fileTransferID, String filePath, String usernames, String groupID, Enums.IMfileType fileType);

	void onBroadcasting(String fileTransferID, long bytesSent, long fileSize);

	void onCancelBroadcastMessage(String fileTransferID);

	void onDownloadFileFromServerTransferID(String fileTransferID, String fileName, String friendUsername);

	void onFileReceiveComplete(String fileTransferID, String fileSavePath, Enums.IMfileType fileType, String serverTag);

	void onFileReceiving(String fileTransferID, long bytesReceived, long fileSize);

	void onFileSaveDownloadComplete(String fileTransferID, String fileSavePath);

	void onFileSaveDownloading(String fileTransferID, long bytesReceived, long fileSize);

	void onFileSavingOnServer(String fileTransferID, long bytesSent, long fileSize);

	void onOfflineFileSent(String friendUsername, String Tag);

	void onReceiveFileRequest(String friendUsername, String fileName, long fileSize, String fileTransferID, Enums.IMfileType fileType);

	void onSaveFileOnServerTransferID(String fileTransferID, String filePath, String friendUsername, Enums.IMfileType fileType);
}
