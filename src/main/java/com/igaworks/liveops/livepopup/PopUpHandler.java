/*
 * Picks an in-app popup campaign for a placement key and shows it as a full-screen dialog.
 * checkAvailableCampaign resets the shared static state and asks getSpaceInfo for a filtered
 * LiveOpsPopupSpace. It then sorts the campaigns that passed, shows the first through showPopup
 * and keeps the rest in currentPopupCpList. getSpaceInfo reads the JSON cached by
 * storePopUpSpaces2SP and runs each campaign through the stop-today, status, test-device,
 * schedule, frequency-cap, weekday and where-condition checks. The where checks go through
 * isUserMatch and singleJSONObjectCheck against the LiveOpsUser JSON. All state is static, so the
 * dialog, opener activity and callback always belong to the most recent call.
 */
package com.igaworks.liveops.livepopup;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.CampaignComparator;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.LiveOpsPopupSpace;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.image.ImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class works as one global popup controller. Every caller shares
 * the same dialog, opener and campaign list, and a new check replaces whatever the previous one
 * stored.
 */
public class PopUpHandler {
    /**
     * Used only to read the current day of week in getSpaceInfo. The noticeDay filter therefore
     * follows the calendar day in this zone, not in the device zone.
     */
    public static final String TIME_ZONE_GMT_PLUS_9 = "GMT+9";
    /* JSON preset keys */
    public static final String POPUP_SPACE_KEY = "popupSpaceKey";
    public static final String PLACEMENT_TYPE_KEY = "placementType";
    public static final String CAMPAIGNS_KEY = "campaigns";
    /**
     * The campaign id under this key is used twice: to look up the campaign's row in
     * PopupHistoryDAO and as the id copied into LiveOpsPopupCampaign.
     */
    public static final String CAMPAIGN_ID_KEY = "_id";
    public static final String POPUP_SPACE_ID = "popupSpaceId";
    public static final String NAME_KEY = "name";
    public static final String ORDER_KEY = "order";
    public static final String NOTICE_VIEW_TYPE = "noticeViewType";
    public static final String NOTICE_PERIOD_START_KEY = "noticePeriodStart";
    public static final String NOTICE_PERIOD_END_KEY = "noticePeriodEnd";
    public static final String NOTICE_TIME_START_KEY = "noticeTimeStart";
    public static final String NOTICE_TIME_END_KEY = "noticeTimeEnd";
    public static final String NOTICE_MAX_KEY = "noticeMax";
    public static final String NOTICE_LIMIT_TIME_KEY = "noticeLimitTime";
    public static final String NOTICE_LIMIT_MAX_KEY = "noticeLimitMax";
    public static final String NOTICE_SESSION_MAX_KEY = "noticeSessionMax";
    public static final String NOTICE_DAY_KEY = "noticeDay";
    public static final String WHERE_KEY = "where";
    public static final String IMAGE_URL_KEY = "img";
    public static final String WEB_URL_KEY = "webPageUrl";
    public static final String NOTICE_LINK_TYPE_KEY = "noticeLinkType";
    public static final String BUTTON_TEXT_KEY = "buttonText";
    public static final String LINK_URL_KEY = "linkUrl";
    public static final String DEEPLINK_URL_KEY = "deepLinkUrl";
    public static final String DEEPLINK_TYPE_KEY = "deepLink";
    public static final String STOP_TODAY_OPTION_KEY = "stopTodayOption";
    public static final String CK_KEY = "ck";
    public static final String SUB_CK_KEY = "sub_ck";
    /* Variables */
    private static boolean isTestDevice = false;

    /**
     * The one popup dialog this class owns. Every path that shows a new dialog first dismisses
     * this one if it is showing, so two popups never stack.
     */
    public static LiveOpsPopup popupDialog;
    /**
     * Created lazily by getImageDownloader and shared by every caller after that.
     */
    private static ImageDownloader imageDownloader;
    /**
     * The activity from the latest checkAvailableCampaign call. getSpaceInfo and the where checks
     * also use it as a Context for logging and DAO calls. releaseMemoryLeak sets it to null.
     */
    public static Activity dialogOpenner;
    public static LiveOpsDeepLinkEventListener callback;
    public static LiveOpsPopupEventListener mLiveOpsPopupEventListener;
    /**
     * Holds the campaigns still waiting after the first one has been removed and shown.
     * restorePopupForUnity only acts while this list is set, even when it is empty.
     */
    public static List<LiveOpsPopupCampaign> currentPopupCpList;
    /**
     * The campaign most recently passed to showPopup by checkAvailableCampaign.
     */
    public static LiveOpsPopupCampaign currentPopupCp;
    /**
     * Holds the placement key given to checkAvailableCampaign, not the popupSpaceId field of a
     * campaign.
     */
    public static String currentSpaceId;
    public static int currentPlacementType;
    /**
     * Parses and formats full date-times in the device's default time zone. The instance is shared
     * by every call, and SimpleDateFormat keeps mutable state while parsing, so calls should stay
     * on one thread at a time.
     */
    public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses a time of day only. Two values parsed with it land on the same epoch day, so
     * comparing them compares just hours, minutes and seconds.
     */
    public static final SimpleDateFormat LIVEOPS_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Check available campaign for a placement ID and show the first one.
     */
    public static void checkAvailableCampaign(Activity currentDialogOpenner, String currentPlacementKey, LiveOpsDeepLinkEventListener currentCallback) {
        // Closes any popup still on screen before the new lookup so an old campaign does not stay
        // up beside the new one.
        if (popupDialog != null) {
            if (popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        }
        dialogOpenner = currentDialogOpenner;
        callback = currentCallback;

        // Clears the previous list and web view reference first. If the lookup then fails, no
        // stale campaigns from the last round remain.
        currentPopupCpList = null;
        LiveDialogContentsCreator.popup_webview = null;

        // Empties the tracking manager's temporary conversion list so its entries do not carry
        // over into this new round of popups.
        if (PopupTrackingHttpManager.TempProcessedConversionList != null) {
            if (PopupTrackingHttpManager.TempProcessedConversionList.size() > 0) {
                PopupTrackingHttpManager.TempProcessedConversionList.clear();
            }
        }

        // Clicks parked after a failed report are sent again with this round.
        List<String> parkedClicks = PopupClickRestoreDAO.getRestoreConversionList(dialogOpenner);
        if (parkedClicks != null) {
            for (String parked : parkedClicks) {
                try {
                    JSONObject click = new JSONObject(parked);
                    new PopupTrackingHttpManager().trackPopupClick(dialogOpenner, click.getString("ck"), click.getString("spaceId"), click.getString("campaignId"));
                } catch (JSONException e) {
                    Log.e("LiveOps", "Parked popup click dropped: " + e.getMessage());
                }
            }
        }

        // Returns null when the key is not in the cache, the cache is empty or the JSON fails to
        // parse. Returns a space with a null campaign list when that space's campaign array is
        // empty.
        LiveOpsPopupSpace this_space = getSpaceInfo(dialogOpenner, currentPlacementKey);

        if (this_space != null) {
            currentPopupCpList = this_space.getCampaigns();
            currentSpaceId = currentPlacementKey;
            currentPlacementType = this_space.getPlacementType();

            // When the space exists but no campaign passed the filters, nothing is shown.
            // releaseMemoryLeak is not called in that case, so dialogOpenner and callback stay
            // set.
            if (currentPopupCpList != null && currentPopupCpList.size() > 0) {
                // Ordering comes from CampaignComparator, and index 0 is shown first. Removing it
                // leaves only pending campaigns: with three that passed, one is shown and two stay
                // in currentPopupCpList.
                Collections.sort(currentPopupCpList, new CampaignComparator());
                currentPopupCp = currentPopupCpList.get(0);
                currentPopupCpList.remove(0);
                showPopup(dialogOpenner, currentPlacementType, currentSpaceId, currentPopupCp, callback);
            }

        } else {
            // No space matched this key, so every static reference is dropped to let the opener
            // activity be collected.
            Log.i("LiveOps", "No available popup campaign found");
            releaseMemoryLeak();
        }
    }


    /**
     * Drops the static references to the activity, callback, campaign list and dialog so they no
     * longer keep the activity alive. closePopup has to run first, while popupDialog is still set,
     * because it reaches the dialog's contentsProvider. Any exception is logged and not rethrown.
     */
    private static void releaseMemoryLeak() {
        try {
            closePopup();

            LiveDialogContentsCreator.popup_webview = null;
            currentPopupCp = null;
            dialogOpenner = null;
            currentPopupCpList = null;
            callback = null;

            // Dismisses before the reference is cleared; otherwise a showing dialog would be left
            // with nothing able to close it.
            if (popupDialog != null) {
                if (popupDialog.isShowing()) {
                    popupDialog.dismiss();
                }
            }

            popupDialog = null;

        } catch (Exception e) {
            Log.d("LiveOps", "releaseMemory >> Exception: " + e.getMessage());
        }

    }

    /**
     * Get LiveOps popup space setting as LiveOpsPopupSpace object.
     */
    public static LiveOpsPopupSpace getSpaceInfo(Context context, String spaceKey) {
        // Check availability of Ad ID.
        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        // The core id is the fallback when the LiveOps store has no ad id. When used, it is copied
        // back into the LiveOps store so later lookups find it directly.
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
        String puid = "";

        if (google_ad_id.equals("")) {
            // use Igaworks Core ADID
            if (!update_google_ad_id.equals("")) {
                google_ad_id = update_google_ad_id;
                LiveOpsCommonDAO.getInstance().setAdid(context, google_ad_id);
            }
        }

        // An empty ad id is only logged. The lookup still goes on, and the missing id only affects
        // whether this device matches a campaign's test "puids" list.
        if (google_ad_id.equals("")) {
            Log.i("LiveOps", "@getSpaceInfo: google_ad_id is null");
        }

        // Encrypt Ad ID.
        try {
            // puid is the encrypted ad id and is compared as an exact string against each
            // campaign's "puids" entries. If encryption throws, the error is logged and puid keeps
            // its initial value.
            puid = AESGetPuid.encrypt(google_ad_id);
        } catch (Exception e) {
            Log.e("LiveOps", "get AES puid ERROR : " + e.getMessage());
        }

        // Get current local and KST date and time.
        Calendar mCurrentKSTDateTime = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_GMT_PLUS_9));
        Calendar mCurrentLocalDateTime = Calendar.getInstance();
        String currentKST_str = LiveOpsUtils.GetKSTdatetimeAsString();
        // Assumes the string is laid out as "yyyy-MM-dd HH:mm:ss": index 11 is the first hour
        // digit, so the substring is the "HH:mm:ss" part that LIVEOPS_TIME_FORMAT can parse.
        String time_now_str = currentKST_str.substring(11);

        // Get KST time
        Calendar nowKSTCal = Calendar.getInstance();
        // After the parse below, timeNowCal holds only the current KST time of day on the epoch
        // day. That lets it be compared with notice time bounds parsed the same way.
        Calendar timeNowCal = Calendar.getInstance();

        try {
            // If parsing fails, the trace is printed and the calendar keeps the value it got from
            // Calendar.getInstance().
            timeNowCal.setTime(LIVEOPS_TIME_FORMAT.parse(time_now_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // The KST string is parsed back with a device-zone formatter, so the wall-clock fields
            // match KST. The notice period bounds are parsed the same way, so the before/after
            // comparisons line up.
            nowKSTCal.setTime(DB_DATE_FORMAT.parse(currentKST_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        LiveOpsLogger.logging(context, "LiveOps", "Now KST time: " + currentKST_str + " Date: " + mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK), 2, true);
        LiveOpsLogger.logging(context, "LiveOps", "Now local time: " + DB_DATE_FORMAT.format(mCurrentLocalDateTime.getTime()) + " Date: " + mCurrentLocalDateTime.get(Calendar.DAY_OF_WEEK), 2, true);

        // Get temporary variables
        LiveOpsPopupSpace currentPopupSpace = null;
        String _spaceKey = "";
        int _placementType = 0;
        List<LiveOpsPopupCampaign> _campaigns = null;
        LiveOpsPopupCampaign cp = null;

        // get campaign setting from cache
        try {
            // Reads the text stored by storePopUpSpaces2SP. It is expected to be a JSON array of
            // space objects, each with popupSpaceKey, placementType and campaigns.
            String popupInfo_str = LiveOpsCommonDAO.getInstance().getPopUpSpaces(context);

            if (!popupInfo_str.isEmpty()) {
                JSONArray popupInfo = new JSONArray(popupInfo_str);
                if (popupInfo.length() > 0) {
                    // A linear search; the first space whose key equals spaceKey is processed and
                    // returned, so later entries with the same key are never read.
                    for (int i = 0; i < popupInfo.length(); i++) {
                        //1. check spaceKey
                        String _kyeStr = popupInfo.getJSONObject(i).getString(POPUP_SPACE_KEY);
                        if (_kyeStr.equals(spaceKey)) {
                            JSONObject jsObj = popupInfo.getJSONObject(i);
                            _spaceKey = spaceKey;
                            //2. check placementType
                            _placementType = jsObj.getInt(PLACEMENT_TYPE_KEY);
                            //3. check campaigns
                            JSONArray cpjsonArray = jsObj.getJSONArray(CAMPAIGNS_KEY);
                            // A new list for this space. Campaigns that pass are added in JSON
                            // order, and sorting happens later in checkAvailableCampaign.
                            _campaigns = new ArrayList<LiveOpsPopupCampaign>();
                            if (cpjsonArray.length() > 0) {
                                LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Checking campaign list...", 3, true);
                                for (int cp_i = 0; cp_i < cpjsonArray.length(); cp_i++) {
                                    LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Checking campaign: " + (cp_i + 1), 3, true);
                                    JSONObject cpObj = cpjsonArray.getJSONObject(cp_i);
                                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "CP: " + cpObj.toString(), 3, true);
                                    // A fresh campaign object for each entry. It is only filled
                                    // and added if every check below passes.
                                    cp = new LiveOpsPopupCampaign();

                                    String campaignID_str = cpObj.getString(CAMPAIGN_ID_KEY);
                                    PopupHistoryDAO popupHistoryDAO = PopupHistoryDAO.getDAO(context);
                                    // History is keyed by space key and campaign id. It is null
                                    // for a campaign never shown on this device, and then the
                                    // stop-today, cap and session checks are skipped.
                                    PopupHistoryModel singlePopupHistory = popupHistoryDAO.getSingleCampaignHistory(_spaceKey, campaignID_str);
                                    String lastShownTimeFiled_str = "";
                                    // Defaults to now. It is overwritten from the stored
                                    // last-shown time wherever a check needs that time.
                                    Calendar lastShownTime_Cal = Calendar.getInstance();

                                    if (singlePopupHistory != null) {
                                        lastShownTimeFiled_str = singlePopupHistory.getLast_time_shown();

                                        // 0 means the stop today option is set
                                        if (singlePopupHistory.getIsShowTodayOption() == PopupHistoryDAO.isShowTodayFalse) {
                                            // Same-day means equal year and day-of-year in the
                                            // device zone. If the last show was day 120 and today
                                            // is day 121, the flag is reset to 1 and the campaign
                                            // goes on to the other checks. If both are day 120, it
                                            // is skipped.
                                            lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTimeFiled_str));

                                            boolean isMatch =
                                                    (
                                                            (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) &&
                                                                    (mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR))
                                                    );

                                            if (!isMatch) {
                                                //Then the stop today option has expired.
                                                //Reset flag
                                                PopupHistoryDAO.getDAO(dialogOpenner).updateShowTodayOption(_spaceKey, campaignID_str, PopupHistoryDAO.isShowTodayTrue);
                                                LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "오늘 하루 그만보기 Expire. Reset flag.", 2, true);
                                            } else {
                                                // Current date < 오늘하루 그만보기 expire date .SKIP
                                                LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "오늘 하루 그만보기 option is set and still valid", 2, true);
                                                continue;
                                            }
                                        }
                                    }

                                    // A missing or null status sets no filter. Any non-zero value,
                                    // for example 1, skips the campaign before the test-device
                                    // check.
                                    if (!cpObj.isNull("status")) {
                                        int status = cpObj.getInt("status");

                                        if (status != 0) {
                                            LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "Expire or pause. Status code: " + cpObj.getInt("status"), 2, true);
                                            // status check fail >> Continue;
                                            continue;
                                        }
                                    }

                                    //PUIDS
                                    isTestDevice = false;
                                    if (!cpObj.isNull("puids")) {
                                        // A non-empty "puids" array makes this a test campaign
                                        // that only devices in the list may see. An empty array is
                                        // treated like a normal campaign.
                                        JSONArray testPuid = cpObj.getJSONArray("puids");
                                        if (testPuid.length() > 0) {
                                            for (int puid_i = 0; puid_i < testPuid.length(); puid_i++) {
                                                String puid_temp = testPuid.getString(puid_i);
                                                if (puid.equals(puid_temp)) {
                                                    isTestDevice = true;
                                                    LiveOpsLogger.logging(context, "LiveOps", "This is test device", 2, true);
                                                    break;
                                                }
                                            }
                                            //  Campaign is test campaign. Cannot display due to mismatch test device.
                                            if (!isTestDevice) {
                                                LiveOpsLogger.logging(context, "LiveOps", "This is a test campaign but this device is not a test device", 2, true);
                                                //Continue; due to test campaign mismatch
                                                continue;
                                            }
                                        }
                                    }

                                    // Check Test Device
                                    if (isTestDevice) {
                                        if (!cpObj.isNull(CAMPAIGN_ID_KEY)) {
                                            cp.setCampaignId(cpObj.getString(CAMPAIGN_ID_KEY));
                                        }

                                        if (!cpObj.isNull(POPUP_SPACE_ID)) {
                                            cp.setPopupSpaceId(cpObj.getString(POPUP_SPACE_ID));
                                        }

                                        if (!cpObj.isNull(NAME_KEY)) {
                                            cp.setCampaignName(cpObj.getString(NAME_KEY));
                                        }

                                        if (!cpObj.isNull(ORDER_KEY)) {
                                            cp.setOrder(cpObj.getInt(ORDER_KEY));
                                        }

                                        if (!cpObj.isNull(NOTICE_VIEW_TYPE)) {
                                            cp.setNoticeViewType(cpObj.getInt(NOTICE_VIEW_TYPE));
                                        }

                                        if (!cpObj.isNull(IMAGE_URL_KEY)) {
                                            cp.setImg(cpObj.getString(IMAGE_URL_KEY));
                                        }

                                        if (!cpObj.isNull(WEB_URL_KEY)) {
                                            cp.setWebPageUrl(cpObj.getString(WEB_URL_KEY));
                                        }

                                        if (!cpObj.isNull(NOTICE_LINK_TYPE_KEY)) {
                                            cp.setNoticeLinkType(cpObj.getInt(NOTICE_LINK_TYPE_KEY));
                                        }

                                        if (!cpObj.isNull(BUTTON_TEXT_KEY)) {
                                            cp.setButtonText(cpObj.getString(BUTTON_TEXT_KEY));
                                        }

                                        if (!cpObj.isNull(LINK_URL_KEY)) {
                                            cp.setLinkUrl(cpObj.getString(LINK_URL_KEY));
                                        }

                                        if (!cpObj.isNull(DEEPLINK_TYPE_KEY)) {
                                            cp.setDeepLink(cpObj.getString(DEEPLINK_TYPE_KEY));
                                        }

                                        if (!cpObj.isNull(DEEPLINK_URL_KEY)) {
                                            cp.setDeepLinkUrl(cpObj.getString(DEEPLINK_URL_KEY));
                                        }

                                        if (!cpObj.isNull(STOP_TODAY_OPTION_KEY)) {
                                            cp.setStopTodayOption(cpObj.getBoolean(STOP_TODAY_OPTION_KEY));
                                        }

                                        if (!cpObj.isNull(CK_KEY)) {
                                            cp.setCk(cpObj.getString(CK_KEY));
                                        }

                                        if (!cpObj.isNull(SUB_CK_KEY)) {
                                            cp.setSub_ck(cpObj.getString(SUB_CK_KEY));
                                        }

                                        _campaigns.add(cp);
                                    }
                                    // ENDIF Check Test Device
                                    else {

                                        //Check notice time schedule (Optional)
                                        boolean isMatchTimeSchedule = true;

                                        // ========= Time Values ============
                                        boolean noticePeriodStart_isMatch = true;
                                        // Each bound starts as a pass, so a missing, null or empty
                                        // bound never blocks the campaign. Only a bound that is
                                        // present can turn its flag false.
                                        boolean noticePeriodEnd_isMatch = true;
                                        boolean noticeTimeStart_isMatch = true;
                                        boolean noticeTimeEnd_isMatch = true;

                                        String noticePeriodStart_str = "";
                                        // These default calendars are only overwritten when the
                                        // matching bound string is present.
                                        Calendar noticePeriodStart_cal = Calendar.getInstance();
                                        String noticePeriodEnd_str = "";
                                        Calendar noticePeriodEnd_cal = Calendar.getInstance();

                                        String noticeTimeStart_str = "";
                                        Calendar noticeTimeStart_cal = Calendar.getInstance();
                                        String noticeTimeEnd_str = "";
                                        Calendar noticeTimeEnd_cal = Calendar.getInstance();

                                        // A missing key or JSON null leaves the string empty, and
                                        // that bound is then skipped.
                                        if (!cpObj.isNull(NOTICE_PERIOD_START_KEY)) {
                                            noticePeriodStart_str = cpObj.getString(NOTICE_PERIOD_START_KEY);
                                        }

                                        if (!cpObj.isNull(NOTICE_PERIOD_END_KEY)) {
                                            noticePeriodEnd_str = cpObj.getString(NOTICE_PERIOD_END_KEY);
                                        }

                                        if (!cpObj.isNull(NOTICE_TIME_START_KEY)) {
                                            noticeTimeStart_str = cpObj.getString(NOTICE_TIME_START_KEY);
                                        }

                                        if (!cpObj.isNull(NOTICE_TIME_END_KEY)) {
                                            noticeTimeEnd_str = cpObj.getString(NOTICE_TIME_END_KEY);
                                        }

                                        LiveOpsLogger.logging(context, "LiveOps", "noticePeriodStart_str: " + noticePeriodStart_str + " noticePeriodEnd_str: " + noticePeriodEnd_str +
                                                " noticeTimeStart: " + noticeTimeStart_str + " noticeTimeEnd: " + noticeTimeEnd_str, 3, true);

                                        //  ============= Date values ================
                                        try {
                                            // Period bounds are full date-times converted by
                                            // Convert2DBFormat. The start is exclusive: now must
                                            // be strictly after it, so the exact start instant
                                            // fails.
                                            if (noticePeriodStart_str != null && !noticePeriodStart_str.isEmpty()) {
                                                // Convert to DB format before parsing
                                                noticePeriodStart_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodStart_str)));
                                                noticePeriodStart_isMatch = nowKSTCal.after(noticePeriodStart_cal);
                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodStart_isMatch: " + String.valueOf(noticePeriodStart_isMatch), 2, true);
                                            }

                                            // The end is also exclusive: the check passes only
                                            // while now is strictly before the end instant.
                                            if (noticePeriodEnd_str != null && !noticePeriodEnd_str.isEmpty()) {
                                                // Convert to DB format before parsing
                                                noticePeriodEnd_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodEnd_str)));
                                                //  check now < end
                                                noticePeriodEnd_isMatch = nowKSTCal.before(noticePeriodEnd_cal);
                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodEnd_isMatch: " + noticePeriodEnd_isMatch, 2, true);
                                            }

                                            //  ============== Time values ================
                                            if (noticeTimeStart_str != null && !noticeTimeStart_str.isEmpty()) {
                                                // Time bounds compare time of day only, since both
                                                // sides sit on the same epoch day. With start
                                                // "09:00:00" and end "18:00:00", a KST time of
                                                // 12:30:00 passes and 20:00:00 fails.
                                                noticeTimeStart_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeStart_str));
                                                noticeTimeStart_isMatch = timeNowCal.after(noticeTimeStart_cal);
                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeStart_isMatch: " + noticeTimeStart_isMatch, 2, true);
                                            }

                                            if (noticeTimeEnd_str != null && !noticeTimeEnd_str.isEmpty()) {
                                                noticeTimeEnd_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeEnd_str));
                                                noticeTimeEnd_isMatch = timeNowCal.before(noticeTimeEnd_cal);
                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeEnd_isMatch: " + noticeTimeEnd_isMatch, 2, true);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            Log.e("LiveOps", "Notice Time Parser error:" + e.getMessage());
                                        }

                                        // All four bounds must pass; any one false flag skips the
                                        // campaign.
                                        isMatchTimeSchedule = (noticePeriodStart_isMatch && noticePeriodEnd_isMatch && noticeTimeStart_isMatch && noticeTimeEnd_isMatch);

                                        if (!isMatchTimeSchedule) {
                                            LiveOpsLogger.logging(context, "LiveOps", "Not match schedule, isMatchTimeSchedule = false", 2, true);
                                            //Continue due to wrong schedule
                                            continue;
                                        } else {
                                            LiveOpsLogger.logging(context, "LiveOps", " This device matches schedule, isMatchTimeSchedule = true", 2, true);
                                        }

                                        //Check Notice Max
                                        if (singlePopupHistory != null) {
                                            // Caps only apply when history exists, so a campaign
                                            // never shown on this device passes them all.
                                            // noticeMax is a lifetime count: with a max of 3 and a
                                            // count of 3, the campaign is skipped.
                                            if (!cpObj.isNull(NOTICE_MAX_KEY)) {
                                                int NoticeMax = cpObj.getInt(NOTICE_MAX_KEY);
                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeMax = %s,  notice count per campaign = %s", NoticeMax, singlePopupHistory.getNotice_count()), 3, true);
                                                if (singlePopupHistory.getNotice_count() >= NoticeMax) {
                                                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "This device reached NOTICE_MAX TIME", 2, true);
                                                    continue;
                                                }
                                            }

                                            //Check Notice Limit time
                                            boolean isNoticeLimitMaxOk = true;
                                            // noticeLimitTime picks the window: 0 caps shows per
                                            // day and 1 caps shows per hour, while other values
                                            // set no cap. If noticeLimitMax is missing it stays
                                            // -1, and since no array length is below -1, any
                                            // recorded history in the window skips the campaign.
                                            if (!cpObj.isNull(NOTICE_LIMIT_TIME_KEY)) {
                                                int NoticeLimitTime = cpObj.getInt(NOTICE_LIMIT_TIME_KEY);
                                                int NoticeLimitMax = -1;
                                                if (!cpObj.isNull(NOTICE_LIMIT_MAX_KEY)) {
                                                    NoticeLimitMax = cpObj.getInt(NOTICE_LIMIT_MAX_KEY);
                                                }
                                                //    Get notice history
                                                String noticeTracking_json_str = singlePopupHistory.get_notice_history();
                                                //    Check current time with last shown time.
                                                lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTimeFiled_str));
                                                // Counts are only read when the last show was today
                                                // in the device zone. If the last show was on an
                                                // earlier day, the window counts as fresh and the
                                                // cap passes.
                                                boolean isMatch =
                                                        (
                                                                (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) &&
                                                                        (mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR))
                                                        );

                                                if (isMatch) {
                                                    // Have popup shown >> Check if notice history is available or not
                                                    if (noticeTracking_json_str != null && !noticeTracking_json_str.isEmpty()) {
                                                        JSONObject noticeTracking_json = new JSONObject(noticeTracking_json_str);
                                                        // The per-day count is the length of
                                                        // popup_shown_date_history. With noticeLimitMax 2, a
                                                        // length of 2 gives 2 < 2, which is false, so the
                                                        // campaign is skipped; a length of 1 passes.
                                                        if (NoticeLimitTime == 0) {
                                                            //  Check max shown quota per day.
                                                            if (!noticeTracking_json.isNull("popup_shown_date_history")) {
                                                                JSONArray list_popup_shown_per_campaign_this_day_Arr = noticeTracking_json.getJSONArray("popup_shown_date_history");
                                                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeLimitMax = %s,  notice count per day = %s", NoticeLimitMax, list_popup_shown_per_campaign_this_day_Arr.length()), 3, true);
                                                                isNoticeLimitMaxOk = (list_popup_shown_per_campaign_this_day_Arr.length() < NoticeLimitMax);
                                                                if (!isNoticeLimitMaxOk) {
                                                                    //  Reach max quota per day
                                                                    LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isNoticeLimitMaxOk = false >> Reach max quota per day", 2, true);
                                                                    continue;
                                                                }
                                                            } else {
                                                                //  No date history yet >> OK
                                                                LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isNoticeLimitMaxOk = true >> Less than max quota today", 2, true);
                                                            }
                                                        } else if (NoticeLimitTime == 1) {
                                                            //  Check shown quota per hour
                                                            isMatch = (mCurrentLocalDateTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));
                                                            // The per-hour cap also needs the same hour of day
                                                            // as the last show. If the last show was at 14:10, a
                                                            // check at 14:50 reads the hour history, while a
                                                            // check at 15:05 applies no cap.
                                                            if (isMatch) {
                                                                if (!noticeTracking_json.isNull("popup_shown_hour_history")) {
                                                                    JSONArray list_popup_shown_per_campaign_this_hour_Arr = noticeTracking_json.getJSONArray("popup_shown_hour_history");
                                                                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeLimitMax = %s,  notice count per hour = %s", NoticeLimitMax, list_popup_shown_per_campaign_this_hour_Arr.length()), 3, true);
                                                                    isNoticeLimitMaxOk = (list_popup_shown_per_campaign_this_hour_Arr.length() < NoticeLimitMax);
                                                                    if (!isNoticeLimitMaxOk) {
                                                                        //  Reach max quota per hour
                                                                        LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isNoticeLimitMaxOk = false >> Reached max quota this hour", 3, true);
                                                                        continue;
                                                                    }
                                                                } else {
                                                                    //  No hour history yet >> OK
                                                                    LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isNoticeLimitMaxOk = true >> Less than max quota this hour", 3, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            //Check Notice Session Max
                                            if (!cpObj.isNull(NOTICE_SESSION_MAX_KEY)) {
                                                // A session is identified by the sessionIndex and
                                                // startSessionTime held in PushServiceImpl. When
                                                // both equal the stored values it is the same
                                                // session and the count is compared. With a max of 1
                                                // and a count of 1, the campaign is skipped.
                                                int NoticeSessionMax = cpObj.getInt(NOTICE_SESSION_MAX_KEY);
                                                int last_session_index = singlePopupHistory.getPrevious_sessionIndex();
                                                long last_session_time = singlePopupHistory.getPrevious_start_session_time();

                                                if (last_session_index == PushServiceImpl.sessionIndex && last_session_time == PushServiceImpl.startSessionTime) {
                                                    //does not need reset
                                                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("noticeSessionMax = %s,  notice count in this session = %s", NoticeSessionMax, singlePopupHistory.get_notice_session_count()), 3, true);
                                                    if (singlePopupHistory.get_notice_session_count() >= NoticeSessionMax) {
                                                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", "This device reached noticeSessionMax in this session", 2, true);
                                                        continue;
                                                    }
                                                } else {
                                                    // A new session was detected: the per-session count
                                                    // for this campaign is cleared in storage and the
                                                    // campaign passes this check.
                                                    PopupHistoryDAO.getDAO(context).clearPopupImpressionPerSession(_spaceKey, campaignID_str);
                                                }
                                            }
                                        }

                                        // Notice Day Value: 0=sun .. 6=sat
                                        boolean isNoticeDayMatch = false;
                                        // Missing noticeDay means no weekday limit. An empty array
                                        // matches no day and skips the campaign. On a Monday in
                                        // GMT+9, DAY_OF_WEEK is 2, so todayDate is 1 and the array
                                        // must contain 1.
                                        if (!cpObj.isNull(NOTICE_DAY_KEY)) {
                                            JSONArray noticeDayArr = cpObj.getJSONArray(NOTICE_DAY_KEY);
                                            int listLenght = noticeDayArr.length();
                                            //Calendar.DAY_OF_WEEK returns a value in the range 1..7 with Calendar.SUNDAY=1
                                            int todayDate = (mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK) - 1);
                                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Today date index:" + todayDate + "NoticeList: " + noticeDayArr.toString(), 3, true);

                                            for (int indx = 0; indx < listLenght; indx++) {
                                                if (todayDate == noticeDayArr.getInt(indx)) {
                                                    LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isPass_NoticeDay = true >> Pass", 2, true);
                                                    isNoticeDayMatch = true;
                                                    break;
                                                }
                                            }

                                            if (!isNoticeDayMatch) {
                                                LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: " + _spaceKey + ". Campaign: " + (cp_i + 1) + " : " + "isPass_NoticeDay = false >> Fail", 2, true);
                                                //Continue due to wrong NOTICE DAY
                                                continue;
                                            }
                                        }


                                        //Check where condition
                                        String whereStr = "";
                                        // An empty object "{}" becomes an empty string, which
                                        // isUserMatch treats as no condition. isUserMatch still
                                        // returns false when no LiveOpsUser exists, because it
                                        // checks that before the empty case.
                                        boolean isWhereConditionOk = false;

                                        if (!cpObj.isNull(WHERE_KEY)) {
                                            whereStr = cpObj.getString(WHERE_KEY);

                                            if (whereStr.equals("{}")) {
                                                whereStr = "";
                                            }
                                        }

                                        isWhereConditionOk = isUserMatch(dialogOpenner, whereStr);
                                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", "WhereString = " + whereStr + ".isWhereConditionOk = " + String.valueOf(isWhereConditionOk), 2, true);

                                        if (isWhereConditionOk) {
                                            // Only keys that are present and non-null are copied.
                                            // Absent fields keep whatever defaults
                                            // LiveOpsPopupCampaign has.
                                            if (!cpObj.isNull(CAMPAIGN_ID_KEY)) {
                                                cp.setCampaignId(cpObj.getString(CAMPAIGN_ID_KEY));
                                            }

                                            if (!cpObj.isNull(POPUP_SPACE_ID)) {
                                                cp.setPopupSpaceId(cpObj.getString(POPUP_SPACE_ID));
                                            }

                                            if (!cpObj.isNull(NAME_KEY)) {
                                                cp.setCampaignName(cpObj.getString(NAME_KEY));
                                            }

                                            if (!cpObj.isNull(ORDER_KEY)) {
                                                cp.setOrder(cpObj.getInt(ORDER_KEY));
                                            }

                                            if (!cpObj.isNull(NOTICE_VIEW_TYPE)) {
                                                cp.setNoticeViewType(cpObj.getInt(NOTICE_VIEW_TYPE));
                                            }

                                            if (!cpObj.isNull(IMAGE_URL_KEY)) {
                                                cp.setImg(cpObj.getString(IMAGE_URL_KEY));
                                            }

                                            if (!cpObj.isNull(WEB_URL_KEY)) {
                                                cp.setWebPageUrl(cpObj.getString(WEB_URL_KEY));
                                            }

                                            if (!cpObj.isNull(NOTICE_LINK_TYPE_KEY)) {
                                                cp.setNoticeLinkType(cpObj.getInt(NOTICE_LINK_TYPE_KEY));
                                            }

                                            if (!cpObj.isNull(BUTTON_TEXT_KEY)) {
                                                cp.setButtonText(cpObj.getString(BUTTON_TEXT_KEY));
                                            }

                                            if (!cpObj.isNull(LINK_URL_KEY)) {
                                                cp.setLinkUrl(cpObj.getString(LINK_URL_KEY));
                                            }

                                            if (!cpObj.isNull(DEEPLINK_TYPE_KEY)) {
                                                cp.setDeepLink(cpObj.getString(DEEPLINK_TYPE_KEY));
                                            }

                                            if (!cpObj.isNull(DEEPLINK_URL_KEY)) {
                                                cp.setDeepLinkUrl(cpObj.getString(DEEPLINK_URL_KEY));
                                            }

                                            if (!cpObj.isNull(STOP_TODAY_OPTION_KEY)) {
                                                cp.setStopTodayOption(cpObj.getBoolean(STOP_TODAY_OPTION_KEY));
                                            }

                                            if (!cpObj.isNull(CK_KEY)) {
                                                cp.setCk(cpObj.getString(CK_KEY));
                                            }

                                            if (!cpObj.isNull(SUB_CK_KEY)) {
                                                cp.setSub_ck(cpObj.getString(SUB_CK_KEY));
                                            }

                                            _campaigns.add(cp);

                                        }
                                    }// END ELSE Check Test Device
                                } // END FOR ALL

                            } else {
                                // An empty campaign array gives a null list, while a non-empty
                                // array where every campaign failed gives an empty list.
                                // checkAvailableCampaign shows nothing in both cases.
                                _campaigns = null; //<< Empty array
                            }

                            // Returns at the first space whose key matches, with only the
                            // campaigns that passed.
                            currentPopupSpace = new LiveOpsPopupSpace(_spaceKey, _placementType, _campaigns);

                            if (_campaigns == null) {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Null campaign >> No campaign matches condition or found", 2, false);
                            } else {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "spaceKey: " + _spaceKey + " . Campagin size: " + _campaigns.size(), 2, false);
                            }

                            return currentPopupSpace;

                        }

                    }// End FOR loop Check spaceKey

                }

            }

            // NO spaceKey for search
            return null;

        } catch (JSONException e) {
            // Any JSONException in any space or campaign discards the whole result, even for
            // campaigns that had already passed.
            e.printStackTrace();
            Log.e("LiveOps", "JSON Parser Error: " + e.getMessage());
            return null;
        }
    }


    /**
     * Check a where condition for a single key of the user data.
     */
    private static boolean singleJSONObjectCheck(Context context, String operation_key, Object operation_value) {
        // Checks one where-clause key against the shared LiveOpsUser JSON, and the value's type
        // picks the branch. A JSONObject is a map of operators that must all pass, while a String,
        // Boolean, Integer, Long or Double means equality. isReturn starts true and each branch
        // returns false at the first failed test.
        boolean isReturn = true;

        try {
            if (operation_value instanceof JSONObject) {
                JSONObject rhsJSON = (JSONObject) operation_value;

                for (Iterator rhs_iterator = rhsJSON.keys(); rhs_iterator.hasNext(); ) {

                    String rhs_key = (String) rhs_iterator.next();
                    Object rhs_value = rhsJSON.get(rhs_key);
                    if (rhs_value != null) {
                        // When an operator's value is "0" and the user lacks the key, 0 is written
                        // into the shared user object. From then on the missing attribute acts as
                        // zero for this and every later check.
                        if (rhs_value.toString().equals("0"))
                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key))
                                LiveOpsUser.getLiveOpsUser().put(operation_key, 0);
                    }

                    //ne operator
                    if (rhs_key.equals("$ne")) {
                        // Check operation type
                        try {
                            // The operand is tried as a date first, after turning "/" into "-". A
                            // ParseException on either side falls back to LiveOpsConditionChecker
                            // with "not_equal". An absent user key is only logged and leaves
                            // isReturn unchanged, so $ne passes for missing attributes.
                            Calendar rhs_cal_temp = Calendar.getInstance();
                            Calendar lhs_cal_temp = Calendar.getInstance();

                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                            } else {
                                rhs_cal_temp.setTime(DB_DATE_FORMAT.parse(rhsJSON.getString("$ne").replaceAll("\\/", "\\-")));
                                lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                                isReturn = (lhs_cal_temp.equals(rhs_cal_temp) ? false : true);
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch =%s >> UserValue: %s", operation_key, operation_value.toString(), String.valueOf(isReturn), LiveOpsUser.getLiveOpsUser().getString(operation_key)), 3, true);
                                if (!isReturn) {
                                    return false;
                                }
                            }
                        } catch (ParseException e1) {
                            // The fallback compares the raw JSON values, so numbers and non-date
                            // strings are handled by LiveOpsConditionChecker.
                            Object rhs_obj = rhsJSON.get("$ne");
                            Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                            isReturn = LiveOpsConditionChecker.isMatch(context, "not_equal", lhs_obj, rhs_obj);
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Object: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                            if (!isReturn) {
                                return false;
                            }
                        }

                    }
                    // GTE operation
                    else if (rhs_key.equals("$gte")) {
                        // Check operation type
                        try {
                            Calendar rhs_cal_temp = Calendar.getInstance();
                            Calendar lhs_cal_temp = Calendar.getInstance();
                            // Date comparison, inclusive of equality. If the operand is a date but
                            // the user key is missing, getString throws JSONException, which only
                            // the outer catch handles, and the check returns false.
                            rhs_cal_temp.setTime(DB_DATE_FORMAT.parse(rhsJSON.getString("$gte").replaceAll("\\/", "\\-")));
                            lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                            isReturn = (lhs_cal_temp.after(rhs_cal_temp) || lhs_cal_temp.equals(rhs_cal_temp));
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Date: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                            if (!isReturn) {
                                return false;
                            }
                        } catch (ParseException e1) {
                            try {

                                // A "0" threshold with an absent user key passes and moves to the
                                // next operator. If the key is absent and the threshold is not
                                // "0", nothing is compared and isReturn keeps its previous value.
                                Object rhs_obj = rhsJSON.get("$gte");
                                if (rhs_obj != null)
                                    if (rhs_obj.toString().equals("0"))
                                        if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                            isReturn = true;
                                            continue;
                                        }

                                if (!LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                    Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                                    isReturn = LiveOpsConditionChecker.isMatch(context, "greater_or_equal", lhs_obj, rhs_obj);
                                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                                    if (!isReturn) {
                                        return false;
                                    }
                                }
                            } catch (Exception e2) {
                                // Any other failure here is only logged, so isReturn keeps its
                                // previous value and the check is not failed by it.
                                Log.e("LiveOps", "Check $gte operation error: " + e2.getMessage());
                            }
                        }
                    }
                    // LTE operation
                    else if (rhs_key.equals("$lte")) {
                        // Check operation type
                        try {
                            Calendar rhs_cal_temp = Calendar.getInstance();
                            Calendar lhs_cal_temp = Calendar.getInstance();
                            // An absent user key fails $lte unless the operand is "0", which
                            // passes as if the attribute were zero.
                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                Object rhs_obj = rhsJSON.get("$lte");
                                if (rhs_obj != null)
                                    if (rhs_obj.toString().equals("0"))
                                        if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                            isReturn = true;
                                            continue;
                                        }
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                                return false;
                            } else {
                                rhs_cal_temp.setTime(DB_DATE_FORMAT.parse(rhsJSON.getString("$lte").replaceAll("\\/", "\\-")));
                                lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                                // Inclusive comparison: a user date equal to the operand passes.
                                isReturn = (lhs_cal_temp.before(rhs_cal_temp) || lhs_cal_temp.equals(rhs_cal_temp));
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Date: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                                if (!isReturn) {
                                    return false;
                                }
                            }
                        } catch (ParseException e1) {
                            Object rhs_obj = rhsJSON.get("$lte");
                            Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                            isReturn = LiveOpsConditionChecker.isMatch(context, "less_or_equal", lhs_obj, rhs_obj);
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                            if (!isReturn) {
                                return false;
                            }
                        }
                    }
                    // GT operation
                    else if (rhs_key.equals("$gt")) {
                        // Check operation type
                        try {
                            Calendar rhs_cal_temp = Calendar.getInstance();
                            Calendar lhs_cal_temp = Calendar.getInstance();
                            // The operand is parsed as given, and the comparison is strict: an
                            // equal instant fails.
                            rhs_cal_temp.setTime(DB_DATE_FORMAT.parse(rhsJSON.getString("$gt")));

                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                                return false;
                            } else {
                                lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                                isReturn = lhs_cal_temp.after(rhs_cal_temp);
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Date: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                                if (!isReturn) {
                                    return false;
                                }
                            }
                        } catch (ParseException e1) {
                            // If the user key is missing, get throws JSONException, and the outer
                            // catch turns that into false.
                            Object rhs_obj = rhsJSON.get("$gt");
                            Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                            isReturn = LiveOpsConditionChecker.isMatch(context, "greater", lhs_obj, rhs_obj);
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Object: key = %s; value=%s >> isMatch =%s >> UserValue: %s >> RHS: %s", operation_key, operation_value.toString(), String.valueOf(isReturn), String.valueOf(lhs_obj), String.valueOf(rhs_obj)), 3, true);
                            if (!isReturn) {
                                return false;
                            }
                        }
                    }
                    // LT operation
                    else if (rhs_key.equals("$lt")) {
                        // Check operation type
                        try {
                            Calendar rhs_cal_temp = Calendar.getInstance();
                            Calendar lhs_cal_temp = Calendar.getInstance();
                            // The operand is parsed as given, and the comparison is strict: the
                            // user date must be earlier, and an equal instant fails.
                            rhs_cal_temp.setTime(DB_DATE_FORMAT.parse(rhsJSON.getString("$lt")));

                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                                return false;
                            } else {
                                lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                                isReturn = lhs_cal_temp.before(rhs_cal_temp);
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Date: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                                if (!isReturn) {
                                    return false;
                                }
                            }
                        } catch (ParseException e1) {
                            Object rhs_obj = rhsJSON.get("$lt");
                            Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                            isReturn = LiveOpsConditionChecker.isMatch(context, "less", lhs_obj, rhs_obj);
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Generic: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                            if (!isReturn) {
                                return false;
                            }
                        }
                    }
                    //regex operator
                    else if (rhs_key.equals("$regex")) {
                        // Check operation type
                        isReturn = false;
                        // An invalid pattern throws PatternSyntaxException from compile, which the
                        // outer catch turns into false.
                        String regex_pattern = rhsJSON.getString("$regex");

                        if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                            return false;
                        } else {
                            Object lhs_obj = LiveOpsUser.getLiveOpsUser().get(operation_key);
                            if (lhs_obj instanceof String) {
                                String source_val = (String) lhs_obj;
                                Pattern r = Pattern.compile(regex_pattern);
                                // Now create matcher object.
                                Matcher m = r.matcher(source_val);

                                // find() matches anywhere in the string: the pattern "abc" matches
                                // "xabcx". Use ^ and $ for a whole-value match. A user value that
                                // is not a String fails the check.
                                if (m.find()) {
                                    isReturn = true;
                                }

                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Regex: Source_value and regex: " + source_val + " >> " + regex_pattern, 3, true);
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >>Type String: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);

                                if (!isReturn) {
                                    return false;
                                }
                            } else {
                                LiveOpsLogger.logging(dialogOpenner, "LiveOps", "REGEX OP: >> Not String type", 3, true);
                                return false;
                            }
                        }
                    }
                    // Exists operator
                    else if (rhs_key.equals("$exists")) {
                        boolean isExist_rhs = rhsJSON.getBoolean("$exists");
                        // has() counts a key whose value is JSON null as present, while the other
                        // operators use isNull and treat such a key as missing.
                        boolean isExist_lhs = LiveOpsUser.getLiveOpsUser().has(operation_key);

                        if (isExist_rhs == isExist_lhs) {
                            isReturn = true;
                        } else {
                            isReturn = false;
                        }
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EXIST OP >>Type All: key = %s; value=%s >> isMatch =%s", operation_key, operation_value.toString(), String.valueOf(isReturn)), 3, true);
                        if (!isReturn) {
                            return false;
                        }
                    }
                    //  Unknown operation
                    else {
                        // An unknown operator fails the whole key, even if the operators before it
                        // passed.
                        Log.e("LiveOps", "Where Condition >> JSONObject >> operation type not check: " + rhs_key);
                        return false;
                    }
                } // END FOR JSONObject iterator
            } else if (operation_value instanceof String) {//  Check <equal> operation
                // The same "0" rule applies to plain equality: an absent key is first filled with
                // 0.
                if (operation_value != null) {
                    if (operation_value.equals("0"))
                        if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                            LiveOpsUser.getLiveOpsUser().put(operation_key, 0);
                        }
                }

                // Check operation type
                try {
                    Calendar rhs_cal_temp = Calendar.getInstance();
                    Calendar lhs_cal_temp = Calendar.getInstance();

                    // When the operand parses as a date, the user value must also parse and be the
                    // same instant. An absent user key fails.
                    rhs_cal_temp.setTime(DB_DATE_FORMAT.parse((String) operation_value));

                    if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value), 3, true);
                        return false;
                    } else {
                        try {
                            lhs_cal_temp.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(operation_key))));
                            isReturn = lhs_cal_temp.equals(rhs_cal_temp);
                            LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Date: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }

                        if (!isReturn) {
                            return false;
                        }
                    }

                } catch (ParseException e) {//  value is not a date >> generic string
                    try {
                        // Case-sensitive exact string equality. An absent user key makes getString
                        // throw, which fails the check.
                        String rhs_str = (String) operation_value;
                        String lhs_str = LiveOpsUser.getLiveOpsUser().getString(operation_key);
                        isReturn = lhs_str.equals(rhs_str);
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type String: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                    } catch (Exception e2) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e2.getMessage(), 3, true);
                        //  Default value = false >> Not match >> EXIT;
                        return false;
                    }

                    if (!isReturn) {
                        return false;
                    }
                }
            } else if (operation_value instanceof Boolean) { // Check <equal> operation for BOOLEAN type
                try {
                    // An absent user key fails. getBoolean failing on an unsuitable value is
                    // caught below and also fails.
                    boolean rhs_boolean = (Boolean) operation_value;
                    if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Boolean: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, operation_value.toString()), 3, true);
                        return false;
                    }
                    boolean lhs_boolean = LiveOpsUser.getLiveOpsUser().getBoolean(operation_key);
                    if (lhs_boolean == rhs_boolean) {
                        isReturn = true;
                    } else {
                        isReturn = false;
                    }

                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Boolean: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                    if (!isReturn) {
                        return false;
                    }
                } catch (Exception e2) {
                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e2.getMessage(), 3, true);
                    //  Default value = false >> Not match >> EXIT;
                    return false;
                }
            } else if (operation_value instanceof Integer) { // Check <equal> operation type
                try {
                    if (operation_value != null) {
                        // The "0" insertion runs before the null test. So {"level":0} with no
                        // level attribute writes 0 and then passes as 0 == 0.
                        if (operation_value.toString().equals("0"))
                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsUser.getLiveOpsUser().put(operation_key, 0);
                            }
                    }
                    int rhs_int = (Integer) operation_value;

                    if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Integer: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, String.valueOf(operation_value)), 3, true);
                        return false;
                    }
                    int lhs_int = LiveOpsUser.getLiveOpsUser().getInt(operation_key);
                    if (lhs_int == rhs_int) {
                        isReturn = true;
                    } else {
                        isReturn = false;
                    }

                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Integer: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                    if (!isReturn) {
                        return false;
                    }
                } catch (Exception e2) {
                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e2.getMessage(), 3, true);
                    //  Default value = false >> Not match >> EXIT;
                    return false;
                }
            } else if (operation_value instanceof Long) {// Check <equal> operation for LONG type
                try {
                    if (operation_value != null) {
                        if (operation_value.toString().equals("0"))
                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsUser.getLiveOpsUser().put(operation_key, 0);
                            }
                    }
                    long rhs_long = (Long) operation_value;
                    if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Long: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, String.valueOf(operation_value)), 3, true);
                        return false;
                    }
                    long lhs_long = LiveOpsUser.getLiveOpsUser().getLong(operation_key);
                    if (lhs_long == rhs_long) {
                        isReturn = true;
                    } else {
                        isReturn = false;
                    }

                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Long: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                    if (!isReturn) {
                        return false;
                    }
                } catch (Exception e2) {
                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e2.getMessage(), 3, true);
                    //  Default value = false >> Not match >> EXIT;
                    return false;
                }
            } else if (operation_value instanceof Double) { // Check <equal> operation for DOUBLE type
                try {
                    if (operation_value != null) {
                        if (operation_value.toString().equals("0"))
                            if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                                LiveOpsUser.getLiveOpsUser().put(operation_key, 0);
                            }
                    }
                    // Exact double equality: the two values must be identical for the check to
                    // pass.
                    double rhs_double = (Double) operation_value;
                    if (LiveOpsUser.getLiveOpsUser().isNull(operation_key)) {
                        LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Double: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", operation_key, String.valueOf(operation_value)), 3, true);
                        return false;
                    }
                    double lhs_double = LiveOpsUser.getLiveOpsUser().getDouble(operation_key);
                    if (lhs_double == rhs_double) {
                        isReturn = true;
                    } else {
                        isReturn = false;
                    }
                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Double: key = %s; value=%s >> isMatch =%s", operation_key, operation_value, String.valueOf(isReturn)), 3, true);
                    if (!isReturn) {
                        return false;
                    }
                } catch (Exception e2) {
                    LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: " + e2.getMessage(), 3, true);
                    //  Default value = false >> Not match >> EXIT;
                    return false;
                }
            } else {
                // Other value types, such as arrays or JSON null, are logged and fail the check.
                try {
                    Log.e("LiveOps", "Uncheck where condition: Key = " + operation_key + " value = " + operation_value.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            // Reached only when every operator, or the single equality test, has passed.
            return isReturn;

        } catch (Exception e) {
            // Any other exception, such as a JSONException from a missing user key, makes the key
            // fail.
            Log.e("LiveOps", "Where Condition >> JSONOjbject >> Parser Error:" + e.getMessage());
            return false;
        }

    }

    /**
     * Every top-level key must pass, which makes the whole clause an AND. "$or" needs one key of
     * one array element to pass, and "$and" needs every key of every element to pass. Any other
     * key is handed to singleJSONObjectCheck.
     */
    private static boolean isUserMatch(Context context, String whereCondition_str) {
        // Without a user object every campaign fails the where check, even one with no condition.
        if (LiveOpsUser.getLiveOpsUser() == null) {
            Log.e("LiveOps", "LiveOpsUser is null. Make sure to call IgawCommon.setUserId()");
            return false;
        }

        if (whereCondition_str.isEmpty()) {
            return true;
        }

        try {
            //Take the part from the first "{" to the last "}"
            whereCondition_str = whereCondition_str.substring(whereCondition_str.indexOf("{"), whereCondition_str.lastIndexOf("}") + 1);
            JSONObject where_obj = new JSONObject(whereCondition_str);

            for (Iterator where_keys = where_obj.keys(); where_keys.hasNext(); ) {
                String operation_key = (String) where_keys.next();
                Object operation_value = where_obj.get(operation_key);

                LiveOpsLogger.logging(context, "LiveOps", String.format("Where Condition Check Start: key =%s; value=%s;", operation_key, operation_value.toString()), 3, true);
                // An empty $or array skips this block and passes. For [{"a":1},{"b":2}] with a = 5
                // and b = 2, the second element passes and the result is true.
                if (operation_key.equals("$or")) {
                    boolean isOrCheckOk = false;
                    JSONArray orObj = where_obj.getJSONArray("$or");
                    int jsonArr_length = orObj.length();

                    if (jsonArr_length > 0) {
                        for (int indx = 0; indx < jsonArr_length; indx++) {
                            Object temp = orObj.get(indx);
                            // An element that is not an object fails the whole condition at once.
                            if (temp instanceof JSONObject) {
                                JSONObject tempJSON = (JSONObject) temp;
                                for (Iterator tempJSON_keys = tempJSON.keys(); tempJSON_keys.hasNext(); ) {
                                    String tempJSON_key = (String) tempJSON_keys.next(); //  NOTE <key> is string
                                    Object tempJSON_value = tempJSON.get(tempJSON_key); //  NOTE <value> is string, boolean, number, ...
                                    LiveOpsLogger.logging(context, "LiveOps", "Where >> $OR: Checking <key;value> :" + tempJSON.toString(), 3, true);
                                    // The break only leaves this element's key loop. Later
                                    // elements are still checked, which can still write zeros into
                                    // the user object, but the result stays true.
                                    if (singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)) {
                                        isOrCheckOk = true;
                                        break;
                                    }
                                }
                            } else {
                                Log.e("LiveOps", "Error >> OR condition type unknown:" + temp.toString());
                                return false;
                            }
                        }

                        // END FOR $OR array. END
                        if (!isOrCheckOk) {
                            LiveOpsLogger.logging(context, "LiveOps", "Where >> $OR: False. This device not match this user group.", 2, true);
                            return false;
                        } else {
                            LiveOpsLogger.logging(context, "LiveOps", "Where >> $OR: True. Pass!", 2, true);
                        }
                    }

                } else if (operation_key.equals("$and")) {
                    // An empty $and array sets no restriction. Otherwise the first failing key of
                    // any element fails the whole condition.
                    JSONArray andObj = where_obj.getJSONArray("$and");
                    int jsonArr_length = andObj.length();

                    if (jsonArr_length > 0) {
                        // FOR $AND array
                        for (int indx = 0; indx < jsonArr_length; indx++) {
                            Object temp = andObj.get(indx);
                            if (temp instanceof JSONObject) {
                                JSONObject tempJSON = (JSONObject) temp;
                                for (Iterator tempJSON_keys = tempJSON.keys(); tempJSON_keys.hasNext(); ) {
                                    String tempJSON_key = (String) tempJSON_keys.next(); //  NOTE <key> is string
                                    Object tempJSON_value = tempJSON.get(tempJSON_key); //  NOTE <value> is string, boolean, number, ...
                                    LiveOpsLogger.logging(context, "LiveOps", "Where >> $AND: Checking <key;value> :" + tempJSON.toString(), 3, true);
                                    if (!singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)) {
                                        LiveOpsLogger.logging(context, "LiveOps", String.format("Where >> $AND: False >> Not match >> At key =%s; value=%s;", tempJSON_key, tempJSON_value.toString()), 2, true);
                                        return false;
                                    } else {
                                        LiveOpsLogger.logging(context, "LiveOps", String.format("Where >> $AND: True >>  At key =%s; value=%s; >> Next ", tempJSON_key, tempJSON_value.toString()), 2, true);
                                    }
                                }

                                // IF ALL <KEY;VALUE> AT THIS OBJECT ARE CHECKED PASSED>> NEXT
                            } else {
                                Log.e("LiveOps", "Error: AND condition type unknown:" + temp.toString());
                                return false;
                            }
                        }
                    }

                } else {// #GENERIC CONDITION
                    // A plain key is checked directly, and the first failure ends the evaluation.
                    if (!singleJSONObjectCheck(dialogOpenner, operation_key, operation_value)) {
                        LiveOpsLogger.logging(context, "LiveOps", "Where >> GENERIC: False. This device not match", 2, true);
                        return false;
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps", "Where >> GENERIC: True >> Next", 2, true);
                    }
                }
            } // END FOR JSON KEY ITERATOR >> ALL CHECKED > PASS AND RETURN TRUE

            // Reached only when every top-level key has passed.
            return true;

        } catch (JSONException e1) {
            e1.printStackTrace();

            // Malformed JSON in the condition or a bad "$or"/"$and" value fails the campaign
            // instead of showing it.
            LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Interate where_keys error:" + e1.getMessage(), 0, true);
            return false;
        }
    }

    /**
     * Created once with the first Context passed in and the cache name "imagecache". Later calls
     * return the same instance and ignore their Context.
     */
    public static ImageDownloader getImageDownloader(Context context) {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader(context, "imagecache");
        }
        return imageDownloader;
    }

    /**
     * Shows a campaign as a full-screen dialog on the given activity. The foreground test runs
     * first because releaseMemoryLeak, its failure path, must still find the old dialog to dismiss
     * and clean up.
     */
    public static void showPopup(final Activity activity, final int placementType, final String spaceId, final LiveOpsPopupCampaign campaign, final LiveOpsDeepLinkEventListener callback) {
        try {
            //  Call before popupDialog null check.
            if (!LiveOpsUtils.isForeground(activity)) {
                Log.i("LiveOps", "Skipping showPopup API because caller Activity looses foreground");
                // Clears every static reference, including the campaign list and opener, so a
                // later restorePopupForUnity has nothing to restore.
                releaseMemoryLeak();
                return;
            }

            if (popupDialog != null) {
                if (popupDialog.isShowing()) {
                    popupDialog.dismiss();
                }
            }
            // A new dialog is built for every call. The previous one has already been dismissed
            // above.
            popupDialog = new LiveOpsPopup(activity, placementType, spaceId, campaign, callback);

            //use full screen on all device
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // The dialog's own attributes are copied so that only width and height change to fill
            // the screen.
            lp.copyFrom(popupDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; //Modify to have 100% width for full screen
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            // Foreground is checked again just before show(), so a dialog is not attached to an
            // activity that lost the foreground while it was being built.
            if (popupDialog != null && LiveOpsUtils.isForeground(activity)) {
                popupDialog.getWindow().setAttributes(lp);
                popupDialog.show();
            } else {
                Log.w("LiveOps", "IgwaLiveOps: Invalid state!");
            }

        } catch (Exception e) {
            // Every exception from building or showing the dialog is logged and swallowed, and the
            // static fields keep whatever state they had.
            Log.w("LiveOps", "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Does not dismiss the dialog. It clears the shared web view reference and asks the dialog's
     * contents provider to run checkPopupState.
     */
    public static void closePopup() {
        if (popupDialog != null) {
            LiveDialogContentsCreator.popup_webview = null;
            if (popupDialog.contentsProvider != null) {
                popupDialog.contentsProvider.checkPopupState();
            }
        }
    }

    /**
     * Hides the dialog but keeps the dialog, campaign list and opener, so restorePopupForUnity can
     * show the same dialog again.
     */
    public static void backupPopupForUnity() {
        if (popupDialog != null) {
            if (popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        }
    }

    public static void restorePopupForUnity() {
        // Restores only while a dialog exists, the campaign list (possibly empty, when the last
        // campaign is the one hidden) and the opener are set. A dialog that is already showing is
        // logged as an error and not shown twice.
        if (popupDialog != null && currentPopupCpList != null && dialogOpenner != null) {
            if (popupDialog.isShowing()) {
                Log.e("LiveOps", "LiveOps Unity >> Please call IgaworksUnityPluginAOS.LiveOps.pause() on OnApplicationPause()");
            } else {
                LiveOpsLogger.logging(dialogOpenner.getApplicationContext(), "LiveOps", "Unity >> restore popup", 3, true);
                popupDialog.show();
            }
        }
    }

    /**
     * Saves the server's popupSpaces text for getSpaceInfo. Returns false for a null response, a
     * missing "popupSpaces" key, a non-zero code or any parse error, including a missing "code" or
     * "revision".
     */
    public static boolean storePopUpSpaces2SP(Context context, String jsonResponse) {
        boolean isSuccess = true;

        JSONObject jobj;
        int resultCode = 0;
        String popUpSpaces = "";
        int local_revision = 0;
        int revision = 0;

        if (jsonResponse == null) {
            return false;
        }

        try {
            jobj = new JSONObject(jsonResponse);
            resultCode = jobj.getInt("code");
            revision = jobj.getInt("revision");

            if (jobj.has("popupSpaces")) {
                popUpSpaces = jobj.getString("popupSpaces");

                if (resultCode == 0) { //Success
                    // check and Update popupSpaces config
                    local_revision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context);

                    // Any revision different from the local one is written, downgrades included.
                    // With local 5: 5 writes nothing and still returns true, 6 or 4 is written,
                    // and 0 is never written because of the positive check.
                    if (revision != local_revision) {
                        //update
                        if (revision > 0) {
                            LiveOpsCommonDAO.getInstance().setPopUpSpaces(context, popUpSpaces);
                            LiveOpsCommonDAO.getInstance().setPopupInfoRevision(context, revision);
                        }
                    }
                } else {
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "storePopUpSpaces2SP >> JSONObject Parser Error: " + e.getMessage());
            isSuccess = false;
        }

        return isSuccess;
    }
}
