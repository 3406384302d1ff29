/*
 * Builds a query against one server-side collection and runs it in the background, returning typed
 * objects through callbacks. Callers first set ordering, paging and filter conditions, which
 * collect in instance fields and in one JSON "where" object keyed by column. Next,
 * findInBackground or getInBackground reads the app key from the manifest meta-data and turns that
 * state into a single JSON request for the shared BackendRequestManager. The response handler
 * checks the result code, builds one instance of the query's class per returned row and reports
 * either the objects or an exception through the callback stored on the query.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results are built reflectively from objectClass, so the class given to the factory decides the
 * runtime type of every returned object.
 */
public class LiveOpsQuery<T extends LiveOpsObject> {
	
	private Class<T> objectClass;
	/**
	 * Sent as the request "id" and stamped on every object built from the reply.
	 */
	private String className ="";

	
	
	/**
	 * Zero or below counts as unset, because limit and skip are written into the request only when
	 * greater than zero.
	 */
	private int limitNumber = 0;
	private int skipNumber = 0;
	private String orderByCol = "";
	/**
	 * Each condition method stores one key per column, so a later condition on the same column
	 * replaces the earlier one; whereGreaterThan("age",1) followed by whereLessThan("age",9)
	 * leaves only {"age":{"$lt":9}}.
	 */
	private JSONObject whereObj;
	/**
	 * Kept on the instance because the anonymous response handlers read these fields, not the
	 * method parameters, so a second call on the same query before the first reply arrives changes
	 * which callback that reply reaches.
	 */
	private GetInBackgroundCallback<T> callback;
	private FindInBackgroundCallBack<T> findInBG_cb;
	
	
	
	private LiveOpsQuery(Class<T> objectClass , String name)
	{
		this.objectClass = objectClass;
		this.className = name;
		this.whereObj = new JSONObject();
	}


	/**
	 * The collection name is the class's simple name, so a class GameScore queries the collection
	 * "GameScore".
	 */
	public static<T extends LiveOpsObject> LiveOpsQuery<T> getQuery(Class<T> objectClass) {
		
		String name = objectClass.getSimpleName();
		
		return new LiveOpsQuery<T>(objectClass , name);
	}
	
	/**
	 * Results come back as plain LiveOpsObject instances tagged with the given name.
	 */
	public static LiveOpsQuery<LiveOpsObject> getQuery(String className) {
		
		return new LiveOpsQuery<LiveOpsObject>(LiveOpsObject.class, className);
	}
	
	/**
	 * Targets the "_User" collection and builds its results as LiveOpsUser.
	 */
	public static LiveOpsQuery<LiveOpsUser> getQuery() {
		
		return new LiveOpsQuery<LiveOpsUser>(LiveOpsUser.class, "_User");
	}
	
	/**
	 * Needs an accessible no-argument constructor; if it fails, the exception is thrown inside the
	 * response handlers, which catch it and report "JSON convert error!".
	 */
	private T createInstance() throws InstantiationException, IllegalAccessException
	{
		return this.objectClass.newInstance();
	}
	
	
	public void orderDescending(String column)
	{
		// A leading minus marks descending order, so orderDescending("score") sends "-score"; only
		// one ordering is kept, and each order call overwrites the previous one.
		orderByCol = "-"+column;
	}
	
	public void orderDescendingByCreateTime()
	{
		orderByCol = "-createdAt";
	}
	
	public void orderDescendingByUpdateTime()
	{
		orderByCol = "-updatedAt";
	}
	
	public void orderAscendingByCreateTime()
	{
		orderByCol = "createdAt";
	}
	
	public void orderAscendingByUpdateTime()
	{
		orderByCol = "updatedAt";
	}
	
	public void orderAscending(String column)
	{
		orderByCol = column;
	}
	
	public void setLimit(int numberOfResult)
	{
		limitNumber = numberOfResult;
	}
	
	public void setSkip(int numberOfSkip)
	{
		skipNumber = numberOfSkip;
	}
	
	/**
	 * The value itself becomes the column's entry, which expresses a plain equality match with no
	 * operator object.
	 */
	public void whereEqualTo(String col,String condition)
	{
		try {
			whereObj.put(col, condition);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void whereEqualTo(String col,Object condition)
	{
		try {
			whereObj.put(col, condition);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void whereNotEqualTo(String col,String condition)
	{
		JSONObject condObj = new JSONObject();
		try {
			// Inequality is wrapped in an operator object, giving {"col":{"$ne":value}}.
			condObj.put("$ne", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereNotEqualTo(String col,Object condition)
	{
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$ne", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereContains(String col,String substring)
	{
		JSONObject condObj = new JSONObject();
		try {
			// The substring is joined into the pattern as is, so regex metacharacters in it keep
			// their regex meaning; "ab" produces the pattern "^.*ab.*".
			String ss = "^.*" + substring + ".*";
			
			condObj.put("$regex", ss);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereExists(String col)
	{
		JSONObject condObj = new JSONObject();
		try {
			// Existence tests send a boolean under "$exists": true here, false in
			// whereDoesNotExist.
			condObj.put("$exists", true);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereDoesNotExist(String col)
	{
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$exists", false);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereGreaterThan(String col,Object condition)
	{
		
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$gt", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereGreaterThanOrEqualTo(String col,Object condition)
	{
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$gte", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereLessThan(String col,Object condition)
	{
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$lt", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	public void whereLessThanOrEqualTo(String col,Object condition)
	{
		JSONObject condObj = new JSONObject();
		try {
			condObj.put("$lte", condition);
			whereObj.put(col, condObj);
		}catch(JSONException e)
		{	
			e.printStackTrace();
		}
	}
	
	

	
	
	
	/**
	 * Returns right after sending the request; later the callback receives a list of objects,
	 * possibly empty, or an exception. Manifest problems are thrown to the caller instead of going
	 * through the callback.
	 */
	public void findInBackground(final Context context ,FindInBackgroundCallBack<T> findInBackground)
	{
		
		
		String appKey = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(ai.metaData != null) {
					// This key is checked first, so when both meta-data entries exist its value
					// wins.
					if(ai.metaData.containsKey("adbrix_app_key")){
						appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
					} else if(ai.metaData.containsKey("igaworks_app_key")){
						appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
					} else {
						throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}else {
					throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
				}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));

		}
		// Reached when a key entry exists but its value reads as empty; the method then logs and
		// returns without calling the callback.
		if(appKey.equals("")){
			Log.e("LiveOps Query >> findInBackground", "LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		JSONObject jsonObj = new JSONObject();
		
		this.findInBG_cb = findInBackground;
		try {
			jsonObj.put("appKey", appKey);
			jsonObj.put("id", className);
			
			if(limitNumber>0){
				
				jsonObj.put("limit", limitNumber);
				
			}
			if(skipNumber>0)
				jsonObj.put("skip", skipNumber);
			
			if(orderByCol!=null)
				jsonObj.put("order", orderByCol);

			// The where object is sent even when no condition was added.
			jsonObj.put("where", whereObj);
			
		} catch (JSONException e1) {
			
			e1.printStackTrace();
			LiveOpsException exp = new LiveOpsException("JSONObject exception !");
			this.findInBG_cb.done(null,exp);
			return;
		}
		
		String json = jsonObj.toString();
		try {
		
			BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();
		 	
			sharedInstance.getCollectionRow(context,json,new ILiveOpsHTTPSCallback() {
				
				
				
				@Override
				public void callback(String response, Exception excpt) {
					
					// Created before parsing so that a reply with zero rows can hand back an empty
					// list instead of null.
					List<T> returnList = new ArrayList<T>();
					try{
					if(excpt==null)
					{
						
						LiveOpsLogger.logging(context, "IGAWORKS_LiveOps >> LiveOpsQuery >> findInBackground", response, Log.DEBUG);
						JSONObject root = new JSONObject(response);
						//check error
						if(root.has("code"))
						{
							int code = root.getInt("code");
							if(code!=0)
							{
								
								// A non-zero code is turned into text by LiveOpsNetConfiguration
								// and delivered as the exception, with no list.
								LiveOpsException exp = new LiveOpsException("Message from server: "+ LiveOpsNetConfiguration.getServerErrorMsg(code));
								findInBG_cb.done(null,exp);
								
								return;
							}
							
								if(root.has("rows"))
								{
										JSONArray rows = new JSONArray();
										rows = root.getJSONArray("rows");
										if(rows.length()==0){
											
											
											findInBG_cb.done(returnList,null);
											return;
										}
										
										// Each row becomes a new instance, in the order the server
										// returned them; three rows yield a list of three objects.
										for(int i = 0; i < rows.length();i++)
										{
											T returnObj = createInstance();
											JSONObject temp = rows.getJSONObject(i);
											// Every object is tagged with the query's collection
											// name and then filled from its own row JSON.
											returnObj.setClassName(className);
											returnObj.setResponse(context,temp);
											returnList.add(returnObj);
										}
										
										findInBG_cb.done(returnList,null);
										return;
								}
						}	
					}
					else{
						LiveOpsException exp = new LiveOpsException("Get nothing from server!");
						exp = (LiveOpsException) excpt;
						
						findInBG_cb.done(null,exp);
						return;
					}
					}catch(Exception e){
						
						LiveOpsException exp = new LiveOpsException("JSON convert error!");
						findInBG_cb.done(null,exp);
						return;
					}
					
					
				}
			});
		}catch(Exception e){
			
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException("Something went wrong when connecting to server !");
			this.findInBG_cb.done(null,exp);
			return;
			
		}
		
		
	}
	
	
	/**
	 * Fetches a single object by id. The request's where holds only objectId, so conditions added
	 * through the where methods are not sent, while limit, skip and order are. An empty id is
	 * reported through the callback before any request is made.
	 */
	public void getInBackground(String objectId,final Context context ,GetInBackgroundCallback<T> getInBGCallback) 
	{
		

		String appKey = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(ai.metaData != null) {
					if(ai.metaData.containsKey("adbrix_app_key")){
						appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
					} else if(ai.metaData.containsKey("igaworks_app_key")){
						appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
					} else {
						throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}else {
					throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
				}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		if(appKey.equals("")){
			Log.e("LiveOps Query >> getInBackground", "LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			return;
		}
		
		JSONObject jsonObj = new JSONObject();
		JSONObject objIDObj = new JSONObject();
		
		this.callback = getInBGCallback;
		
		// A null objectId is refused like an empty one, since it would leave the filter empty.
		if(objectId == null || "".equals(objectId)){
			LiveOpsException exp = new LiveOpsException("Empty Object ID!");
			this.callback.done(null,exp);
			return;
		}
		
		 
		
		try {
			
			
			jsonObj.put("appKey", appKey);
			jsonObj.put("id", className);
			if(limitNumber>0)
			jsonObj.put("limit", limitNumber);
			if(skipNumber>0)
			jsonObj.put("skip", skipNumber);
			
			if(orderByCol!=null)
				jsonObj.put("order", orderByCol);
			
			// This object replaces whereObj as the filter for this request, leaving the query's
			// stored conditions untouched.
			objIDObj.put("objectId", objectId);
			
			jsonObj.put("where",objIDObj );
			
		} catch (JSONException e1) {
			
			e1.printStackTrace();
			LiveOpsException exp = new LiveOpsException("JSONObject exception in LiveOpsQuery !");
			this.callback.done(null,exp);
			return;
		}
		
		String json = jsonObj.toString();
		try {
		
			BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();
		 	
			sharedInstance.getCollectionRow(context,json,new ILiveOpsHTTPSCallback() {
				
				@Override
				public void callback(String response, Exception excpt) {
					
					try{
						// Logged before the error check, unlike findInBackground, so the response
						// of a failed request is logged too.
						LiveOpsLogger.logging(context, "IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", response, Log.DEBUG);
					if(excpt==null)
					{
						
						
						JSONObject root = new JSONObject(response);
						//check error
						if(root.has("code"))
						{
							int code = root.getInt("code");
							if(code!=0)
							{
								Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", " Result Code != 0");
								LiveOpsException exp = new LiveOpsException("Message from server: "+ LiveOpsNetConfiguration.getServerErrorMsg(code));
								callback.done(null,exp);
								return;
							}
							
								if(root.has("rows"))
								{
										JSONArray rows = new JSONArray();
										rows = root.getJSONArray("rows");
										// No matching row counts as success with both arguments
										// null, so callers must check the object for null before
										// using it.
										if(rows.length()==0){
											
											
											callback.done(null,null);
											return;
										}
										
										
											// Only the first row is used; any further rows in the
											// reply are ignored.
											T returnObj = createInstance();
											JSONObject temp = rows.getJSONObject(0);
											returnObj.setClassName(className);
											returnObj.setResponse(context,temp);
											
											callback.done(returnObj,null);
											return;
										
										
									
								}
						}
						
					}
					else{
						Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", "Fail to convert receive response string to LiveOpsObject");
						LiveOpsException exp = new LiveOpsException("Get nothing from server!");
						exp = (LiveOpsException) excpt;
						
						callback.done(null,exp);
						return;
					}
					}catch(Exception e){
						
						// Covers JSON parse errors, failed construction of the result instance and
						// exceptions thrown by setResponse.
						Log.e("IGAWORKS_LiveOps >> LiveOpsQuery >> getInBackground", "Fail to convert receive response string to LiveOpsObject");
						LiveOpsException exp = new LiveOpsException("JSON convert error!");
						
						callback.done(null,exp);
						return;
					}
					
					
				}
			});
		}catch(Exception e){
			
			e.printStackTrace();
			LiveOpsException exp = new LiveOpsException("Something went wrong when connecting to server !");
			if (e instanceof LiveOpsException) exp = (LiveOpsException) e;
			this.callback.done(null,exp);
			return;
			
		}
	}

	
	
}
