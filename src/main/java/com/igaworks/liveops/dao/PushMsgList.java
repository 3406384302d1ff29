/*
 * Stores received push messages in the private SharedPreferences file "pushMsgList", one entry per
 * conversion key, each holding a JSON string of ck, sck, receive_time, title and msg.
 * addPushMsg2List also remembers the latest ck in memory for getLastConversion. getPushMsgList
 * returns all stored JSON strings, and clearPushMsgList empties the file on a background executor.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgList {

    public final static String PUSH_MSG_LIST = "pushMsgList";
    /**
     * Held only in memory and never reloaded from the preferences file, so a new process starts
     * without the last key.
     */
    private static String lastConversionKey = "";

    public static SharedPreferences getPushMsgSP(Context context){
        return context.getSharedPreferences(PUSH_MSG_LIST, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class together with getLastConversion. Because ck is the preference key,
     * a repeated ck replaces the earlier message. If building the JSON fails, the method returns
     * without saving, but lastConversionKey has already changed.
     */
    public static synchronized void addPushMsg2List(Context context, String ck, String sck, long receive_time, String title, String msg){
        lastConversionKey = ck;//마지막 conversion key 저장

        //add SharedPreference
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("ck", ck);
            jsonEvent.put("sck", sck);
            jsonEvent.put("receive_time", receive_time);
            jsonEvent.put("title", title);
            jsonEvent.put("msg", msg);
        } catch (JSONException e) {
            Log.e("LiveOps", "Failed addPushMsg2List. " + e.getMessage());
            e.printStackTrace();
            return;
        }
        SharedPreferences.Editor edt = getPushMsgSP(context).edit();
        edt.putString(ck, jsonEvent.toString());
        // commit writes to disk before this method returns.
        edt.commit();
    }

    public static ArrayList<String> getPushMsgList(Context context){
        ArrayList list;
        try {
            // The cast holds because this class only stores strings. The map promises no order, so
            // callers must sort by receive_time themselves. Any error yields an empty list, never
            // null.
            Collection<String> c = (Collection<String>)getPushMsgSP(context).getAll().values();
            list= new ArrayList(c);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("LiveOps", "getPushMsgList Error: "+e.getMessage());
            list = new ArrayList();
        }
        return list;
    }

    public static void clearPushMsgList(final Context context){
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edt = getPushMsgSP(context).edit();
                    edt.clear();
                    // The clear is queued on the executor and applied asynchronously, so an
                    // immediate getPushMsgList can still see the old entries.
                    edt.apply();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public static synchronized String getLastConversion() { //마지막 conversion key 반환
        return lastConversionKey;
    }
}
