/*
 * Decodes one inbound server frame, routes it by its command word, and keeps the client's user,
 * friend and group state in step before raising the matching callback on the imclient. The
 * constructor strips U+FFFD characters, Base64-decodes the second "|"-separated field as UTF-8,
 * and arrangeMsg splits the text into "action=values" for callMethod. Friends are held in
 * c.TempFriendsAR as "|"-separated records of comma-separated fields in FriProperties order, and
 * groups in c.TempGroupsAR as comma-separated "name-id" entries. Most handlers patch these strings
 * with updateFL, UpdateGR or DeleteGroup and then rebuild u.groups through SetGroupsAndFriends.
 * The static u is set by login or signup and cleared by logout, so handlers that touch u need it
 * set first.
 */
package im;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProcessRD {
    /**
     * Static, so a user set while handling a login frame stays visible to ProcessRD instances
     * built later; DoLocalLogOut sets it back to null.
     */
    static User u;
    String Username;
    /**
     * Keeps the frame exactly as passed to the constructor, before U+FFFD removal; the handlers
     * work on their own parameters instead.
     */
    String msg;
    /**
     * Channel context of the frame; logout and failed logins close it.
     */
    ChannelHandlerContext ctx;
    protected imclient c;
    /**
     * Parsing and dispatch both happen inside construction. The frame must hold at least one "|"
     * after U+FFFD removal, because vals[1] is read as the Base64 payload and any further fields
     * are ignored. An empty frame dispatches nothing.
     */
    public ProcessRD(String decodedMsg, ChannelHandlerContext ctx, imclient cl)  {
        this.msg = decodedMsg;
        this.ctx = ctx;
        c = cl;
        // Replacement characters are stripped first so they don't end up inside the Base64 payload
        // or the "|" split.
        String m = decodedMsg.replace("\ufffd","");
        if(!m.isEmpty()){
            String[] vals = m.split("\\|", -1);
            // Every "--" becomes "==" before decoding, which restores padding that arrives as
            // dashes, e.g. a payload ending "QQ--" is decoded as if it ended "QQ==".
            byte[] decoded = Base64.decode(vals[1].replace("--", "=="));
            String text;
            // UTF-8 support is required of every JVM, so the fallback to the platform charset in
            // the catch is only a guard for the checked exception.
            try {
                text = new String(decoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                text = new String(decoded);
            }
            arrangeMsg(text);
        }
    }

    public ProcessRD() {
    }
    
    /**
     * Splits the decoded text on "=" with limit -1, so action is the text before the first "=" and
     * values is the text between the first and second "=". For "login=1,abc" this gives action
     * "login" and values "1,abc". The text must contain an "=", otherwise val[1] does not exist.
     */
    private void arrangeMsg(String decodedMsg) {
        String[] val;
        String action = "";
        String values = "";
        // The "[+FS+]" marker is removed before the split so it never becomes part of the action
        // or the values.
        if(decodedMsg.contains("[+FS+]")){
            decodedMsg = decodedMsg.replace("[+FS+]","");
        }  
        val = decodedMsg.split("=", -1);
        action = val[0];
        values = val[1].replace("\ufffd","");
        callMethod(action, values);
    }

    /**
     * Matching is case-insensitive because the action is lowercased once here. An action that
     * matches no branch is dropped without any callback. "gbf" reuses the offline-message parser
     * with isGroup false.
     */
    private void callMethod(String action, String values) {
        String s = action.toLowerCase();
        if(s.equals("signup")){
            methodSignup(values);
        }else if(s.equals("login")){
            methodLogin(values);
        }else if(s.equals("logout")){
            methodLogout(values);
        }else if(s.equals("addfriend")){
            methodAddFriend(values);
        }else if(s.equals("friendremoved")){
            methodRemoveFriend(values);
        }else if(s.equals("movefriend")){
            methodmoveFriend(values);
        }else if(s.equals("friendonline")){
            methodFriendOnline(values);
        }else if(s.equals("friendoffline")){
            methodFriendOffline(values);
        }else if(s.equals("friendblocked")){
            methodFriendBlocked(values);
        }else if(s.equals("friendunblocked")){
            methodFriendUnBlocked(values);
        }else if(s.equals("newfriendadded")){
            methodNewFriendAdded(values);
        }else if(s.equals("newfriendaccepted")){
            methodNewFriendaccepted(values);
        }else if(s.equals("newfrienddenied")){
            methodNewFriendDenied(values);
        }else if(s.equals("friendamiblocked")){
            methodFriendAMIBlocked(values);
        }else if(s.equals("friendamiunblocked")){
            methodFriendAMIUnBlocked(values);
        }else if(s.equals("onlinefriendremoved")){
            methodOnlineFriendRemoved(values);
        }else if(s.equals("addgroup")){
            methodAddGroup(values);
        }else if(s.equals("removegroup")){
            methodRemoveGroup(values);
        }else if(s.equals("renamegroup")){
            methodRenameGroup(values);
        }else if(s.equals("userstatusset")){
            methodUserStatusSet(values);
        }else if(s.equals("friendstatuschanged")){
            methodFriendStatusChanged(values);
        }
        else if(s.equals("dsfr")){
            methodFileRequest(values);
        }else if(s.equals("dfra")){
            methodFileRequestAccept(values);
        }else if(s.equals("dfrj")){
            methodFileRequestReject(values);
        }else if(s.equals("dfsdc")){
            methodOfflineFileSent(values);
        }
        else if(s.equals("displaypictureupdated")){
            methodDisPlayPictureUpdated(values);
        }
        else if(s.equals("gludpfs")){
            methodGLUDPFS(values);
        }
        else if(s.equals("pm")){
            methodPersonalMessage(values);
        }else if(s.equals("pmu")){
            methodPersonalMessageUpdate(values);
        }
        else if(s.equals("msg")){
            methodMessageReceived(values);
        }else if(s.equals("offmsg")){
            methodOfflineMessage(values);
        }else if(s.equals("msgnotsent")){
            methodMsgNotSent(values);
        }else if(s.equals("msgsent")){
            methodMsgSent(values);
        }else if(s.equals("msgread")){
            methodMsgRead(values);
        }else if(s.equals("nick")){
            methodNickUpdated(values);
        }
        else if(s.equals("ofrs")){
            methodofrs(values);
        }else if(s.equals("nickupdated")){
            methodFriendNickUpdated(values);
        }else if(s.equals("displayname")){
            methodFriendDisplayName(values);
        }else if(s.equals("oms")){
            methodOffilneMessageStatus(values);
        }else if(s.equals("endcancelfriendrequest")){
            methodEndCancelFriendRequest(values);
        }
        else if(s.equals("oncancelfriendrequest")){
            methodCancelFriendRequest(values);
        }
        else if(s.equals("friendauthorized")){
            methodFriendAuthorized(values);
        }
        else if(s.equals("gbf")){
            doOfflineMessages(values,false);
        }
    }   

    /**
     * values is "username,encodedNick". The two-field record is merged through updateFL, which
     * only overwrites fields that are present and non-empty in the new record. The friend list is
     * then rebuilt before the callback fires.
     */
    private void methodFriendNickUpdated(String values) {
        String[] val;
        String fun = "";
        String nick = "";
        val = values.split(",", -1);
        fun = val[0];
        nick = c.decodeData(val[1]);
        updateFL(fun+","+nick,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        c._onFriendNickUpdated(fun,nick); 
    }

    /**
     * Status "1" maps to Queued and "0" to Delivered; any other value keeps the Queued default set
     * at declaration.
     */
    private void methodOffilneMessageStatus(String values) {
        String[] val;
        String msgTag = "";
        String msgstatus = "";
        Enums.offlineMessageStatus msgs = Enums.offlineMessageStatus.Queued;
        val = values.split(",", -1);
        msgTag = val[0];
        msgstatus = val[1];
        if(msgstatus.equals("1")){
            msgs = Enums.offlineMessageStatus.Queued;
        }else if(msgstatus.equals("0")){
            msgs = Enums.offlineMessageStatus.Delivered;
        }
        c._onOfflineMessageStatus(msgTag,msgs);
    }

    /**
     * values follows FriProperties order, so the Displayname and Username positions are read by
     * their ordinals; only the display name is decoded.
     */
    private void methodFriendDisplayName(String values) {
        String[] val;
        String displayName = "";
        String fun = "";
        val = values.split(",", -1);
        displayName = val[Enums.FriProperties.Displayname.ordinal()];
        displayName = c.decodeData(displayName);
        fun = val[Enums.FriProperties.Username.ordinal()];
        c._onFriendDisplayName(fun,displayName); 
    }

    /**
     * The nick is stored on u and passed on as received, without going through c.decodeData.
     */
    private void methodNickUpdated(String values) {
        String nick = "";
        nick = values;
        u.Nickname = nick;
        c._onNickUpdated(nick);
    }

    /**
     * values is "fileId,encodedSavePath,typeIndex,serverTag". typeIndex is an ordinal into
     * IMfileType.values(), so a non-numeric or out-of-range value throws before the callback.
     */
    private void methodofrs(String values) {
        String[] vals;
        String fid = "";
        String fileSavePath = "";
        int ft = 0;
        Enums.IMfileType fileType;
        String servertag = "";
        vals = values.split(",", -1);
        fid = vals[0];
        fileSavePath = c.decodeData(vals[1]);
        ft = Integer.parseInt(vals[2]);
        fileType = Enums.IMfileType.values()[ft];
        servertag = vals[3];
        c._onFileReceiveComplete(fid,fileSavePath,fileType,servertag); 
    }

    /**
     * values is "username,encodedMessage,tag,timestamp". The timestamp pattern has no separator
     * between date and time.
     */
    private void methodMsgSent(String values) {
        String[] val;
        String fun = "";
        String msg = "";
        val = values.split(",", -1);
        fun = val[0];
        msg = c.decodeData(val[1]);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-ddHH:mm:ss");
        // The parsed clock fields are relabelled as UTC with withZoneRetainFields and then
        // converted to the JVM's default zone. For example, 12:00:00 on the wire is read as 12:00
        // UTC and becomes 14:00 in a zone two hours ahead.
        DateTime dateTime = formatter.withOffsetParsed().parseDateTime(val[3]);
        dateTime = dateTime.withZoneRetainFields(DateTimeZone.UTC);
        Calendar now = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        DateTimeZone dtZone = DateTimeZone.forID(timeZone.getID());
        DateTime dateTimez = dateTime.toDateTime(dtZone);
        c._OnMessageDelivered(fun,msg,val[2],dateTimez.toDate());
    }

    /**
     * values is "username,tag,timestamp". The time goes through the same UTC-to-local conversion
     * as in methodMsgSent.
     */
    private void methodMsgRead(String values) {
        String[] val;
        String fun = "";
        val = values.split(",", -1);
        fun = val[0];
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-ddHH:mm:ss");
        DateTime dateTime = formatter.withOffsetParsed().parseDateTime(val[2]);
        dateTime = dateTime.withZoneRetainFields(DateTimeZone.UTC);
        Calendar now = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        DateTimeZone dtZone = DateTimeZone.forID(timeZone.getID());
        DateTime dateTimez = dateTime.toDateTime(dtZone);
        c._onMessageRead(fun,val[1],dateTimez.toDate());
    }

    /**
     * values is "username,encodedMessage,tag"; only the message is decoded before the callback.
     */
    private void methodMsgNotSent(String values) {
        String[] val;
        String fun = "";
        String msg = "";
        val = values.split(",", -1);
        fun = val[0];
        msg = c.decodeData(val[1]);
        c._OnMessageNotSent(fun,msg,val[2]);
    }
    /**
     * values is "username,encodedMessage"; any further fields are ignored.
     */
    private void methodOfflineMessage(String values) {
        String[] val;
        String fun = "";
        String msg = "";
        val = values.split(",", -1);
        fun = val[0];
        msg = c.decodeData(val[1]);
         c._OnOfflineMessageQueued(fun,msg);
    }

    /**
     * values is "username,encodedMessage,tag". The message, sender and tag are handed back to
     * c.doSendMessage with "CommandMSS=1" before the received callback is raised.
     */
    private void methodMessageReceived(String values) {
        String[] val;
        String fun = "";
        String msg = "";
        val = values.split(",", -1);
        fun = val[0];
        msg = c.decodeData(val[1]);
        c.doSendMessage(msg,fun,val[2],"CommandMSS=1");
        c._OnMessageReceived(fun,msg,val[2]);
    }

    /**
     * values is a full friend record. It is merged and the list rebuilt before the callback, which
     * gets only the decoded PersonalMessage field.
     */
    private void methodPersonalMessageUpdate(String values) {
        updateFL(values,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        c._OnFriendPersonalMessageUpdate(c.decodeData(values.split(",", -1)[Enums.FriProperties.PersonalMessage.ordinal()]));
    }
    /**
     * The first comma field is the encoded personal message; it is stored decoded on u before the
     * callback reads it back.
     */
    private void methodPersonalMessage(String values) {
        String[] val;
        val = values.split(",", -1);
        if(val[0] != null){
             u.PersonalMessage = c.decodeData(val[0]);
             c._OnPersonalMessageSet(u.PersonalMessage);
        }
        
    }

    /**
     * The list is merged and rebuilt first. The loop then counts through Enums.Status until the
     * counter equals the record's Status field, so "2" selects values()[2]. If no position
     * matches, frStatus stays Online. A non-numeric Status field throws on the first pass.
     */
    private void methodFriendStatusChanged(String values) {
        updateFL(values,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        String[] fr;
        int i= 0;
        Enums.Status frStatus = Enums.Status.Online;
        fr = values.split(",", -1);
        for(Enums.Status FriendStatus : Enums.Status.values())  {
          if(i == Integer.parseInt(fr[Enums.FriProperties.Status.ordinal()])){
              frStatus = FriendStatus;
              break;
          }
          i++;
        }
        c._OnFriendStatusChanged(fr[Enums.FriProperties.Username.ordinal()],frStatus);
    }

    /**
     * values is "resultCode,statusIndex". Only result code "0" applies the status, and the index
     * must be a valid Status ordinal.
     */
    private void methodUserStatusSet(String values) {
        String[] val;
        val = values.trim().split(",", -1);
        if(val[0].equals("0")){
            u.status =  Enums.Status.values()[Integer.parseInt(val[1].trim())];
            c._OnUserStatusChanged(u.status.ordinal());
        }
    }

    /**
     * values is a friend record; it is merged and the list rebuilt before the username is
     * reported.
     */
    private void methodFriendAMIUnBlocked(String values) {
        updateFL(values,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        String[] fr;
        fr = values.split(",", -1);
        c._OnFriendAMIUnBlocked(fr[Enums.FriProperties.Username.ordinal()]);
    }

    /**
     * Same flow as the unblocked case: merge the record, rebuild, then report the username.
     */
    private void methodFriendAMIBlocked(String values) {
        updateFL(values,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        String[] fr;
        fr = values.split(",", -1);
        c._OnFriendAMIBlocked(fr[Enums.FriProperties.Username.ordinal()]);
    }

    /**
     * values is "username,encodedMessage|friendRecord". The split has no -1 limit, so a missing or
     * empty record part skips everything. The record is merged into TempFriendsAR, but u.groups is
     * not rebuilt here.
     */
    private void methodOnlineFriendRemoved(String values) {
        String[] dv2;
        String[] msgun;
        dv2 = values.split("\\|");
        if(dv2.length > 1){
             updateFL(dv2[1],false);
             msgun = (dv2[0].replace("|", "")).split(",", -1);
             c._OnOnlineFriendRemoved(msgun[0].trim(),c.decodeData(msgun[1]));
        }
    }

    /**
     * Only the first line is used. It is passed to updateFL with delete true, so the stored record
     * whose Username field matches it is dropped. Its "|" characters are then removed and its
     * first two comma fields are passed, trimmed and not decoded, to the callback.
     */
    private void methodNewFriendDenied(String values) {
        String[] dv1 = values.split("\n", -1);
        String[] msgun = null;
        if(dv1[0].trim() != null){
            updateFL(dv1[0],true);
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
            msgun = (dv1[0].replace("|", "")).split(",", -1);
            c._OnFriendAuthorizationDeniedMessage(msgun[0].trim(),msgun[1].trim());
        }
    }

    /**
     * The first "|"-part of the first line is a friend record to merge. The authorized callback is
     * raised only when that part contains a comma, since a username cannot be read otherwise.
     */
    private void methodNewFriendaccepted(String values) {
        String[] dv1 = values.split("\n", -1);
        String[] FriendsData;
        FriendsData = dv1[0].trim().split("\\|", -1);
        String arrval = FriendsData[0];
        updateFL(arrval,false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        if(arrval.contains(",")){
            String[] str = arrval.split(",", -1);
            c._OnFriendAuthorized(str[Enums.FriProperties.Username.ordinal()],true);
        }

    }

    /**
     * Only the first line is used; GetNewFriends parses its "username|message" entries, with
     * online true because this arrives during a live session.
     */
    private void methodNewFriendAdded(String values) {
        String[] dv1 = values.split("\n", -1);
        String val = dv1[0].replace("\n", "").trim();
        GetNewFriends(val,true);

    }

    /**
     * The first line is a friend record; it is merged and the list rebuilt before the username is
     * reported.
     */
    private void methodFriendOffline(String values) {
        String[] dv1 = values.split("\n", -1);
        updateFL(dv1[0].trim(),false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        String[] un = dv1[0].split(",", -1);
        c._OnFriendOffline(un[Enums.FriProperties.Username.ordinal()]);
    }

    /**
     * Delegates to ProcessLoggedinDisplayPicture, which handles the logged-in user's own picture.
     */
    private void methodGLUDPFS(String values) {
        ProcessLoggedinDisplayPicture(values);
    }
    /**
     * values is "picture_date". The picture is cleaned by CheckDisplayPictureString, decoded, and
     * written to displayPicturesSavePath/<username>/<username>_m.jpeg, replacing any earlier file.
     * mkdir creates only the last directory level. If the write fails, the method returns without
     * the callback. values must contain "_", because DisplayPicAr[1] is read.
     */
    protected void ProcessLoggedinDisplayPicture(String values) {
        String[] DisplayPicAr = values.split("_", -1); 
        if(DisplayPicAr[0] != null){
            String DisplayPic;
            DisplayPic = CheckDisplayPictureString(DisplayPicAr[0]);
            String DisPicDate = DisplayPicAr[1];
            String DisplayPicturePath = "";
            String dir = c.displayPicturesSavePath + File.separator + u.Username;
            File f = new File(dir);
            if (!f.exists()) {
                f.mkdir();
            }
           
            DisplayPicturePath  = dir + File.separator + u.Username + "_m" + ".jpeg";
            byte[] imageBytes = Base64.decode(DisplayPic);
            try {
                File dpPath = new File(DisplayPicturePath);
                if (!dpPath.exists()) {
                    dpPath.createNewFile();
                }
                try (OutputStream out = new FileOutputStream(dpPath)) {
                    out.write(imageBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            c._OnDisplayPictureUpdated(DisplayPicturePath);
        }
        
    }

    /**
     * Reverses the escaping used for pictures on the wire: "%2f" becomes "/", "%3d" and "-" become
     * "=", and CR and LF are removed. Matching is case-sensitive, so "%2F" is left as it is. For
     * example, "ab%2fc-\r\n" becomes "ab/c=".
     */
    private String CheckDisplayPictureString(String picString) {
        String DisplayPic = picString;
        if(DisplayPic.contains("%2f")){
              DisplayPic = DisplayPic.replace("%2f","/");
        }
        if(DisplayPic.contains("%3d")){
              DisplayPic = DisplayPic.replace("%3d","=");
        }
        if(DisplayPic.contains("-")){
              DisplayPic = DisplayPic.replace("-","=");
        }
        if(DisplayPic.contains("\r\n")){
             DisplayPic = DisplayPic.replace("\r\n","");
        }
        if(DisplayPic.contains("\n")){
             DisplayPic = DisplayPic.replace("\n","");
        }
        if(DisplayPic.contains("\r")){
             DisplayPic = DisplayPic.replace("\r","");
        }
        return DisplayPic.trim();
    }

    /**
     * values is wrapped as the first element of a two-element list, with an empty second element,
     * for u.InitFriDisPic.
     */
    private void methodDisPlayPictureUpdated(String values) {
        ArrayList<String> ar =  new ArrayList<String>();
        ar.add(values);
        ar.add("");
        u.InitFriDisPic(ar);
    }

    /**
     * Field layout: 0 sender, 1 encoded file name, 2 size, 3 sender's transfer id, 6 IMfileType
     * ordinal, 7 server tag; fields 4 and 5 are not read. Size and type must parse as numbers.
     * When u.AddFT returns "-1", no local id is assigned and no callback is raised.
     */
    private void methodFileRequest(String values) {
        int fileType = 0;
        String[] val;
        String fun = "";
        String fileName = "";
        String fileSize = "";
        String fileTransferID = "";
        val = values.split(",", -1);
        fun = val[0];
        fileName = c.decodeData(val[1]);
        fileSize = val[2];
        fileTransferID = val[3];
        fileType = Integer.parseInt(val[6]);
        FileTransfer f = new FileTransfer(c);
        f.senderUsername = fun;
        f.fileSize = Long.parseLong(fileSize);
        f.fileName = fileName;
        f.friendFileTransferID = fileTransferID;
        f.fileType = Enums.IMfileType.values()[fileType]; 
        f.TagForServer = val[7];
        // Only the last segment of the sender's file name is joined onto c.fileSavePath, always
        // with "/". The callback still gets the full decoded name.
        f.fileSavePath = c.fileSavePath + "/" + localFileName(f.fileName);
        String addedID = u.AddFT(f);
        if(!addedID.equals("-1")){
            f.fileTransferID = addedID;
            c._OnReceiveFileRequest(fun,fileName,f.fileSize,addedID,f.fileType);
        }
    }

    /**
     * Backslashes are turned into "/" first so Windows-style names also reduce to their last
     * segment. "dir\\sub\\a.txt" gives "a.txt" and "../x.txt" gives "x.txt". A bare "." or ".."
     * gives "", which leaves the save path ending in "/".
     */
    private String localFileName(String name) {
        String base = new File(name.replace('\\', '/')).getName();
        if(base.equals(".") || base.equals("..")){
            return "";
        }
        return base;
    }

    /**
     * The transfer id is the third comma field; it is removed from u before the callback.
     */
    private void methodFileRequestReject(String values) {
        String fid = "";
        fid = values.split(",", -1)[2];
        u.removeFT(fid);
        c._OnFileRequestRejected(fid);
    }

    /**
     * Reads the username from field 1 and the tag from field 2; field 0 is ignored.
     */
    private void methodOfflineFileSent(String values) {
        String[] val;
        String fun = "";
        String Tag = "";
        val = values.split(",", -1);
        fun = val[1];
        Tag = val[2];
        c._onOfflineFileSent(fun,Tag); 
    }

    /**
     * Field 2 is the local transfer id, field 5 the peer's numeric user id, and field 6 the peer's
     * transfer id. The transfer is set up only when FindFT locates it, and the accepted callback
     * fires before the fields are filled in. Tag is a random value from 0 to 999, and sendFile
     * runs last, after every field is set.
     */
    private void methodFileRequestAccept(String values) {
        String[] val;
        String fileTransferId;
        String userID;
        String friendFileTransferID ;
        val = values.split(",", -1);
        fileTransferId = val[2];
        userID = val[5];
        friendFileTransferID = val[6];
        FileTransfer f = FindFT(fileTransferId);
        if(f != null){
            c._OnFileRequestAccepted(fileTransferId);
            f.cl = c;
            f.friendFileTransferID = friendFileTransferID;
            f.clientID = Integer.parseInt(userID);
            f.fileTransferID = fileTransferId;
            f.userID = userID;
            
            f.Tag = new Random().nextInt(1000);
            f.sendFile();
        }
        
        
    }
    /**
     * Linear scan of u.fileTransfers that compares trimmed ids and returns the first match. Null
     * entries are skipped, and null is returned when nothing matches.
     */
    protected FileTransfer FindFT(String fileTransferId) {
        FileTransfer transfer = null;
       for(int i = 0; i < u.fileTransfers.size(); i++){
            transfer = u.fileTransfers.get(i);
            if(transfer != null){
                if(transfer.fileTransferID.trim().equals(fileTransferId.trim())){
                    return transfer;
                }
            }
        }
       return null;
    }

    /**
     * values is "resultCode|friendRecord". Only code "0" merges the record and reports it; "-1"
     * and any other code do nothing.
     */
    private void methodFriendUnBlocked(String values) {
        String[] val;
        val = values.split("\\|", -1);
        if(!val[0].equals("-1")){
            if(val[0].equals("0")){
               updateFL(val[1].trim(),false);
               SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
               String[] fr;
               fr = val[1].split(",", -1);
               c._OnFriendUnBlocked(fr[Enums.FriProperties.Username.ordinal()]);
            }
        }
    }

    /**
     * Same "resultCode|friendRecord" layout as the unblocked case; only "0" applies.
     */
    private void methodFriendBlocked(String values) {
        String[] val;
        val = values.split("\\|", -1);
	if(!val[0].equals("-1")){
            if(val[0].equals("0")){
                updateFL(val[1].trim(),false);
                SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
                String[] fr;
                fr = val[1].split(",", -1);
                c._OnFriendBlocked(fr[Enums.FriProperties.Username.ordinal()]);
            }
        }
    }

    /**
     * IsUserOnline runs before updateFL, so it tests the Online field of the record stored before
     * this update. The callback fires only when that earlier value was "0". Lines here are split
     * on CRLF, not on LF.
     */
    private void methodFriendOnline(String values) {
        String[] dv1 = values.split("\r\n", -1);
        boolean userOnline = IsUserOnline(dv1[0].trim());
        updateFL(dv1[0].trim(),false);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        if(userOnline){
            String[] un = dv1[0].split(",", -1);
            c._OnFriendOnline(un[Enums.FriProperties.Username.ordinal()]);
        }
    }
    /**
     * Finds the stored record with the same Username as values and returns true only when its
     * Online field is exactly "0". It returns false for an empty list or when no record matches.
     * Blank records are skipped.
     */
    private boolean IsUserOnline(String values) {
        if(!c.TempFriendsAR.isEmpty()){
            String s = (values.replace("|", "")).trim();
            String[] f1 = c.TempFriendsAR.split("\\|", -1);
                for(int i = 0; i < f1.length; i++){
                    if(!f1[i].replace("\r\n", "").trim().isEmpty()){
                    String[] fl3;
                    fl3 = f1[i].split(",", -1);
                        String[] _values;
                        _values = s.split(",", -1);
                        if(fl3[Enums.FriProperties.Username.ordinal()].trim().equals(_values[Enums.FriProperties.Username.ordinal()])){
                            if(fl3[Enums.FriProperties.Online.ordinal()].equals("0")){
                                return true;
                            }
                            return false;
                        }
                    }
                }
            }
        return false;
    }

    /**
     * values is "0|oldEntry,newEntry", where both entries are "name-id". The old entry is replaced
     * in place, the list is rebuilt, and only the name parts before "-" are reported. "-1" signals
     * the error path.
     */
    private void methodRenameGroup(String values) {
        String[] val;
        String[] gr, ogn, ngn;
        val = values.split("\\|", -1);
        if(val[0].equals("0")){
            gr = val[1].split(",", -1);
            UpdateGR(gr[0].trim(),true,gr[1].trim());
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
            ogn = gr[0].trim().split("-", -1);
            ngn = gr[1].trim().split("-", -1);
            c._OnRenameGroupCompelted(ogn[0],ngn[0]);
        }else if(val[0].equals("-1")){
            c._OnRenameGroupError();
        }
    }

    /**
     * values is "code,groupEntry|friend1,friend2,...". Each listed friend gets a record with only
     * Username and a GroupName of "-1" filled in. Because updateFL ignores empty fields, this
     * moves the friend to group "-1" and keeps its other data. The group entry is then deleted and
     * the list rebuilt. values must contain "|", since val2[1] is read.
     */
    private void methodRemoveGroup(String values) {
        String[] val2 = values.split("\\|", -1);
        String[] val = val2[0].split(",", -1);
        String frival = "";
        if(val[0].equals("0")){
            if(!val2[1].trim().isEmpty()){
                String[] fris = val2[1].split(",", -1);
                for(int j=0;j<fris.length;j++){
                    if(!fris[j].trim().isEmpty()){
                        frival = "";
                        for(Enums.FriProperties frip : Enums.FriProperties.values()){  
                            switch(frip){
                                case GroupName: frival += "-1,"; break;
                                case Username: frival += fris[j].trim() + ","; break;
                                default: frival += ",";  break;
                            }
                        }
                       updateFL(frival,false); 
                    }
                }
            }
            DeleteGroup(val[1].trim());
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
            String[] gr;
            gr = val[1].split(",", -1);
            c._OnGroupRemoved(gr[0].trim());
        }else if(val[0].equals("-1")){
            String[] gr;
            gr = val[1].split(",", -1);
            c._OnNoGroupFoundToRemove(gr[0].trim());
        }
    }
    /**
     * Rebuilds TempGroupsAR without the first entry equal to groupname; later duplicates are kept.
     * For example, "a-1,b-2,a-1," with groupname "a-1" becomes "b-2,a-1,". Empty pieces are
     * skipped, and kept entries are copied untrimmed.
     */
    private void DeleteGroup(String groupname) {
        String[] gr = null;
        if(!c.TempGroupsAR.trim().isEmpty()){
            gr = c.TempGroupsAR.split(",", -1);
        }
        c.TempGroupsAR = "";
        String gr1 = "";
        boolean del;
        boolean deldone = false;
        if(gr != null){
            for(int i = 0; i < gr.length; i++){
                if(!gr[i].isEmpty()){
                    gr1 = "";
                    if(gr[i].trim().equals(groupname.trim()) && !deldone){
                        del = true;
                    }else{
                        gr1 = gr[i];
                        del = false;
                    }
                    if(!del && !gr1.isEmpty()){
                        c.TempGroupsAR += gr1 + ",";
                    }else{
                        deldone = true;
                    }
                }
            }
        }
    }

    /**
     * values is "code,entry". "-2" reports an error message and "0" adds the "name-id" entry. Here
     * the added callback fires before the list is rebuilt, and it gets the part before "-".
     */
    private void methodAddGroup(String values) {
        String[] val;
        String[] gr;
        val = values.split(",", -1);
        if(val[0].equals("-2")){
            c._OnGroupError(val[1].trim());
        }
        else if(val[0].equals("0")){
            UpdateGR(val[1].trim(),false);
            gr = val[1].split("-", -1);
            c._OnGroupAdded(gr[0].trim());
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        }
    }
    /**
     * Rebuilds TempGroupsAR from its non-blank entries. add turns false only when an entry matches
     * and Update is true, and that entry is written back as an empty piece. Otherwise groupname is
     * appended at the end, e.g. "a-1," with "b-2" becomes "a-1,b-2,". Empty pieces are skipped on
     * the next rebuild.
     */
    private void UpdateGR(String groupname, boolean Update) {
        boolean add = true;
        String[] gr = null;
        if(!c.TempGroupsAR.isEmpty()){
            gr = c.TempGroupsAR.split(",", -1);
        }
        c.TempGroupsAR = "";   
        String gr1;
        if(gr != null){
            for(int i = 0; i < gr.length; i++){
                if(!gr[i].trim().isEmpty()){
                    gr1 = "";
                    if(gr[i].trim().equals(groupname.trim())){
                        if(Update){
                            add = false;
                        }
                        else{
                            gr1 = gr[i];
                        }
                    }else{
                        gr1 = gr[i];
                    }
                    c.TempGroupsAR += gr1 + ",";
                }
            }
        }
        if(add){
            c.TempGroupsAR += groupname + ",";
        }
    }
    
     /**
      * A matching entry is replaced in place by newGroupName when Update is true, e.g. "a-1,b-2,"
      * with "a-1" and "c-1" becomes "c-1,b-2,". When nothing matches, groupname, not newGroupName,
      * is appended.
      */
     private void UpdateGR(String groupname, boolean Update, String newGroupName) {
        boolean add = true;
        String[] gr = null;
        if(!c.TempGroupsAR.isEmpty()){
            gr = c.TempGroupsAR.split(",", -1);
        }
        c.TempGroupsAR = "";
        String gr1;
        if(gr != null){
            for(int i = 0; i < gr.length; i++){
                if(!gr[i].trim().isEmpty()){
                    if(gr[i].trim().equals(groupname.trim())){
                        if(Update){
                            add = false;
                            gr1 = newGroupName;
                        }
                        else{
                            gr1 = gr[i];
                        }
                    }else{
                        gr1 = gr[i];
                    }
                    c.TempGroupsAR += gr1 + ",";
                }
            }
        }
        if(add){
            c.TempGroupsAR += groupname + ",";
        }
    }

    /**
     * values is "0|friendRecord" on success, and the record carries the friend's new group. "-1"
     * signals failure.
     */
    private void methodmoveFriend(String values) {
        String[] val;
        val = values.split("\\|", -1);
        String[] fri;
        if(val[0].equals("0")){
            updateFL(val[1],false);
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
            fri = val[1].split(",", -1);
            c._OnMoveFriendCompelted(fri[Enums.FriProperties.Username.ordinal()]);      
        }else if(val[0].equals("-1")){
            c._OnMoveFriendError();
        }
    }

    /**
     * values is the removed friend's record or username. It is deleted from TempFriendsAR by its
     * Username field, and the callback gets the trimmed text.
     */
    private void methodRemoveFriend(String values) {
        updateFL(values.trim().replace("\ufffd",""), true);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        c._OnFriendRemovedCompleted(values.trim());
    }

    /**
     * Merges one record into TempFriendsAR, or deletes it, keyed on the Username field. Nothing
     * happens while the list is empty. Every stored record is rewritten with a trailing "|". A
     * matched record is either dropped or merged field by field, and any other record is copied
     * unchanged. When no record matched, the new record is appended. The stored record must have
     * at least as many fields as FriProperties.
     */
    private void updateFL(String values, boolean delete) {
        if(!c.TempFriendsAR.trim().isEmpty()){
            boolean del = false;
            boolean ins = true;
            // "|" is removed so a record quoted with separators still compares and stores as a
            // single record.
            String s = (values.replace("|", "")).trim();
            String[] fl = c.TempFriendsAR.split("\\|", -1);
            c.TempFriendsAR = ""; 
            String fri_value = "";
            for(int i = 0; i < fl.length; i++){
                if(!fl[i].replace("\n", "").trim().isEmpty()){  
                    String[] fl3, _values;
                    fl3 = fl[i].split(",", -1);
                    _values = s.split(",", -1);    
                    if(fl3[Enums.FriProperties.Username.ordinal()].trim().equals(_values[Enums.FriProperties.Username.ordinal()].trim())){
                        ins = false;
                        if(delete){
                            del = true;
                        }else{
                            String[] fri = fl[i].split(",", -1);
                            String[] fri2; 
                            fri2 = s.split(",", -1);
                            fri_value = "";
                            // A new field replaces the stored one only when it exists and is
                            // non-empty. So a record holding only Username and Status changes just
                            // the Status, and all other fields keep their stored values.
                            for(Enums.FriProperties frip : Enums.FriProperties.values()){  //s is new status values
                                if(frip.ordinal() < fri2.length){
                                    if(!fri2[frip.ordinal()].isEmpty()){
                                        fri[frip.ordinal()] = fri2[frip.ordinal()];
                                    }
                                }
                                fri_value += fri[frip.ordinal()] + ",";
                            } 
                            del = false;
                        }
                    }
                }
                    
                 // fri_value is non-empty only for the merged record; it is reset after use so the
                 // next record is copied as stored.
                 if(!del){
                    if(!fri_value.trim().isEmpty()){
                       c.TempFriendsAR += fri_value + "|";
                       fri_value = "";
                    }else{
                       c.TempFriendsAR += fl[i] + "|";
                    }
                 }else{
                    del = false;
                 }
            }
            if(ins){
                c.TempFriendsAR += s + "|";
            }
        }
    }
    /**
     * Codes "-2" and "-3" both mean already added, "-1" an invalid name and "0" a missing user.
     * Any other first field means values is a full friend record. That record is appended
     * directly, with a leading "|", even to an empty list.
     */
    private void methodAddFriend(String values) {
        String[] val;
        val = values.split(",", -1);
        if(val[0].equals("-2")){
            c._OnNewFriendAlreadyAdded(val[1].trim());
        }else if(val[0].equals("-1")){
            c._OnInvalidFriendName(val[1].trim());
        }else if(val[0].equals("0")){
            c._OnNewFriendDoesNotExsist(val[1].trim());
        }else if(val[0].equals("-3")){
            c._OnNewFriendAlreadyAdded(val[1].trim());
        }else{
            c.TempFriendsAR += "|"+ values;
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
                c._OnNewFriendAdded(val[Enums.FriProperties.Username.ordinal()]);
        }
    }

    /**
     * Only a first field of "1" logs out locally; any other value is ignored.
     */
    private void methodLogout(String values) {
        if(values.split(",", -1)[0].equals("1")){
            DoLocalLogOut(ctx);
        }
    }

    /**
     * The order matters: status and login flag are cleared, and u.tnchannel is disconnected if
     * present. _OnLogout then receives u, so it must run before u is set to null. Finally the
     * channel is closed unless the handler is already removed.
     */
    private void DoLocalLogOut(ChannelHandlerContext ctx1) {
        u.status = Enums.Status.Offline;
        c.UserIsLogin = false;
        if(u.tnchannel != null){
             u.tnchannel.disconnect();
        }
        c._OnLogout(u);
        u = null;
        if(!ctx1.isRemoved()){
            ctx1.close();
        }
    }

    /**
     * values is "code,username,password". A User is created if none exists. "0" means the name is
     * taken and "1" means signup succeeded; both store the credentials and leave UserIsLogin
     * false.
     */
    private void methodSignup(String values) {
        String[] val;
        val = values.split(",", -1);
        if(u == null){
            u = new User();
        }
        if(!val[0].trim().isEmpty()){
            if(val[0].equals("0")){
                u.Username = val[1];
                u.Password = val[2];
                c.UserIsLogin = false;
                c._OnUsernameAlreadyExsist(u);
            }
            else if(val[0].equals("1")){
                u.Username = val[1];
                u.Password = val[2];
                c.UserIsLogin = false;
                c._OnSignupComplete(u);
            }
        }
    }

    /**
     * values holds LF-separated sections: 0 result and user fields, 1 friends who removed this
     * user, 2 denial messages, 3 friend list, 4 group list, 5 pending requests, 6 offline
     * messages. On result "1" all seven sections must be present. On "0" or "-1" the failure
     * callback fires and the channel is closed.
     */
    private void methodLogin(String values) {
        String[] data;
        String delimit = "[\n]";
        String[] chkStatus;
        data = values.split(delimit, -1);
        chkStatus = data[0].split(",", -1);
        if(!chkStatus[0].trim().isEmpty()){
            if(chkStatus[0].equals("1")){
                setUser(data[0]);
                // The first build passes false, so no list-updated callback fires during login.
                // TempFriendsAR and TempGroupsAR are assigned afterwards and are needed by every
                // later handler.
                SetGroupsAndFriends(data[3],data[4],false);
                c.TempFriendsAR = data[3];
                c.TempGroupsAR = data[4];
                c.u = u;
                c.onloggedin(u);
                c.connectPorts();
                // Denial entries are "username,encodedMessage", separated by "|"; blank entries
                // are skipped.
                if(!data[2].trim().isEmpty()){
                    String[] df;
                    df = data[2].split("\\|", -1);
                    for(int i = 0; i < df.length; i++){
                        if(!df[i].trim().isEmpty()){
                            String[] dfmsg;
                            dfmsg = df[i].split(",", -1);
                            c._OnFriendAuthorizationDeniedMessage(dfmsg[0], c.decodeData(dfmsg[1]));
                        } 
                    }
                }
                // This runs after TempFriendsAR is set because OnFriendRemovedThisUser checks each
                // name against it.
                OnFriendRemovedThisUser(data[1]);
                if(!data[5].replace("\n", "").trim().isEmpty()){
                    GetNewFriends(data[5].replace("\n", "").trim(),false);
                }
                doOfflineMessages(data[6],false);
                startGetDisPics();
            }else if(chkStatus[0].equals("0")){
                c.UserIsLogin = false;
                c._OnUsernameOrPasswordInvalid(chkStatus[1], chkStatus[2]);
                ctx.close();
            }else if(chkStatus[0].equals("-1")){
                c.UserIsLogin = false;
                c._OnUserBlockByAdmin(chkStatus[1], c.decodeData(chkStatus[2]));
                ctx.close();
            }
        }
    }
    /**
     * Runs on a background thread so login returns at once. It reads u.groups when it runs and
     * requests each friend's picture, pausing 500 ms between friends. An interrupt is printed and
     * the loop continues.
     */
    private void startGetDisPics(){
        new Thread(new Runnable() {
            public void run() {
                for(int i = 0; i < u.groups.size(); i++){
                    for(int j = 0; j < u.groups.get(i).Friends.size(); j++){
                        Friend fri = u.groups.get(i).Friends.get(j);
                        if(fri != null){
                            c.beginGetFriendUpdatedDisplayPicture(fri);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Entries are comma-separated, and each entry has "|" fields: 0 username, 1 encoded message, 2
     * timestamp, 3 file name, 4 tag, 7 server tag. With more than eight fields, 5 is the group
     * tag, 6 the group id, 7 the encoded file message and 8 the file type. Otherwise 5 is the
     * encoded file message and 6 the file type, so every entry needs at least eight fields. Blank
     * entries leave a null slot in the array passed to the callback.
     */
    protected void doOfflineMessages(String str, Boolean isGroup) {
        if(!str.replace("\n", "").trim().isEmpty()){
            String[] ofmsg = str.replace("\n", "").trim().split(",", -1);
            String[] getval;
            String msg;
	    Object[] ofms = new Object[ofmsg.length];
            for(int i = 0; i < ofmsg.length; i++){
                if(ofmsg[i] != null){
                    if(!ofmsg[i].trim().isEmpty()){
                        String fn, tag, servertag;
                        getval =   ofmsg[i].split("\\|", -1);
                        msg = c.decodeData(getval[1]);
                        fn = getval[3];
                        if(getval[3] == null){
                            fn = "";
                        }
                        tag = getval[4];
                        if(getval[4] == null){
                            tag = "";
                        }
                        servertag = getval[7];
                        if(servertag == null || servertag.isEmpty()){
                            servertag = "";
                        }
                        IMSDKOfflineMessage ofm = new IMSDKOfflineMessage();
                        ofm.setUsername(getval[0]);
                        ofm.setMessage(msg);
                        ofm.setFilename(fn);
                        ofm.setTag(tag);
                        ofm.setServertag(servertag);
                        if(getval.length > 8){
                            ofm.setGroupTag(getval[5]);
                            ofm.setGroupID(Integer.parseInt(getval[6]));
                            String fmsg = c.decodeData(getval[7]);
                            ofm.setFileMessage(fmsg);
                            ofm.setFileType(Integer.parseInt(getval[8]));
                        }else{
                            ofm.setGroupTag("");
                            ofm.setGroupID(0);
                            String fmsg = c.decodeData(getval[5]);
                            ofm.setFileMessage(fmsg);
                            ofm.setFileType(Integer.parseInt(getval[6]));
                        }
                        // Same UTC-to-local conversion as message timestamps: the clock fields are
                        // taken as UTC and shown in the JVM's default zone.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-ddHH:mm:ss");
                        DateTime dateTime = formatter.withOffsetParsed().parseDateTime(getval[2]);
                        dateTime = dateTime.withZoneRetainFields(DateTimeZone.UTC);
                        Calendar now = Calendar.getInstance();
                        TimeZone timeZone = now.getTimeZone();
                        DateTimeZone dtZone = DateTimeZone.forID(timeZone.getID());
                        DateTime dateTimez = dateTime.toDateTime(dtZone);
                        ofm.setDate(dateTimez.toDate());
                        ofms[i] = ofm;
                    }
                } 
           } 
            if(isGroup){
                c._OnOfflineMessageRecived(ofms);
            }else{
                if(ofms != null && ofms.length > 0){
                    c._OnOfflineMessageRecived(ofms);
                }  
            }
        }   
    }
    /**
     * Comma fields: 0 result code, 1 username, 2 password, 3 email, 4 nick, 5 first name, 6 last
     * name, 7 encoded personal message, 8 Status ordinal, where blank means Online. u becomes the
     * last non-null entry in c.Users, or a new User when there is none, and is then overwritten
     * with these fields.
     */
    private void setUser(String user) {
        if(!user.isEmpty()){
            String[] userArr = user.split(",", -1);
            u = new User();
            for(int i = 0; i < c.Users.size(); i++){
                if(c.Users.get(i) != null){
                    u = c.Users.get(i);
                }
            }

            if(userArr[8].trim().isEmpty()){
                u.status = Enums.Status.Online;
            }else{
                u.status = Enums.Status.values()[Integer.parseInt(userArr[8].trim())];
            }        
            u.Username = userArr[1];
            u.Password = userArr[2];
            u.EmailAddress = userArr[3];
            u.Nickname = userArr[4];
            u.Firstname = userArr[5];
            u.Lastname = userArr[6];
            u.PersonalMessage = userArr[7];
            u.PersonalMessage = c.decodeData(u.PersonalMessage);
        }
    }
    
    /**
     * Does nothing unless both strings are non-empty. It builds groups from the group string,
     * fills each group's friends, and points c.u at u. u is also added to c.Users on every call.
     * The list-updated callback fires only when the client is logged in and UpdateFL is true.
     */
    private void SetGroupsAndFriends(String friendsArr, String groupsArr, Boolean UpdateFL) {
        if(!friendsArr.isEmpty() && !groupsArr.isEmpty()){
            String[] FriendsData;
            String[] GroupsData = groupsArr.trim().split(",", -1);
            ArrayList<Group> groups = FillArrayWithGroups(GroupsData);
            u.groups = groups; 
            if(friendsArr.length() > 0){
                 FriendsData = friendsArr.split("\\|", -1);
                 FillArrayWithFriends(FriendsData); 
            }
            c.u = u;
            c.Users.add(u);
            if(c.UserIsLogin && UpdateFL.equals(true)){
             c._OnFriendsListUpdated(u);
            }         
        }
    }

    /**
     * Assigns each friend record to the group whose uID equals its GroupName field, and an empty
     * GroupName counts as "-1". That value matches the default group FillArrayWithGroups always
     * appends. A record whose group id matches no group is left out. Every group gets a fresh list
     * on each call.
     */
    private void FillArrayWithFriends(String[] frndData) {   
        for(int i =0; i<u.groups.size();i++){
            String gridgr = u.groups.get(i).getuID();
            ArrayList<Friend> friends = new ArrayList<>();
            for(int j =0; j<frndData.length; j++){
                    if(! frndData[j].trim().isEmpty()){
                       String[] fris;
                       fris = frndData[j].split(",", -1);
                       String grid = fris[Enums.FriProperties.GroupName.ordinal()];
                       if(grid.isEmpty()){
                            grid = "-1";
                       }
                       if(gridgr.equals(grid)){
                            Friend fri = new Friend();
                            fri = SetFriendProperties(fri, fris);
                            friends.add(fri);
                        }
                    }
            }
            u.groups.get(i).setFriends(friends);
        }
    }
    
    /**
     * Status is taken from the record only when the field is non-blank and neither Blocked nor
     * AmIBlocked is "1" on that path. If getFriendStatus still returns null afterwards, Offline is
     * used. An empty AuthorizationStatus means Unauthorized. Device must be a numeric ordinal. The
     * personal message and display name are decoded when non-empty.
     */
    private Friend SetFriendProperties(Friend f1, String[] friend) {
                    f1.setUsername(friend[Enums.FriProperties.Username.ordinal()]);
                    f1.setNick(friend[Enums.FriProperties.Nick.ordinal()]);
                    if(friend[Enums.FriProperties.AuthorizationStatus.ordinal()].equals("")){
                        f1.setAuthStatus(Enums.AuthorizationStatus.Unauthorized);
                    }else{
                        f1.setAuthStatus(Enums.AuthorizationStatus.values()[Integer.parseInt(friend[Enums.FriProperties.AuthorizationStatus.ordinal()])]);
                    }
                    f1.setEmail(friend[Enums.FriProperties.EmailAddress.ordinal()]);
                    f1.setDisplayPicturePath(friend[Enums.FriProperties.DisplayPicturePath.ordinal()]);
                    if(friend[Enums.FriProperties.DisplayPicturePath.ordinal()].equals("")){
                        f1.setDisplayPicturePath("");
                    }
                    f1.setFirstName(friend[Enums.FriProperties.Firstname.ordinal()]);
                    f1.setLastName(friend[Enums.FriProperties.Lastname.ordinal()]);
                    f1.setPersonalMessage(friend[Enums.FriProperties.PersonalMessage.ordinal()]);
                    String retmsg = friend[Enums.FriProperties.PersonalMessage.ordinal()];
                    if(!retmsg.isEmpty()){
                       String pmsg = c.decodeData(retmsg);
                       f1.setPersonalMessage(pmsg);
                    }else{   
                        f1.setPersonalMessage("");
                    }
                    f1.setDisplayPictureLastUpdatedOn(friend[Enums.FriProperties.DisplayPictureLastUpdatedOn.ordinal()]);
                    String chkblock = friend[Enums.FriProperties.Blocked.ordinal()];
                    if(chkblock.isEmpty()){
                        if(!friend[Enums.FriProperties.Status.ordinal()].trim().isEmpty()){
                            f1.setFriendStatus(Enums.Status.values()[Integer.parseInt(friend[Enums.FriProperties.Status.ordinal()])]);
                        }
                        f1.setBlocked(false);
                    }else{
                        if(chkblock.equals("0")){
                            if(!friend[Enums.FriProperties.Status.ordinal()].trim().isEmpty()){
                                f1.setFriendStatus(Enums.Status.values()[Integer.parseInt(friend[Enums.FriProperties.Status.ordinal()])]);
                            }
                            f1.setBlocked(false);
                        }else if(chkblock.equals("1")){
                            f1.setBlocked(true);
                        }
                    }
                    
                    String chkAmiBlock = friend[Enums.FriProperties.AmIBlocked.ordinal()];
                    if(chkAmiBlock.equals("0")){
                        if(!friend[Enums.FriProperties.Status.ordinal()].trim().isEmpty()){
                            f1.setFriendStatus(Enums.Status.values()[Integer.parseInt(friend[Enums.FriProperties.Status.ordinal()])]);
                        }
                        f1.setAmIBlocked(false);
                    }else if(chkAmiBlock.equals("1")){
                        f1.setAmIBlocked(true);
                    }else{
                        if(!friend[Enums.FriProperties.Status.ordinal()].trim().isEmpty()){
                            f1.setFriendStatus(Enums.Status.values()[Integer.parseInt(friend[Enums.FriProperties.Status.ordinal()])]);
                        }
                        f1.setAmIBlocked(false);
                    }
                    
                    if(f1.getFriendStatus() == null){
                        f1.setFriendStatus(Enums.Status.Offline);
                    }
                    f1.setDisplayName(friend[Enums.FriProperties.Displayname.ordinal()]);
                    f1.setDevice(Enums.DevicesList.values()[Integer.parseInt(friend[Enums.FriProperties.Device.ordinal()])]);
                    f1.setOnline(friend[Enums.FriProperties.Online.ordinal()]);
  
                    f1.setDisplayName(friend[Enums.FriProperties.Displayname.ordinal()]);
                    // "-" is turned back into "=" padding before decoding, and an empty display
                    // name stays "".
                    String retdmsg = friend[Enums.FriProperties.Displayname.ordinal()].replace("-", "=");
                    if(!retdmsg.isEmpty()){
                         String dmsg = c.decodeData(retdmsg);
                         f1.setDisplayName(dmsg);
                    }else{   
                        f1.setDisplayName("");
                    }
                    
                    return f1;              
    }
    
    /**
     * Each entry is "encodedName-id". "^" is replaced by "=" and the name is Base64-decoded with
     * the platform charset. An empty id becomes "-1" and every entry must contain "-". A group
     * with uID "-1" named c.emtpyGroupName is always appended last, so friends without a group
     * have a place.
     */
    private ArrayList<Group> FillArrayWithGroups(String[] groupData) {
        ArrayList<Group> groups = new ArrayList<>();
        for(int i =0; i<groupData.length; i++){
            if(!groupData[i].isEmpty()){
                String[] grn;
                grn = groupData[i].split("-", -1);
                Group group = new Group();
                if(grn[1].isEmpty()){
                    group.setuID("-1");
                }else{
                    group.setuID(grn[1]);
                }
                grn[0] = grn[0].replace("^", "=");
                group.setGroupName(new String(Base64.decode(grn[0].trim())));
                groups.add(group);
            }
        }
        Group group = new Group();
        group.setuID("-1");
        group.setGroupName(c.emtpyGroupName);
        groups.add(group);
        return groups;
    }
    
    /**
     * Entries are "username,encodedMessage" separated by "|". The removed callback fires only for
     * names still found in TempFriendsAR. The input is returned unchanged.
     */
    private String OnFriendRemovedThisUser(String data){
        if(!data.trim().isEmpty()){
            String[] rf;
            rf = data.split("\\|", -1);
            for(int i = 0; i < rf.length;i++){
              if(!rf[i].trim().isEmpty()){
                  String[] frv;
                  frv = rf[i].split(",", -1);
                  int ret = FindFriend(frv[0]);
                  if(ret >= 0){
                        c._OnFriendRemoved(frv[0],c.decodeData(frv[1]),false);
                  }
              }
            }
        }
        return data;
    }
    /**
     * Returns the position of the record with a matching Username among the "|" pieces of
     * TempFriendsAR, counting blank pieces, or -1 when none matches.
     */
    private int FindFriend(String data){
        String[] f1;
        f1 = c.TempFriendsAR.split("\\|", -1);
        for(int i = 0; i < f1.length;i++){
            if(!f1[i].trim().isEmpty()){
                String[] val;
                 val = f1[i].split(",", -1);
                if(val[Enums.FriProperties.Username.ordinal()].trim().equals(data.trim())){
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Entries are "username|message" separated by commas, and each must contain "|". username and
     * message live outside the loop, so a blank part keeps the previous entry's value.
     */
    private void GetNewFriends(String val,Boolean online) {
        String username = "";
        String message = "";
        String[] fri;
        fri = val.split(",", -1);
        for(int i = 0; i <fri.length; i++){
            if(!fri[i].trim().isEmpty()){
                String[] frien;
                frien = fri[i].split("\\|", -1);
                if(!frien[0].trim().isEmpty()){
                    username = frien[0];
                }
                if(!frien[1].trim().isEmpty()){
                    message = frien[1];
                }
                c._OnFriendAskingPrimssion(username,message.trim(),online);
            }
        }
    }
    /**
     * values is "friendUsername,picture_date", and a missing date becomes the current Date text.
     * An empty picture reports the stored path and returns false. Otherwise the picture is written
     * to displayPicturesSavePath/<own username>/<friend>_m.jpeg. Username, path and date are
     * merged into the friend's record, and the list is rebuilt without a list-updated callback. It
     * returns true only after a successful write.
     */
    public boolean DoDisPlayPictureUpdated(String values) {
        String[] imgData;
        imgData = values.split(",", -1);
        String friendusername = imgData[0];
        Date d = new Date();
        if(!imgData[1].contains("_")){
            imgData[1] += "_" + d.toString();
        } 
        String[] DisplayPicAr = imgData[1].split("_", -1); 
        String DisplayPic;
        if(DisplayPicAr[0].trim().isEmpty()){
            Friend f = c.FindContactListFriend(friendusername);
            if(f != null){
                    c._OnFriendDisPlayPictureUpdated(f.getUsername(),f.getDisplayPicturePath());
            }
            return false;
        }else{
            DisplayPic = CheckDisplayPictureString(DisplayPicAr[0]);
            String DisPicDate = DisplayPicAr[1];
            String DisplayPicturePath = "";
            String dir = c.displayPicturesSavePath + File.separator + u.Username;
            File f = new File(dir);
            if (!f.exists()) {
                    f.mkdir();
            }
            DisplayPicturePath  = dir + File.separator + friendusername + "_m" + ".jpeg";
            File dpFile= new File(DisplayPicturePath);
            if (!dpFile.exists()) {
                try {
                    dpFile.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            try{
                byte[] imageBytes = Base64.decode(DisplayPic);
                try {
                    try (OutputStream out = new FileOutputStream(DisplayPicturePath)) {
                        out.write(imageBytes);
                    }

                    String frival= "";
                    for(Enums.FriProperties frip : Enums.FriProperties.values()){  
                        switch(frip){
                            case Username: frival += friendusername + ","; break;
                            case DisplayPicturePath: frival += DisplayPicturePath + ","; break;
                            case DisplayPictureLastUpdatedOn: frival += DisPicDate + ","; break;
                            default: frival += ",";  break;
                        }
                    }
                    updateFL(frival,false);
                    SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,false);  
                    c._OnFriendDisPlayPictureUpdated(friendusername,DisplayPicturePath);
                } 
                catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }catch(IllegalArgumentException iae){
                iae.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * The first field, with LF and U+FFFD removed, names the friend whose pending record is
     * deleted before the callback.
     */
    private void methodEndCancelFriendRequest(String values) {
        String fn = values.split(",", -1)[0].replace("\n", "").replaceAll("\ufffd", "");
        updateFL(fn,true);
        SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
        c._EndCancelFriendRequest(fn);
    }

    /**
     * Only raises the callback with the first field; no stored data changes.
     */
    private void methodCancelFriendRequest(String values) {
        String val[] = values.split(",", -1);
        c._OnCancelFriendRequest(val[0]);
    }

    /**
     * "-1" is ignored, and "-2,username" reports the failure without touching the list. Any other
     * values is a full friend record: it is merged, the list is rebuilt, and then a picture
     * refresh is requested for that friend with an empty second argument.
     */
    private void methodFriendAuthorized(String values) {
        String[] val;
        val = values.split(",", -1);
        if(!val[0].equals("-1")){
            if(val[0].equals("-2")){
                c._onFriendAuthorizationComplete(val[1],false);
                return;
            }
            updateFL(values,false);
            SetGroupsAndFriends(c.TempFriendsAR,c.TempGroupsAR,true);
            c._onFriendAuthorizationComplete(val[Enums.FriProperties.Username.ordinal()],false);
            u.BeginGetFriendUpdatedDisplayPicture(val[Enums.FriProperties.Username.ordinal()],"");
        }
    }
}
