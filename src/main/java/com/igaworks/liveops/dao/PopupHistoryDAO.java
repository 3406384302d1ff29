/*
 * Keeps per-campaign popup display history in the SQLite table PopupCpHistory, with one row per
 * space key and campaign id pair. getDAO builds a single shared instance whose constructor
 * registers an open helper for "livepopup.db" with PopupHistoryDBManager. Every operation then
 * takes its database from that manager and calls closeDatabase when it is done. Reads and
 * clearPopupImpressionPerSession run on the caller's thread. Insert, the count update, the
 * show-today option and the conversion flag each start a new thread and return at once, so a read
 * made right after one of them may not see its change yet.
 */
package com.igaworks.liveops.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;

public class PopupHistoryDAO {

    /**
     * These 0/1 values serve as the integer flags for all three flag columns, not only
     * show_today_only; for example, isDoConversionTrue is set with isShowTodayTrue.
     */
    public final static int isShowTodayFalse = 0;
    public final static int isShowTodayTrue = 1;

    /**
     * Created on the first getDAO call and reused afterwards, so only the first caller's Context
     * reaches the open helper.
     */
    private static PopupHistoryDAO mPopupHistoryDAO = null;

    /**
     * Besides returning the shared DAO, this stores the context in CommonFrameworkImpl when it has
     * none. The logging calls and updateShowTodayOption read the context from there.
     */
    public static PopupHistoryDAO getDAO(Context context) {
        if (mPopupHistoryDAO == null)
            mPopupHistoryDAO = new PopupHistoryDAO(context);

        if (CommonFrameworkImpl.getContext() == null)//CommonFrameworkImpl.getContext()에 Context 입력
            CommonFrameworkImpl.setContext(context);

        return mPopupHistoryDAO;
    }

    private PopupHistoryDAO(Context context) {
        try {
            // Schema version 4 is passed to the helper. Any exception is printed and swallowed, so
            // the DAO is still returned even if the manager was not initialized.
            PopupHistoryDBManager.initializeInstance(new PopupCampaignDBOpenHelper(context, PopupCampaignDBOpenHelper.DATABASE_NAME, null, PopupCampaignDBOpenHelper.DATABASE_VERSION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 캠페인 키와 스페이스 키를 통해 한건의 캠페인 및 이력 데이터를 불러옵니다.
     *
     * @param campaginKey   한건의 캠페인 데이터 키
     * @param spaceKey      참조된 데이터 소스의 키
     * @return 해당 캠페인 히스토리를 PopupHistoryModel 타입으로 반환합니다.
     */
    public PopupHistoryModel getSingleCampaignHistory(String spaceKey, String campaginKey) {
        // Arguments arrive as space key first, then campaign key, which is the reverse of the
        // order in the doc comment.
        SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

        Cursor c = null;
        PopupHistoryModel cpHisModel = null;
        try {
            // Columns are read below by position, so this array's order must match the getters:
            // index 0 is _id, through index 11, which is previous_start_session_time.
            Cursor cursor = db.query(true, "PopupCpHistory",
                    new String[]{"_id", "space_key", "campaign_id", "notice_count", "last_time_shown",
                            "today_notice_history", "show_today_only", "isDoConversionTrue", "is_first_time_impresssion", "noticeSessionCount", "previous_sessionIndex", "previous_start_session_time"},
                    "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceKey), String.valueOf(campaginKey)}, null, null, null, null);

            c = cursor;

            // On an empty result cpHisModel stays null, so null means that no history row exists
            // for the pair.
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {

                if (c != null) {
                    c.moveToFirst();
                }

                cpHisModel = new PopupHistoryModel();
                // _id is read as a string and parsed to int.
                cpHisModel.setKey(Integer.parseInt(cursor.getString(0)));
                cpHisModel.setSpace_key(cursor.getString(1));
                cpHisModel.setCampaign_id(cursor.getString(2));
                cpHisModel.setNotice_count(cursor.getInt(3));
                cpHisModel.setLast_time_shown(cursor.getString(4));
                cpHisModel.set_notice_history(cursor.getString(5));
                cpHisModel.setIsShowTodayOption(cursor.getInt(6));
                cpHisModel.setIsDoConversionTrue(cursor.getInt(7));
                cpHisModel.setIsFirstTimeImpression(cursor.getInt(8));
                cpHisModel.set_notice_session_count(cursor.getInt(9));
                cpHisModel.setPrevious_sessionIndex(cursor.getInt(10));
                // The session start time is stored as a long, unlike the int counters before it.
                cpHisModel.setPrevious_start_session_time(cursor.getLong(11));

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                // The database is released only after the row has been copied into the model.
                PopupHistoryDBManager.getInstance().closeDatabase();
                IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Get campaign history at spaceKey = " + spaceKey + " and campaginKey = " + campaginKey, 2, true);
            }
            else {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                PopupHistoryDBManager.getInstance().closeDatabase();
                IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Result is NULL when Getting campaign history at spaceKey = " + spaceKey + " and campaginKey = " + campaginKey, 2, true);

            }

        } catch (Exception e) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            e.printStackTrace();
            // An error also returns null, so callers cannot tell a failed read from a missing row.
            Log.e("LiveOps", "Error: " + e.getMessage());
            PopupHistoryDBManager.getInstance().closeDatabase();
            cpHisModel = null;
        }

        return cpHisModel;
    }

    /**
     * 캠페인 한건에 대한 히스트값을 로컬 DB에 저장합니다.
     */
    public void insertSingleCpHistory(final String spaceId, final String campaignId, final String last_time_shown, final String notice_history) {
        // Runs on a new thread, so the row may not exist yet when this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

                try {
                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put("space_key", spaceId);
                    newTaskValues.put("campaign_id", campaignId);
                    // A new row records the first display: both the total and the per-session
                    // counts start at 1.
                    newTaskValues.put("notice_count", 1);
                    newTaskValues.put("last_time_shown", last_time_shown);
                    newTaskValues.put("today_notice_history", notice_history);
                    // The initial flags are show_today_only = 1, isDoConversionTrue = 0 and
                    // is_first_time_impresssion = 1.
                    newTaskValues.put("show_today_only", isShowTodayTrue);//default true
                    newTaskValues.put("isDoConversionTrue", isShowTodayFalse); //default false
                    newTaskValues.put("is_first_time_impresssion", isShowTodayTrue);//default true

                    newTaskValues.put("noticeSessionCount", 1);
                    // The session index and start time are read from the PushServiceImpl static
                    // fields when the thread runs, not when the method is called.
                    newTaskValues.put("previous_sessionIndex", PushServiceImpl.sessionIndex);
                    newTaskValues.put("previous_start_session_time", PushServiceImpl.startSessionTime);
                    long resultInsert = db.insert("PopupCpHistory", null, newTaskValues);
                    // insert returns the new row id or -1 on failure, so any positive id counts as
                    // success.
                    if (resultInsert > 0) {
                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successful added campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId, 2, true);
                    } else
                        Log.e("LiveOps", "Fail to add campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
                    PopupHistoryDBManager.getInstance().closeDatabase();
                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }
            }
        }).start();
    }

    /**
     * 캠페인 한건에 대한 히스토리 값을 로컬 DB에 갱신합니다.
     *
     * @param notice_count   누적 게시횟수
     * @param last_time_shown   해당 캠페인 최종 게시 일자
     */
    public void updateSingleCpHistory(final String spaceId, final String campaignId, final int notice_count, final String last_time_shown, final String notice_history, final int notice_in_this_session) {
        // The counts are overwritten with the caller's values rather than incremented here, so the
        // caller computes the new totals. The flag columns are left untouched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();
                try {
                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put("notice_count", notice_count);
                    newTaskValues.put("last_time_shown", last_time_shown);
                    newTaskValues.put("today_notice_history", notice_history);

                    newTaskValues.put("noticeSessionCount", notice_in_this_session);
                    newTaskValues.put("previous_sessionIndex", PushServiceImpl.sessionIndex);
                    newTaskValues.put("previous_start_session_time", PushServiceImpl.startSessionTime);

                    // Success requires exactly one matched row. A missing row (0) is only logged,
                    // and no row is inserted in its place.
                    long resultUpdate = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});
                    if (resultUpdate == 1) {
                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId, 2, true);
                    } else
                        Log.e("LiveOps", "Error when Updating campaign history at spaceKey = " + spaceId + ", campaignkey = " + campaignId);

                    PopupHistoryDBManager.getInstance().closeDatabase();
                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }
            }
        }).start();
    }

    /**
     * 캠페인 한건에 대한 하루 보지 않기옵션을 로컬 DB에 갱신합니다.
     */
    public void updateShowTodayOption(final String spaceId, final String campaignId, final int showTodayOption) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A context is needed because the row is first looked up through getDAO. Without
                // one, the method only warns and stores nothing.
                if (CommonFrameworkImpl.getContext() == null) {
                    Log.w("LiveOps", "Context is null. Pls check your IgawCommon SDK integration code");

                } else {
                    // This is an existence check. getSingleCampaignHistory releases the database
                    // on its found path, and the database is taken again just below.
                    PopupHistoryModel history = PopupHistoryDAO.getDAO(CommonFrameworkImpl.getContext()).getSingleCampaignHistory(spaceId, campaignId);

                    // If no history row exists, the option is dropped instead of creating a row.
                    if (history != null) {
                        SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();
                        try {
                            ContentValues newTaskValues = new ContentValues();
                            newTaskValues.put("show_today_only", showTodayOption);
                            long resultUpdate = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});
                            if (resultUpdate == 1) {
                                LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated shownOnlyToday Option to " + ((showTodayOption == 1) ? "True" : "False") + "  at spaceKey = " + spaceId + ", campaignkey = " + campaignId, 2, true);
                            } else
                                Log.w("LiveOps", "Error when Updating shownOnlyToday Option to " + ((showTodayOption == 1) ? "True" : "False") + " at spaceKey = " + spaceId + ", campaignkey = " + campaignId);

                            PopupHistoryDBManager.getInstance().closeDatabase();
                        } catch (Exception e) {
                            Log.e("LiveOps", "Error: " + e.getMessage());
                            PopupHistoryDBManager.getInstance().closeDatabase();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sets isDoConversionTrue to 1 using the isShowTodayTrue constant. Nothing in this class sets
     * it back to 0.
     */
    public void updateDoConversionTrueCol(final String spaceId, final String campaignId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();
                try {
                    ContentValues newTaskValues = new ContentValues();
                    newTaskValues.put("isDoConversionTrue", isShowTodayTrue);
                    long resultUpdate = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});
                    if (resultUpdate == 1) {
                        LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully Updated DO_CONVERSION_TRUE at spaceKey = " + spaceId + ", campaignkey = " + campaignId, 2, true);
                    } else
                        Log.e("LiveOps", "Error when Updating DO_CONVERSION_TRUE Option at spaceKey = " + spaceId + ", campaignkey = " + campaignId);

                    PopupHistoryDBManager.getInstance().closeDatabase();
                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage());
                    PopupHistoryDBManager.getInstance().closeDatabase();
                }
            }
        }).start();
    }


    /**
     * Unlike the other writers, this blocks the caller. It zeroes only noticeSessionCount and
     * keeps the total notice_count.
     */
    public void clearPopupImpressionPerSession(final String spaceId, final String campaignId) {
        SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();

        try {
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put("noticeSessionCount", 0);
            long resultUpdate = db.update("PopupCpHistory", newTaskValues, "space_key=? AND campaign_id=?", new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});
            if (resultUpdate == 1) {
                LiveOpsLogger.logging(CommonFrameworkImpl.getContext(), "LiveOps", "Successfully clearPopupImpressionPerSession at spaceKey = " + spaceId + ", campaignkey = " + campaignId, 2, true);
            } else
                Log.e("LiveOps", "Error on clearPopupImpressionPerSession() at spaceKey = " + spaceId + ", campaignkey = " + campaignId);
            PopupHistoryDBManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Log.e("LiveOps", "Error: " + e.getMessage());
            PopupHistoryDBManager.getInstance().closeDatabase();
        }

    }


}
