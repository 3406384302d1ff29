/*
 * Persists one pending conversion — conversion key, sub key and retry count — in the
 * SharedPreferences file "LiveOps_Restore_Conversion" so it can be sent again later. backup
 * overwrites the stored pair and raises the retry count, clear removes everything, and needRestore
 * reports whether anything is stored. A singleton caches the preferences and one shared Editor,
 * and both write paths run on new threads, one at a time.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.liveops.utils.LiveOpsLogger;

import java.util.Collection;

public class RestoreUpdateConversionDAO {
    public final static String RESTORE_UPDATE_CONVERSION_SP = "LiveOps_Restore_Conversion";
    public final static String CONVERSION_KEY = "conversion_key";
    public final static String SUB_CONVERSION_KEY = "sub_conversion_key";
    public final static String RETRY_TIME_KEY = "retry_time_key";


    private static RestoreUpdateConversionDAO singleton;

    private RestoreUpdateConversionDAO() {
    }

    public static RestoreUpdateConversionDAO getInstance() {
        if (singleton == null) {
            singleton = new RestoreUpdateConversionDAO();
        }
        return singleton;
    }

    private SharedPreferences restore_conversion_SP;
    /**
     * A single Editor is reused across calls, so backup and clear both write through this same
     * object.
     */
    private SharedPreferences.Editor edt_resotre_conversion;

    private SharedPreferences getSharedPreferences(Context context){
        if(restore_conversion_SP == null)
            restore_conversion_SP = context.getSharedPreferences(RESTORE_UPDATE_CONVERSION_SP, Context.MODE_PRIVATE);
        return restore_conversion_SP;
    }
    private SharedPreferences.Editor getEditor(Context context){
        if(edt_resotre_conversion == null)
            edt_resotre_conversion = getSharedPreferences(context).edit();
        return edt_resotre_conversion;
    }

    /**
     * Returns true when any key exists, including when only the retry count is stored.
     */
    public boolean needRestore(Context context){
        Collection<?> conversionCol = getSharedPreferences(context).getAll().values();
        return (conversionCol.size() > 0);
    }

    public int getRetryTime(Context context) {
        return getSharedPreferences(context).getInt(RETRY_TIME_KEY, 0);
    }

    /**
     * Returns -101 when no conversion has been backed up; getSubCK uses the same default.
     */
    public long getCK(Context context){
        return getSharedPreferences(context).getLong(CONVERSION_KEY, -101);
    }

    public long getSubCK(Context context){
        return getSharedPreferences(context).getLong(SUB_CONVERSION_KEY, -101);
    }

    /**
     * Only the latest ck and sub_ck are kept. The count is read and then raised, so a stored 2
     * becomes 3, and 3 is what gets logged.
     */
    public void backup(final Context context, final long ck, final long sub_ck){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retryTime;
                synchronized (RestoreUpdateConversionDAO.this) {
                    retryTime = getRetryTime(context);
                    getEditor(context).putInt(RETRY_TIME_KEY, ++retryTime);
                    getEditor(context).putLong(CONVERSION_KEY, ck);
                    getEditor(context).putLong(SUB_CONVERSION_KEY, sub_ck);
                    getEditor(context).commit();
                }

                LiveOpsLogger.logging(context, "LiveOps",
                        "Retry send conversion >> retry time: " + retryTime,
                        3, true);
            }
        }).start();
    }

    public void clear(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The retry count is removed as well, so the next backup stores 1.
                synchronized (RestoreUpdateConversionDAO.this) {
                    getEditor(context).clear().commit();
                }
                LiveOpsLogger.logging(context, "LiveOps",
                        "Clear conversion cached", 3, true);
            }
        }).start();
    }

}
