/*
 * Holds one contact's fields as plain get/set pairs with no checks, so each field stays null until
 * it is set. DPHandler also uses displayPicturesBytes as a working buffer: it clears it on
 * mtHello, passes the Friend to client.bytescat for each chunk, and clears it again after encoding
 * at mtLogout.
 */
package im;

/**
 * One row of the contact list, filled from the server's friend row by ProcessRD.
 */
public class Friend {

	protected String username;
	protected String nick;
	/**
	 * Read from the wire as an ordinal of AuthorizationStatus.
	 */
	protected Enums.AuthorizationStatus authStatus;
	protected String email;
	protected String displayPicturePath;
	protected String firstName;
	protected String lastName;
	protected String personalMessage;
	/**
	 * Kept as text, exactly as the server sent it, and not parsed into a date.
	 */
	protected String displayPictureLastUpdatedOn;
	/**
	 * Boxed, so it can be null before the row is read; unboxing a null here throws a
	 * NullPointerException.
	 */
	protected Boolean blocked;
	protected Enums.Status friendStatus;
	/**
	 * Whether this friend has blocked the logged-in user, as opposed to blocked, which is the
	 * user's own block on the friend.
	 */
	protected Boolean amIBlocked;
	protected String displayName;
	protected Enums.DevicesList device;
	/**
	 * A String, unlike friendStatus, so it carries the row's raw text.
	 */
	protected String online;
	/**
	 * Holds raw image bytes. The getter and setter pass the array itself, not a copy.
	 */
	protected byte[] displayPicturesBytes;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public Enums.AuthorizationStatus getAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(Enums.AuthorizationStatus authStatus) {
		this.authStatus = authStatus;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayPicturePath() {
		return displayPicturePath;
	}

	public void setDisplayPicturePath(String displayPicturePath) {
		this.displayPicturePath = displayPicturePath;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

	public String getDisplayPictureLastUpdatedOn() {
		return displayPictureLastUpdatedOn;
	}

	public void setDisplayPictureLastUpdatedOn(String displayPictureLastUpdatedOn) {
		this.displayPictureLastUpdatedOn = displayPictureLastUpdatedOn;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Enums.Status getFriendStatus() {
		return friendStatus;
	}

	public void setFriendStatus(Enums.Status friendStatus) {
		this.friendStatus = friendStatus;
	}

	public Boolean getAmIBlocked() {
		return amIBlocked;
	}

	public void setAmIBlocked(Boolean amIBlocked) {
		this.amIBlocked = amIBlocked;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Enums.DevicesList getDevice() {
		return device;
	}

	public void setDevice(Enums.DevicesList device) {
		this.device = device;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public byte[] getDisplayPicturesBytes() {
		return displayPicturesBytes;
	}

	public void setDisplayPicturesBytes(byte[] displayPicturesBytes) {
		this.displayPicturesBytes = displayPicturesBytes;
	}
}
