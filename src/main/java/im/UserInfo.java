/*
 * Holds per-user names, IDs, device IDs and transfer IDs as protected fields with no behaviour.
 * Only same-package or subclass code can read or set them.
 */
package im;

public class UserInfo {

    public UserInfo(){
    }
    protected  Long UserID;
    protected String UserName;
    protected String password;
    protected String Friendusername;
    protected String LastUpdatedOn;
    protected Long SenderUserID;
    protected String WaveInDeviceID;
    protected String WaveOutDeviceID;
    protected String VideoDeviceID;
    protected String MultiMediaType;
    protected String FileTransferID;
    protected String FriendFileTransferID;
    protected Boolean SendMyVideoAlso;
}
