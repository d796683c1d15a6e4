/*
 * Turns the im SDK's ResponseHandler callbacks into Titanium script events. Each callback that
 * forwards anything packs its arguments into a fresh HashMap and passes it to the matching
 * callback field on the AndimsdkModule given to the constructor, with the module's KrollObject as
 * the this-value. Login and friend-list updates first store the SDK User in IMU, then userEvent
 * flattens it into nested maps and Object arrays of groups and friends. Offline message batches
 * are flattened the same way. Enum arguments that are forwarded become ordinal numbers (a string
 * in onMessageStatus), and callbacks with empty bodies send nothing to script.
 */
package ti.imsdk;

import im.Enums;
import im.IMSDKOfflineMessage;
import im.ResponseHandler;
import im.User;

import java.util.Date;
import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.util.TiConvert;

/**
 * Acts as the SDK's response handler for one module instance. Its only state is the owning module
 * and the last user snapshot, and every event map is built fresh per call, so no map is shared
 * between events.
 */
public class handler extends KrollModule implements ResponseHandler {
	
	/**
	 * The owner whose callback fields are invoked for each forwarded event. It is assigned once in
	 * the constructor and read on every callback.
	 */
	protected AndimsdkModule im;
	/**
	 * Latest user snapshot from login or a friend-list update. userEvent reads only this field, so
	 * it must be assigned before that call.
	 */
	protected User IMU;

	/**
	 * Takes the module whose callback fields will receive events; IMU stays null until a login or
	 * friend-list update arrives.
	 */
	public handler(AndimsdkModule im) {
		super();
		this.im = im;
	}

	/**
	 * Nothing is forwarded for a cancelled server save, so script gets no event for it.
	 */
	@Override
	public void onCancelSaveFileOnServer(String fileTransferID) {
		
	}

	@Override
	public void onDisplayPictureUpdated(String displayPath) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("displayPath", displayPath);

		// Passing the module's KrollObject makes it the this-value inside the script callback, the
		// same as for every other event here.
		this.im.onDisplayPictureUpdated.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileReceiveCancelled(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onFileReceiveCancelled.call(this.im.getKrollObject(), event);
	}

	/**
	 * An accepted file request is not forwarded; script learns of progress only through the later
	 * sending and complete events.
	 */
	@Override
	public void onFileRequestAccepted(String fileTransferID) {
    
		
	}

	@Override
	public void onFileRequestRejected(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onFileRequestRejected.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFileSendCancelled(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onFileSendCancelled.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFileSendComplete(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onFileSendComplete.call(this.im.getKrollObject(), event);
	}

	/**
	 * The boxed Long values go into the map as they are. For example, 512 of 2048 bytes gives
	 * bytesSent 512 and fileSize 2048, and script must compute the fraction itself.
	 */
	@Override
	public void onFileSending(String fileTransferID, Long bytesSent,
			Long fileSize) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("bytesSent", bytesSent);
        event.put("fileSize", fileSize);

        this.im.onFileSending.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFileSendFileTransferID(String fileTransferID,
			String filePath, String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("filePath", filePath);
        event.put("friendUsername", friendUsername);

        this.im.onFileSendFileTransferID.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendAMIBlocked(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onFriendAMIBlocked.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendAMIUnBlocked(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onFriendAMIUnBlocked.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendAskingPrimssion(String friendUsername, String message, Boolean online) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("message", message);
        event.put("online", online);

        this.im.onFriendAskingPrimssion.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendAuthorized(String friendUsername, boolean online) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        // The primitive is routed through TiConvert.toBoolean, which leaves a true or false value
        // unchanged.
        event.put("online", TiConvert.toBoolean(online));

        this.im.onFriendAuthorized.call(this.im.getKrollObject(), event);
		
	}

	/**
	 * Blocking a friend produces no script event; only the AMIBlocked and AMIUnBlocked directions
	 * are forwarded.
	 */
	@Override
	public void onFriendBlocked(String friendUsername) {
        
	}

	@Override
	public void onFriendDisPlayPictureUpdated(String friendUsername,
			String displayPicturePath) {
		// The event is skipped entirely when script has not registered this callback.
		if (this.im.onFriendDisPlayPictureUpdated != null) {
		    HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("friendUsername", friendUsername);
	        event.put("displayPicturePath", displayPicturePath);
	
	        this.im.onFriendDisPlayPictureUpdated.call(this.im.getKrollObject(), event);   
		}
	}

	@Override
	public void onFriendAuthorizationDeniedMessage(String username, String message) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("username", username);
        event.put("message", message);

        this.im.onFriendAuthorizationDeniedMessage.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendOffline(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onFriendOffline.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendOnline(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onFriendOnline.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFriendPersonalMessageUpdate(String personalMessage) {
        
	}

	@Override
	public void onFriendRemoved(String username, String message, Boolean online) {
		
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("username", username);
        event.put("message", message);
        // Here online arrives as a boxed Boolean and is passed through TiConvert before it goes
        // into the map.
        event.put("online", TiConvert.toBoolean(online));

        this.im.onFriendRemoved.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFriendRemovedCompleted(String friendUsername) {
        
	}

	/**
	 * Friend status changes are not forwarded. Script sees them only as friendStatus in the next
	 * full user snapshot from onLoggedin or onFriendsListUpdated.
	 */
	@Override
	public void onFriendStatusChanged(String friendUsername, Enums.Status status) {

	}

	@Override
	public void onFriendUnBlocked(String friendUsername) {
		
	}

	@Override
	public void onFriendsListUpdated(User user) {
		// The snapshot is replaced before userEvent runs, so script receives the whole group and
		// friend tree again rather than only what changed.
		IMU = user;
		this.im.onFriendsListUpdated.call(this.im.getKrollObject(), userEvent());
		
	}

	@Override
	public void endCancelFriendRequest(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.endCancelFriendRequest.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onCancelFriendRequest(String friendUsername) {
		HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onCancelFriendRequest.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onGroupAdded(String groupID) {
		
	}

	@Override
	public void onGroupError(String groupID) {
		
	}

	@Override
	public void onGroupRemoved(String groupID) {
		
	}

	@Override
	public void onInvalidFriendName(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onInvalidFriendName.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onLoggedin(User u) {
		// Must be assigned before userEvent runs, because that method reads the field and not the
		// parameter.
		IMU = u;
		// The payload has the same shape as the one from onFriendsListUpdated, so one script
		// parser can handle both.
		this.im.onLoggedin.call(this.im.getKrollObject(), userEvent());
		
	}

	@Override
	public void onLogout(int status) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        // This key is capitalized ("Status"), unlike the lowercase "status" used by
        // onUserStatusChanged, so script must read it with that exact spelling.
        event.put("Status", status);
        
        this.im.onLoggedOut.call(this.im.getKrollObject(), event);
		
	}
	
	@Override
	public void onDisconnect() {

		// Nothing is sent when no disconnect callback is registered.
		if (this.im.onDisconnect != null) {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        // Code is always the fixed value 7; nothing from the SDK goes into this event.
	        event.put("Code", 7);
	        
	        this.im.onDisconnect.call(this.im.getKrollObject(), event);
		}
	}

	@Override
	public void onReconnect() {
		if (this.im.onReconnect != null) {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        // The callback receives an empty map, since a reconnect carries no data.
	        this.im.onReconnect.call(this.im.getKrollObject(), event);
		}
	}

	@Override
	public void onMessageDelivered(String friendUsername, String message, String tag, Date date) {
		// Delivery receipts are dropped silently unless script has registered onMessageDelivered.
		if (this.im.onMessageDelivered != null) {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("friendUsername", friendUsername);
	        event.put("message", message);
	        event.put("tag", tag);
	        // The java.util.Date object is placed in the map as is, with no conversion here.
	        event.put("date", date);
	        
	        this.im.onMessageDelivered.call(this.im.getKrollObject(), event);
		}
	}

	@Override
	public void onMessageRead(String friendUsername, String tag, Date date) {
		if (this.im.onMessageRead != null) {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("friendUsername", friendUsername);
	        event.put("tag", tag);
	        event.put("date", date);
	        
	        this.im.onMessageRead.call(this.im.getKrollObject(), event);			
		}
	}

	/**
	 * Unsent messages produce no script event.
	 */
	@Override
	public void onMessageNotSent(String friendUsername, String message,
			String tag) {
		
	}

	@Override
	public void onMessageReceived(String friendUsername, String message, String tag) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("message", message);
        event.put("tag", tag);

        this.im.onMessageReceived.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onMoveFriendCompeleted(String friendUsername) {
		
	}

	@Override
	public void onMoveFriendError() {
		
	}

	@Override
	public void onNewFriendAdded(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onNewFriendAdded.call(this.im.getKrollObject(), event);
	}

	/**
	 * Adding a friend who is already present produces no script event, while a missing user does
	 * (onNewFriendDoesNotExist).
	 */
	@Override
	public void onNewFriendAlreadyAdded(String friendUsername) {
		
	}

	@Override
	public void onNewFriendDoesNotExist(String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);

        this.im.onNewFriendDoesNotExist.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onNoGroupFoundToRemove(String groupID) {
		
	}

	@Override
	public void onOfflineMessageQueued(String friendUsername, String message) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("message", message);
        

        this.im.onOfflineMessageQueued.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onPersonalMessageSet(String personalMessage) {
		
	}

	@Override
	public void onRenameGroupCompelted(String groupID, String groupName) {
		
	}

	@Override
	public void onRenameGroupError() {
		
	}

	@Override
	public void onSignupComplete(String username, String password) {
		
	}

	@Override
	public void onUserBlockByAdmin(String username, String blockedMessage) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("username", username);
        event.put("blockedMessage", blockedMessage);

        this.im.onUserBlockByAdmin.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onUserStatusChanged(int status) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        // TiConvert.toInt on an int value leaves the number unchanged; status is the raw integer
        // from the SDK.
        event.put("status", TiConvert.toInt(status));

        this.im.onUserStatusChanged.call(this.im.getKrollObject(), event);		
	}

	@Override
	public void onUsernameAlreadyExsist(String userName, String password) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        // These keys start with capitals, UserName and Password, unlike the camelCase keys
        // elsewhere. The rejected credentials are echoed back to script exactly as the SDK
        // supplied them.
        event.put("UserName", userName);
        event.put("Password", password);

        this.im.onUsernameAlreadyExsist.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onUsernameOrPasswordInvalid(String userName, String password) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("UserName", userName);
        event.put("Password", password);

        this.im.onUsernameOrPasswordInvalid.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFriendDisplayName(String displayName, String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("displayName", displayName);
        event.put("friendUsername", friendUsername);

        this.im.onFriendDisplayName.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onFriendNickUpdated(String friendUsername, String nick) {
		HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("nick", nick);

        this.im.onFriendNickUpdated.call(this.im.getKrollObject(), event);		
	}

	@Override
	public void onNickUpdated(String nick) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("nick", nick);

        this.im.onNickUpdated.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onMessageStatus(String messageTag,
			Enums.offlineMessageStatus status) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("messageTag", messageTag);
        // The enum is sent as its ordinal rendered as a string. For example, the third constant
        // arrives as "2", not as a number.
        event.put("status", Integer.toString(status.ordinal()));

        this.im.onMessageStatus.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onSaveFileOnServerCompleted(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onSaveFileOnServerCompleted.call(this.im.getKrollObject(), event);
		
	}

    @Override
    public void onTypingNotification(String friendUsername, String userName, boolean isTyping) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("userName", userName);
        // isTyping goes through TiConvert.toBoolean, which keeps the primitive's value.
        event.put("isTyping", TiConvert.toBoolean(isTyping));

        this.im.onTypingNotification.call(this.im.getKrollObject(), event);
}

	@Override
	public void onOfflineMessagesReceived(Object[] offlineMessages) {
        HashMap<String, Object> ofm = null;
        // The output array has the same length as the input, and index i of the output always
        // corresponds to input message i.
        Object[] ofms = new Object[offlineMessages.length];
		
        IMSDKOfflineMessage imof;
        for (int i = 0; i < offlineMessages.length; i++) {
        	ofm = new HashMap<String, Object>();
        	imof = (IMSDKOfflineMessage)offlineMessages[i];
            // A null entry leaves its slot null rather than being skipped. For example, input [m0,
            // null, m2] yields [map, null, map], still of length 3.
            if (imof != null) {
            	// Writes a line to standard output for each non-null entry.
            	System.out.println("imof ["+i+"] : is NOT null");
            	ofm.put("username", imof.getUsername());
            	ofm.put("message", imof.getMessage());
            	ofm.put("date", imof.getDate());
            	ofm.put("fileName", imof.getFilename());
            	ofm.put("tag", imof.getTag());
            	ofm.put("groupTag", imof.getGroupTag());
            	// groupID and fileType are passed through TiConvert.toInt, while every other field
            	// is copied unconverted.
            	ofm.put("groupID", TiConvert.toInt(imof.getGroupID()));
                ofm.put("fileType", TiConvert.toInt(imof.getFileType()));
            	ofm.put("fileMessage", imof.getFileMessage());
            	ofm.put("servertag", imof.getServertag());

            	ofms[i] = ofm;
            }
        }
		
        HashMap<String, Object> event = new HashMap<String, Object>();
        // The whole batch goes out as one event under the capitalized key OfflineMessages, not as
        // one event per message.
        event.put("OfflineMessages", ofms);

        this.im.onOfflineMessagesReceived.call(this.im.getKrollObject(), event);
	}

		


	/**
	 * Builds the login and friend-list payload from IMU, not from a parameter, so callers must
	 * assign IMU first. The result is a top-level map of user fields plus "groups", an Object
	 * array of group maps, each holding a "friends" Object array of friend maps.
	 */
	private HashMap<String, Object> userEvent()
	{
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("firstName", IMU.Firstname);
        event.put("lastName", IMU.Lastname);
        event.put("password", IMU.Password);
        event.put("personalMessage", IMU.PersonalMessage);
        event.put("username", IMU.Username);
        
        
        // The user status is sent as its enum ordinal, so script compares against numbers rather
        // than names.
        event.put("status", TiConvert.toInt(IMU.status.ordinal()));
        event.put("emailAddress", IMU.EmailAddress);
       
        // Arrays are sized from the list sizes, so an empty list yields an empty array. For
        // example, groups with 3 and 0 friends give a groups array of length 2 whose friends
        // arrays have lengths 3 and 0.
        Object[] grs = new Object[IMU.groups.size()];
        HashMap<String, Object> gr = null;
        for (int i = 0; i < IMU.groups.size(); i++) {
        	gr = new HashMap<String, Object>();
        	gr.put("groupName", IMU.groups.get(i).getGroupName());
        	gr.put("uID", IMU.groups.get(i).getuID());
        	
        	
        	Object[] fris = new Object[IMU.groups.get(i).Friends.size()];
        	HashMap<String, Object> fri = null;
            for (int j = 0; j < IMU.groups.get(i).Friends.size(); j++) {
            	fri = new HashMap<String, Object>();
            	fri.put("firstName", IMU.groups.get(i).Friends.get(j).getFirstName());
            	fri.put("lastName", IMU.groups.get(i).Friends.get(j).getLastName());
            	fri.put("nick", IMU.groups.get(i).Friends.get(j).getNick());
            	fri.put("username", IMU.groups.get(i).Friends.get(j).getUsername());

            	// A null amIBlocked becomes false, so script always receives a boolean for this
            	// key.
            	if (IMU.groups.get(i).Friends.get(j).getAmIBlocked() == null) {
            		fri.put("amIBlocked", TiConvert.toBoolean(false));
            	}
            	else {
            		fri.put("amIBlocked", TiConvert.toBoolean(IMU.groups.get(i).Friends.get(j).getAmIBlocked()));
            	}
            	
            	// blocked gets the same rule: a null value becomes false.
            	if (IMU.groups.get(i).Friends.get(j).getBlocked() == null) {
            		fri.put("blocked", TiConvert.toBoolean(false));
            	}
            	else {
            		fri.put("blocked", TiConvert.toBoolean(IMU.groups.get(i).Friends.get(j).getBlocked()));
            	}
            	
            	fri.put("email", IMU.groups.get(i).Friends.get(j).getEmail());
            	fri.put("displayPicturePath", IMU.groups.get(i).Friends.get(j).getDisplayPicturePath());
            	fri.put("displayPictureLastUpdatedOn", IMU.groups.get(i).Friends.get(j).getDisplayPictureLastUpdatedOn());
            	// friendStatus, authStatus and device are sent as enum ordinals; only the two
            	// block flags have a null fallback.
            	fri.put("friendStatus", TiConvert.toInt(IMU.groups.get(i).Friends.get(j).getFriendStatus().ordinal()));
            	fri.put("authStatus", TiConvert.toInt(IMU.groups.get(i).Friends.get(j).getAuthStatus().ordinal()));
            	fri.put("personalMessage", IMU.groups.get(i).Friends.get(j).getPersonalMessage());
            	fri.put("device", TiConvert.toInt(IMU.groups.get(i).Friends.get(j).getDevice().ordinal()));
            	fri.put("displayName", IMU.groups.get(i).Friends.get(j).getDisplayName());
            	// online is copied without TiConvert or a null fallback.
            	fri.put("online", IMU.groups.get(i).Friends.get(j).getOnline());
            	
            	
            	fris[j] = fri;
            }

        	gr.put("friends", fris);

        	grs[i] = gr;
        }

        event.put("groups", grs);
		return event;
	}
	

	/**
	 * Returns "" for null and the value unchanged otherwise. None of the event builders shown here
	 * call it.
	 */
	private String chknull(String value)
	{		
		if (value == null) {
			return "";
		}
		else {
			return value;
		}		
	}

	@Override
	public void onFriendAuthorizationComplete(String friendUsername, boolean online) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        // Uses the same key layout as onFriendAuthorized, so script can share one handler for both
        // events.
        event.put("online", TiConvert.toBoolean(online));

        this.im.onFriendAuthorizationComplete.call(this.im.getKrollObject(), event);
	}

	@Override
	public void onBroadcastMessageCompleted(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onBroadcastMessageCompleted.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onBroadcastMessageTransferID(String fileTransferID, String filePath, String usernames, String groupID, Enums.IMfileType fileType) {
		// The transfer ID event is sent only when script has registered the callback.
		if (this.im.onBroadcastMessageTransferID != null) {
		    HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("fileTransferID", fileTransferID);
	        event.put("filePath", filePath);
	        // usernames is one string, stored as received, not split into an array.
	        event.put("usernames", usernames);
	        event.put("groupID", groupID);
	        // The file type is sent as its enum ordinal.
	        event.put("fileType", TiConvert.toInt(fileType.ordinal()));
	
	        this.im.onBroadcastMessageTransferID.call(this.im.getKrollObject(), event);		
		}
	}

	@Override
	public void onBroadcasting(String fileTransferID, long bytesSent, long fileSize) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        // These are primitive longs, autoboxed to Long when they go into the map.
        event.put("bytesSent", bytesSent);
        event.put("fileSize", fileSize);

        this.im.onBroadcasting.call(this.im.getKrollObject(), event);

		
	}

	@Override
	public void onCancelBroadcastMessage(String fileTransferID) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);

        this.im.onCancelBroadcastMessage.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onDownloadFileFromServerTransferID(String fileTransferID,
			String fileName, String friendUsername) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("fileName", fileName);
        event.put("friendUsername", friendUsername);

        // Reports the transfer ID the SDK assigned to a server download, so script can match it
        // against the later onFileSaveDownloading and onFileSaveDownloadComplete events.
        this.im.onDownloadFileFromServerTransferID.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileReceiveComplete(String fileTransferID, String fileSavePath, Enums.IMfileType fileType, String serverTag) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("fileSavePath", fileSavePath);
        // fileType becomes its ordinal number, while serverTag is passed as received.
        event.put("fileType", TiConvert.toInt(fileType.ordinal()));
        event.put("serverTag", serverTag);

        this.im.onFileReceiveComplete.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileReceiving(String fileTransferID, long bytesReceived, long fileSize) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        // Progress uses bytesReceived here, not bytesSent, so script reads different keys for
        // receiving and sending progress.
        event.put("bytesReceived", bytesReceived);
        event.put("fileSize", fileSize);

        this.im.onFileReceiving.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileSaveDownloadComplete(String fileTransferID,
			String fileSavePath) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("fileSavePath", fileSavePath);

        // Only the transfer ID and save path are sent, with no file type.
        this.im.onFileSaveDownloadComplete.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileSaveDownloading(String fileTransferID, long bytesReceived, long fileSize) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("bytesReceived", bytesReceived);
        event.put("fileSize", fileSize);

        // Same keys as onFileReceiving, bytesReceived and fileSize, for downloads from the server.
        this.im.onFileSaveDownloading.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onFileSavingOnServer(String fileTransferID, long bytesSent, long fileSize) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("bytesSent", bytesSent);
        event.put("fileSize", fileSize);

        // Upload progress to the server reuses the sending keys bytesSent and fileSize.
        this.im.onFileSavingOnServer.call(this.im.getKrollObject(), event);
		
	}

	@Override
	public void onOfflineFileSent(String friendUsername, String Tag) {
		// Skipped when no callback is registered. Its tag key is capitalized "Tag", unlike the
		// lowercase "tag" used in message events.
		if (this.im.onOfflineFileSent != null) {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("friendUsername", friendUsername);
	        event.put("Tag", Tag);
	
	        this.im.onOfflineFileSent.call(this.im.getKrollObject(), event);					
		}
	}

	@Override
	public void onReceiveFileRequest(String friendUsername, String fileName,
			long fileSize, String fileTransferID, Enums.IMfileType fileType) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("friendUsername", friendUsername);
        event.put("fileName", fileName);
        // fileSize is a primitive long, autoboxed into the map. The fileTransferID here is the ID
        // script uses to refer to this request later.
        event.put("fileSize", fileSize);
        event.put("fileTransferID", fileTransferID);
        event.put("fileType", TiConvert.toInt(fileType.ordinal()));

        this.im.onReceiveFileRequest.call(this.im.getKrollObject(), event);	
		
	}

	@Override
	public void onSaveFileOnServerTransferID(String fileTransferID,
			String filePath, String friendUsername, Enums.IMfileType fileType) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("fileTransferID", fileTransferID);
        event.put("filePath", filePath);
        event.put("friendUsername", friendUsername);
        // The file type is reduced to its ordinal number, as in the other file events.
        event.put("fileType", TiConvert.toInt(fileType.ordinal()));

        this.im.onSaveFileOnServerTransferID.call(this.im.getKrollObject(), event);
		
	}


}
