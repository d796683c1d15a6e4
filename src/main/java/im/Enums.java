package im;

/**
 * The enums the SDK sends and reads as ordinals on the wire, so the order of each one's constants
 * is part of the protocol.
 */
public class Enums {

	public enum Status {
		Online, Offline
	}

	public enum IMfileType {
		File
	}

	public enum PictureSize {
		Small, Medium, Large
	}

	public enum AuthorizationStatus {
		Unauthorized, Authorized, FriendRemovedThisContact
	}

	public enum offlineMessageStatus {
		Queued, Delivered
	}

	public enum messageType {
		Text
	}

	/**
	 * Login, logout, sign up and push registration send Andriod's ordinal as the device.
	 */
	public enum DevicesList {
		Windows, Mac, IPhone, Andriod
	}

	/**
	 * The columns of a friend row, in their order on the wire.
	 */
	public enum FriProperties {
		Username, Nick, AuthorizationStatus, EmailAddress, DisplayPicturePath, Firstname, Lastname,
		PersonalMessage, DisplayPictureLastUpdatedOn, Blocked, Status, AmIBlocked, Displayname, Device,
		Online, GroupName
	}
}
