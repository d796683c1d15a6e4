/*
 * Plain holder of one offline entry's fields, with get/set pairs and no checks. The two int fields
 * read as 0 until they are set, and the others read as null.
 */
package im;

/**
 * One offline message entry as the server lists it at login or in a broadcast.
 */
public class IMSDKOfflineMessage {

	protected String username;
	protected String message;
	/**
	 * A parsed java.util.Date, unlike the date text that Friend keeps as a String.
	 */
	protected java.util.Date date;
	protected String filename;
	protected String tag;
	/**
	 * Kept apart from tag, so the client's own tag and the server's tag for the same entry can
	 * differ.
	 */
	protected String servertag;
	protected String groupTag;
	/**
	 * An int, so an entry that never had a group reads as 0, not null.
	 */
	protected int groupID;
	protected String fileMessage;
	/**
	 * A raw int; no IMfileType value is attached to it here.
	 */
	protected int fileType;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getServertag() {
		return servertag;
	}

	public void setServertag(String servertag) {
		this.servertag = servertag;
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getFileMessage() {
		return fileMessage;
	}

	public void setFileMessage(String fileMessage) {
		this.fileMessage = fileMessage;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}
