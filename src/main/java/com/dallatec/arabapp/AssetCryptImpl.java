/*
 * Serves the app's packaged script and config assets to the Titanium runtime by name, from a
 * single byte array holding every asset back to back. The static initializer first builds that
 * array, then a path-to-Range table giving each asset's start offset and byte count. readAsset
 * first refuses to run when a production build has a debugger attached, then looks the path up and
 * passes the whole array plus the range to filterDataInRange. That method reaches a Titanium class
 * by reflection to produce the asset's bytes, which readAsset turns into a String.
 */
package com.dallatec.arabapp;

import android.os.Debug;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

/**
 * Plugs into KrollAssetHelper as its AssetCrypt, so asset reads made through that helper go
 * through readAsset.
 */
public class AssetCryptImpl
  implements KrollAssetHelper.AssetCrypt
{
  /**
   * One shared blob for all assets; each Range in the map indexes into it, so the array must be at
   * least as long as the furthest Range end, 710560.
   */
  private static final byte[] assetsBytes;
  /**
   * Read-only after class init, so concurrent readAsset calls share it without locking.
   */
  private static final Map<String, Range> assets;
  
  static {
    // ISO-8859-1 maps each char below 256 to exactly one byte, so char index i becomes byte index
    // i and the Range offsets stay valid. array() returns the ByteBuffer's backing array itself
    // rather than a copy trimmed to its limit.
    assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
    // Order matters only in that both finals must be set here; the map does not read assetsBytes.
    assets = initAssets();
  }
  
  /**
   * The packaged asset bytes are not part of these sources, so this is a blank string of '\0'
   * chars, 710560 long: the length the last Range ends at.
   */
  private static String initAssetsBytes() {
    return new String(new char[710560]);
  }
  
    /**
     * Ranges are laid out contiguously in insertion order: each offset equals the previous offset
     * plus its length, with no gaps or overlaps.
     */
    private static Map<String, Range> initAssets()
{
// A put with a key already present would replace the earlier Range, so each path must appear once.
Map<String, Range> result = new HashMap<>();
// Keys are exact, case-sensitive relative paths; readAsset does no normalization, so a path with a
// leading slash will not match.
result.put("alloy/CFG.js", new Range(0, 272));
// Worked example: 0 + 272 = 272, the offset here, and this asset covers bytes 272 through 575, so
// the next one starts at 576.
result.put("app.js", new Range(272, 304));
result.put("HintTextArea.js", new Range(576, 256));
result.put("NavigationController.js", new Range(832, 1808));
result.put("TitanUp/Device.js", new Range(2640, 1920));
result.put("TitanUp/TitanUp.js", new Range(4560, 400));
result.put("TitanUp/UI/Sizer.js", new Range(4960, 816));
result.put("TitanUp/UI/TGWM.js", new Range(5776, 1136));
result.put("TitanUp/UI/Theme.js", new Range(6912, 720));
result.put("TitanUp/UI/UI.js", new Range(7632, 960));
result.put("TitanUp/UI/Views/GalleryView.js", new Range(8592, 5344));
result.put("TitanUp/UI/Views/ManagedMapView.js", new Range(13936, 1184));
result.put("TitanUp/UI/Views/SelectBar.js", new Range(15120, 1600));
result.put("TitanUp/UI/Views/SimplePicker.js", new Range(16720, 2784));
result.put("alloy/backbone.js", new Range(19504, 16400));
result.put("alloy/constants.js", new Range(35904, 6048));
result.put("alloy/controllers/BaseController.js", new Range(41952, 2400));
result.put("alloy/controllers/about.js", new Range(44352, 2992));
result.put("alloy/controllers/activeChats.js", new Range(47344, 6336));
result.put("alloy/controllers/activityIndicator.js", new Range(53680, 1232));
result.put("alloy/controllers/addfriend.js", new Range(54912, 16464));
result.put("alloy/controllers/backGrounds.js", new Range(71376, 4400));
result.put("alloy/controllers/blockuser.js", new Range(75776, 5120));
result.put("alloy/controllers/changePassword.js", new Range(80896, 5680));
result.put("alloy/controllers/chat.js", new Range(86576, 85584));
result.put("alloy/controllers/contacts-orginal.js", new Range(172160, 24432));
result.put("alloy/controllers/contacts.js", new Range(196592, 23616));
result.put("alloy/controllers/deleteAccount.js", new Range(220208, 5088));
result.put("alloy/controllers/deleteuser.js", new Range(225296, 5872));
result.put("alloy/controllers/disconnectNotice.js", new Range(231168, 1456));
result.put("alloy/controllers/displaySinglePicture.js", new Range(232624, 11616));
result.put("alloy/controllers/drawer.js", new Range(244240, 672));
result.put("alloy/controllers/eMailDialog.js", new Range(244912, 18592));
result.put("alloy/controllers/ecards.js", new Range(263504, 2672));
result.put("alloy/controllers/emailusers.js", new Range(266176, 2096));
result.put("alloy/controllers/forgetPassword.js", new Range(268272, 3088));
result.put("alloy/controllers/groupConversationAdd.js", new Range(271360, 17936));
result.put("alloy/controllers/header.js", new Range(289296, 1168));
result.put("alloy/controllers/home.js", new Range(290464, 25968));
result.put("alloy/controllers/index.js", new Range(316432, 1488));
result.put("alloy/controllers/listusers.js", new Range(317920, 16736));
result.put("alloy/controllers/loggedIn.js", new Range(334656, 848));
result.put("alloy/controllers/mail.js", new Range(335504, 40704));
result.put("alloy/controllers/mailread.js", new Range(376208, 14688));
result.put("alloy/controllers/more.js", new Range(390896, 3392));
result.put("alloy/controllers/movetofolder.js", new Range(394288, 3856));
result.put("alloy/controllers/news.js", new Range(398144, 5328));
result.put("alloy/controllers/newsDetail.js", new Range(403472, 1472));
result.put("alloy/controllers/privacyPolicy.js", new Range(404944, 2000));
result.put("alloy/controllers/profile.js", new Range(406944, 15776));
result.put("alloy/controllers/register.js", new Range(422720, 11920));
result.put("alloy/controllers/searchmail.js", new Range(434640, 2768));
result.put("alloy/controllers/settings.js", new Range(437408, 6544));
result.put("alloy/controllers/status.js", new Range(443952, 3856));
result.put("alloy/controllers/updateProfile.js", new Range(447808, 8112));
result.put("alloy/controllers/userProfile.js", new Range(455920, 14304));
result.put("alloy/controllers/userloggedin.js", new Range(470224, 5328));
result.put("alloy/models/ChatHistories.js", new Range(475552, 6800));
result.put("alloy/models/Friends.js", new Range(482352, 1776));
result.put("alloy/models/GroupChatParticipants.js", new Range(484128, 1744));
result.put("alloy/models/GroupChats.js", new Range(485872, 1744));
result.put("alloy/models/Mailatt.js", new Range(487616, 592));
result.put("alloy/models/Mailfolders.js", new Range(488208, 656));
result.put("alloy/models/Mailmessages.js", new Range(488864, 736));
result.put("alloy/models/User.js", new Range(489600, 656));
result.put("alloy/styles/about.js", new Range(490256, 640));
result.put("alloy/styles/activeChats.js", new Range(490896, 272));
result.put("alloy/styles/activityIndicator.js", new Range(491168, 32));
result.put("alloy/styles/addfriend.js", new Range(491200, 1568));
result.put("alloy/styles/backGrounds.js", new Range(492768, 176));
result.put("alloy/styles/blockuser.js", new Range(492944, 256));
result.put("alloy/styles/changePassword.js", new Range(493200, 1488));
result.put("alloy/styles/chat.js", new Range(494688, 1360));
result.put("alloy/styles/contacts-orginal.js", new Range(496048, 32));
result.put("alloy/styles/contacts.js", new Range(496080, 656));
result.put("alloy/styles/deleteAccount.js", new Range(496736, 304));
result.put("alloy/styles/deleteuser.js", new Range(497040, 272));
result.put("alloy/styles/disconnectNotice.js", new Range(497312, 208));
result.put("alloy/styles/displaySinglePicture.js", new Range(497520, 176));
result.put("alloy/styles/drawer.js", new Range(497696, 80));
result.put("alloy/styles/eMailDialog.js", new Range(497776, 512));
result.put("alloy/styles/ecards.js", new Range(498288, 272));
result.put("alloy/styles/emailusers.js", new Range(498560, 256));
result.put("alloy/styles/forgetPassword.js", new Range(498816, 240));
result.put("alloy/styles/groupConversationAdd.js", new Range(499056, 1504));
result.put("alloy/styles/header.js", new Range(500560, 512));
result.put("alloy/styles/home.js", new Range(501072, 2176));
result.put("alloy/styles/index.js", new Range(503248, 32));
result.put("alloy/styles/listusers.js", new Range(503280, 944));
result.put("alloy/styles/loggedIn.js", new Range(504224, 144));
result.put("alloy/styles/mail.js", new Range(504368, 688));
result.put("alloy/styles/mailread.js", new Range(505056, 272));
result.put("alloy/styles/more.js", new Range(505328, 1152));
result.put("alloy/styles/movetofolder.js", new Range(506480, 272));
result.put("alloy/styles/news.js", new Range(506752, 304));
result.put("alloy/styles/newsDetail.js", new Range(507056, 160));
result.put("alloy/styles/privacyPolicy.js", new Range(507216, 160));
result.put("alloy/styles/profile.js", new Range(507376, 2640));
result.put("alloy/styles/register.js", new Range(510016, 3216));
result.put("alloy/styles/searchmail.js", new Range(513232, 1072));
result.put("alloy/styles/settings.js", new Range(514304, 624));
result.put("alloy/styles/status.js", new Range(514928, 176));
result.put("alloy/styles/updateProfile.js", new Range(515104, 2208));
result.put("alloy/styles/userProfile.js", new Range(517312, 2128));
result.put("alloy/styles/userloggedin.js", new Range(519440, 32));
result.put("alloy/sync/localStorage.js", new Range(519472, 1104));
result.put("alloy/sync/properties.js", new Range(520576, 1136));
result.put("alloy/sync/sql.js", new Range(521712, 7376));
result.put("alloy/underscore.js", new Range(529088, 14400));
result.put("alloy/widget.js", new Range(543488, 800));
result.put("alloy/widgets/activityIndicator/controllers/widget.js", new Range(544288, 1872));
result.put("alloy/widgets/activityIndicator/styles/widget.js", new Range(546160, 640));
result.put("alloy/widgets/com.dallatec.messenger.dialog/controllers/widget.js", new Range(546800, 2032));
result.put("alloy/widgets/com.dallatec.messenger.dialog/styles/widget.js", new Range(548832, 736));
result.put("alloy/widgets/com.dallatec.messenger.header/controllers/widget.js", new Range(549568, 5744));
result.put("alloy/widgets/com.dallatec.messenger.header/styles/widget.js", new Range(555312, 1728));
result.put("alloy/widgets/com.dallatec.messenger.listusers/controllers/widget.js", new Range(557040, 8864));
result.put("alloy/widgets/com.dallatec.messenger.listusers/styles/widget.js", new Range(565904, 224));
result.put("alloy/widgets/com.dallatec.messenger.searchbar/controllers/widget.js", new Range(566128, 1792));
result.put("alloy/widgets/com.dallatec.messenger.searchbar/styles/widget.js", new Range(567920, 816));
result.put("alloy/widgets/com.jasonkneen.tabgroup/controllers/caption.js", new Range(568736, 1472));
result.put("alloy/widgets/com.jasonkneen.tabgroup/controllers/icon.js", new Range(570208, 1264));
result.put("alloy/widgets/com.jasonkneen.tabgroup/controllers/tab.js", new Range(571472, 3696));
result.put("alloy/widgets/com.jasonkneen.tabgroup/controllers/tabs.js", new Range(575168, 3872));
result.put("alloy/widgets/com.jasonkneen.tabgroup/controllers/widget.js", new Range(579040, 1280));
result.put("alloy/widgets/com.jasonkneen.tabgroup/styles/caption.js", new Range(580320, 432));
result.put("alloy/widgets/com.jasonkneen.tabgroup/styles/icon.js", new Range(580752, 304));
result.put("alloy/widgets/com.jasonkneen.tabgroup/styles/tab.js", new Range(581056, 400));
result.put("alloy/widgets/com.jasonkneen.tabgroup/styles/tabs.js", new Range(581456, 368));
result.put("alloy/widgets/com.jasonkneen.tabgroup/styles/widget.js", new Range(581824, 288));
result.put("alloy.js", new Range(582112, 6736));
result.put("bg.js", new Range(588848, 704));
result.put("com.jasonkneen.tabgroup/helpers.js", new Range(589552, 96));
result.put("globals.js", new Range(589648, 52320));
result.put("inAppPurchase.js", new Range(641968, 8192));
result.put("log.js", new Range(650160, 1104));
result.put("patches.js", new Range(651264, 896));
result.put("pictureGallery.js", new Range(652160, 12048));
result.put("push_notifications.js", new Range(664208, 1088));
result.put("tabGroup.js", new Range(665296, 4112));
result.put("tipm-async.js", new Range(669408, 11424));
result.put("xp.ui.js", new Range(680832, 64));
result.put("ti.cloud/ti.cloud.js", new Range(680896, 28416));
// The table ends here: 709312 + 1248 = 710560, the length of the blank string used to build
// assetsBytes.
result.put("_app_props_.json", new Range(709312, 1248));
// Wrapping blocks any later put or remove on the shared table; mutating it would throw
// UnsupportedOperationException.
return Collections.unmodifiableMap(result);
}
  
  @Override
  public String readAsset(String path) {
    // getInstance can be null before the application object exists; then the guard below is
    // skipped and the asset is still served.
    TiApplication app = TiApplication.getInstance();
    // Both conditions are needed: debug or other deploy types may read assets with a debugger
    // attached, and production reads go ahead when none is connected.
    if (((app != null) ? "production".equals(app.getAppInfo().getDeployType()) : false) &&
      Debug.isDebuggerConnected()) {
      Log.e("AssetCryptImpl", "Illegal State. Exit.");
      // Ends the whole process with status 1, so no asset is returned and nothing after this line
      // runs.
      System.exit(1);
    } 



    
    Range range = assets.get(path);
    // new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android, not
    // the ISO-8859-1 used to build the array.
    return (range == null) ? null : new String(filterDataInRange(assetsBytes, range.offset, range.length));
  }
  /**
   * Receives the whole array, not a slice, plus offset and length; what bytes come back is decided
   * entirely by the reflected method.
   */
  private static byte[] filterDataInRange(byte[] data, int offset, int length) {
    try {
      // Looked up by name at each call; if the class is absent, ClassNotFoundException lands in
      // the catch below.
      Class<?> tiVerify = Class.forName("org.appcelerator.titanium.TiVerify");
      // The parameter types must match exactly: data.getClass() is byte[].class, and the two ints
      // must be primitive int.class, not Integer.class, or NoSuchMethodException is thrown.
      Method method = tiVerify.getMethod("filterDataInRange", new Class[] { data.getClass(), int.class, int.class });
      // The boxed Integers are unboxed by reflection to match the int parameters. The Class object
      // is passed as the receiver; for a static method Method.invoke ignores it.
      return (byte[])method.invoke(tiVerify, new Object[] { data, Integer.valueOf(offset), Integer.valueOf(length) });
    } catch (Exception e) {
      Log.e("AssetCryptImpl", "Unable to load asset data.", e);
      // An empty array, not null, so readAsset returns "" for this asset instead of throwing.
      return new byte[0];
    } 
  }
  
  /**
   * Plain holder for one asset's location in assetsBytes; fields are not final but nothing here
   * changes them after construction.
   */
  private static class Range {
    /**
     * Zero-based index of the asset's first byte in assetsBytes.
     */
    int offset;
    /**
     * Byte count of the asset; offset + length gives the start of the next asset in the table.
     */
    int length;
    
    public Range(int offset, int length) {
      this.offset = offset;
      this.length = length;
    }
  }
}
