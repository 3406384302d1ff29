/*
 * Keeps a persistent queue of push-tracking events in a private SharedPreferences file, one JSON
 * string per key, and reports them to a server. Add stores a new event under its ck with a retry
 * count of zero. Dump walks the whole queue, cancels the matching notification, drops entries that
 * are malformed, too old or retried too often, and sends the rest through AdbrixRequestManager.
 * The server callback removes an entry on ResultCode 1 and otherwise raises its retry count
 * through storeAndRetry, so failed events stay queued for a later Dump. A fair one-permit
 * semaphore keeps Add and Dump from overlapping, and the static onSendTracking flag makes a second
 * Dump return early while one is running.
 */
package com.igaworks.liveops.dao;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.net.AdbrixRequestManager;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.util.CommonHelper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsPushTrackingDAO {
	
	public static final String LIVEOPS_PUSH_TRACKING_SP = "LiveOpsTrackingSP";
	
	public static final String LIVEOPS_PUSH_TRACKING_CK = "ck";
	
	public static final String LIVEOPS_PUSH_TRACKING_SCK = "sck";
	
	public static final String LIVEOPS_PUSH_MSG = "msg";
	
	public static final String LIVEOPS_PUSH_RECEIVE_TIME = "receive_time";
	
	public static final String LIVEOPS_PUSH_TITLE = "title";
	
	public static final String RETRY_TIME = "retry_time";
	
	public static final int MAX_DUMP_SIZE = 10;
		
	private SharedPreferences eventQueue;
	/**
	 * Shared by every instance because it is static. It is set when a Dump starts sending and
	 * cleared when it finishes, fails or finds no network, so a concurrent Dump skips its pass
	 * instead of sending the same events twice.
	 */
	public static volatile boolean onSendTracking = false;

	/**
	 * One permit with fair ordering. Add holds it for a single write, and Dump holds it for its
	 * whole pass, including the pauses between sends, so an Add started mid-pass waits until Dump
	 * ends.
	 */
	private Semaphore queueAvailable;
	
	public LiveOpsPushTrackingDAO(Context con){
		eventQueue = con.getSharedPreferences(LIVEOPS_PUSH_TRACKING_SP, Context.MODE_PRIVATE);
		queueAvailable = new Semaphore(1, true);
	}
	
	protected synchronized void removeKeyFromQueue(String key) {
		
		try {
			SharedPreferences.Editor removeCommand = eventQueue.edit();
			removeCommand.remove(key);
			// commit writes synchronously, so the entry is gone from storage before the caller
			// continues.
			removeCommand.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	protected synchronized String getKeyFromQueue(String key) {
		return eventQueue.getString(key, null);
	}
	
	protected synchronized void setQueueItemForKey(String key, JSONObject item) {
		SharedPreferences.Editor queueEditor = eventQueue.edit();
		queueEditor.putString(key, item.toString());
		queueEditor.commit();
	}

	/**
	 * Called from the server callback on any non-success. It rereads the stored JSON, adds one to
	 * retry_time and writes it back, so the next Dump sees the higher count. If the stored text
	 * cannot be parsed, the entry is deleted instead of kept.
	 */
	private synchronized void storeAndRetry(String conversionkey) {
		
		JSONObject retry_eventObj = null;
		
		try {
			
			String eventJson = getKeyFromQueue(conversionkey);
			retry_eventObj = new JSONObject(eventJson);
			
			retry_eventObj.put(RETRY_TIME, retry_eventObj.getInt(RETRY_TIME) + 1);
			setQueueItemForKey(conversionkey, retry_eventObj);
			
						
		} catch (JSONException ex) {
			removeKeyFromQueue(conversionkey);
			Log.e("LiveOps", "completeTrackingSession Error:"+ex.getMessage());
			ex.printStackTrace();
			
		}
	}
	
	public class Dump implements Runnable {
		private Context context;
		
		public Dump(Context context) {
			this.context = context;
		}

		public void run() {

			boolean sending = false, acquired = false;
			try {
				
				// Takes a snapshot of every queued key and value. eventNumber fixes the batch size
				// that is used below to detect the last entry.
				Map<String, ?> prefsMap = eventQueue.getAll();
				int eventNumber = prefsMap.size();
				
				if (eventNumber == 0) return;
				
				int counter = 0;
				
				synchronized (LiveOpsPushTrackingDAO.class) {
					if(onSendTracking){
						String logString = "Skip >> onSendTracking: " + onSendTracking;
						IgawLogger.Logging(context, "LiveOps", logString, Log.VERBOSE, true);
						return;
					}
					
					onSendTracking = sending = true;
				}
				
				queueAvailable.acquire();
				acquired = true;
				for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
										
					String key = entry.getKey();
					String eventJson = (String)entry.getValue();
					
					try{
						
						NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// The queue key is read as a notification id. A key that is not a number
						// throws here, the exception is printed, and the event is still processed.
						notificationManger.cancel(Integer.parseInt(key));
						
					}catch(Exception ex){
						ex.printStackTrace();
					}
						
					// dropped or expired events leave this block but still count toward the batch
					send: {
					// Without a connection the entry stays queued, and continue skips the counter
					// below, so this pass does not reach the final one-minute wait.
					if(!(CommonHelper.checkInternetConnection(context))){
						onSendTracking = false;
						continue;
					}
					
					
					if(eventJson == null){
						removeKeyFromQueue(key);
						IgawLogger.Logging(context, "LiveOps", "Null push tracking request", Log.VERBOSE, true);
						break send;
					}
					
					String ck="", sck ="";
					long receive_time = -1;
					int retry_time = 0;
					
					try{
						
						JSONObject eventJsonObject = new JSONObject(eventJson);
						ck = eventJsonObject.getString(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_CK);
						sck = eventJsonObject.getString(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SCK);
						receive_time = eventJsonObject.getLong(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_RECEIVE_TIME);
						retry_time = eventJsonObject.getInt(LiveOpsPushTrackingDAO.RETRY_TIME);
						
					}catch(JSONException ex){
						ex.printStackTrace();
						removeKeyFromQueue(key);
						IgawLogger.Logging(context, "LiveOps", "Can't rebuild push tracking request, remove from queue and return", Log.VERBOSE, false);
						continue;
					}
					
					// retry_time starts at 0 and rises by one per failed reply. An event is
					// therefore sent while the count is 0 through 5 and removed once it reaches 6,
					// which allows at most six attempts.
					if(retry_time > 5){
						removeKeyFromQueue(key);
						String logString = "Skip tracking event >> Reason: Retry number is more than: " + retry_time;
						IgawLogger.Logging(context, "LiveOps", logString, Log.VERBOSE, true);
						break send;
					}
													
					// 86,400,000 ms, compared against receive_time as epoch milliseconds. An event
					// received at T is still sent at T + 86,400,000 but dropped one millisecond
					// later. An empty ck or sck also drops the event.
					long ONE_DAY = 1000 * 60 * 60 * 24;
					Date currentDate = new Date();
					
					if(ck.equals("") || sck.equals("") ||  currentDate.getTime() > receive_time + ONE_DAY){

						removeKeyFromQueue(key);
						String logString = "Skip tracking event >> Reason: Expiration" + retry_time;
						IgawLogger.Logging(context, "LiveOps", logString, Log.VERBOSE, true);
						break send;
					}
										
					final AdbrixRequestManager mgr = AdbrixRequestManager.getInstance();
					
					mgr.completeTrackingSession(context, ck, sck, new IPushTracking(){

						// Runs when the request completes. Only a JSON reply with ResultCode 1
						// removes the entry. An empty reply, any other code, or a parse error
						// counts as a failure and keeps the entry for retry.
						public void callback(String conversionkey, String responseResult) {

							try {

								if (responseResult != null && !responseResult.equals("")) {
									
									JSONObject responseResmsgJObj = new JSONObject(responseResult);
									
									if(responseResmsgJObj.has("ResultCode") && responseResmsgJObj.getInt("ResultCode") ==1){
										removeKeyFromQueue(conversionkey);
											
										LiveOpsLogger.logging(context, "LiveOps", "LiveOps Push tracking response result : " + responseResult, Log.DEBUG, true);
									}else{
										storeAndRetry(conversionkey);
									}
								} else {
									
									storeAndRetry(conversionkey);
									
									Log.e("LiveOps", "push tracking responseResult null Error");
								}
 
							}
							catch (Exception ex) {								 
								ex.printStackTrace();
								storeAndRetry(conversionkey);
								IgawLogger.Logging(context, "IGAW_QA", ex.getMessage(), 0);
								
							}
						}						
					});
					
				      try {
				          // Spaces the requests half a second apart.
				          Thread.sleep(500);
				      } catch (InterruptedException ie){
				      }
					}
					
				      counter++;                                            
				      // After the last entry of the snapshot, the pass waits a minute with the
				      // permit still held before clearing the flag. For that minute, new Adds and
				      // new Dumps are held back.
				      if (counter == eventNumber) {	      
				    	  try {
				          Thread.sleep(60000);
				    	  
				    	  onSendTracking = false;
				    	  
				    	  String logString = "Finished push tracking >> onSendTracking: " + onSendTracking;
					      IgawLogger.Logging(context, "LiveOps", logString, Log.VERBOSE, true);
					      
				    	  } catch (InterruptedException ie){}
				      }

				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("LiveOps", "Error: " + ex.getMessage());
			}finally{
				// A pass that set onSendTracking clears it on every exit path, so an error in the
				// middle of a pass does not block later Dumps; one that returned early leaves the
				// flag and the permit to the pass that holds them.
				if (acquired) queueAvailable.release();
				if (sending) onSendTracking = false;
			}
		}
		
	}
	
	/**
	 * Builds the queued JSON for one push: ck, sck, receive_time, title and msg, plus retry_time
	 * set to 0.
	 */
	public class Add implements Runnable { 
		
		private String ck = null;
		private String sck = null;
		private String title = "";
		private String msg = LIVEOPS_PUSH_MSG;
		private long receive_time = -1;
		
		public Add( String ck, String sck, long receive_time, String title, String msg){
			this.ck = ck;
			this.sck = sck;
			this.receive_time = receive_time;
			this.title = title;
			this.msg = msg;
		}
  
		public void run() {
			
			try {
				queueAvailable.acquire();
				JSONObject jsonEvent = new JSONObject();
				
				try {
					
					jsonEvent.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_CK, ck);
					jsonEvent.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SCK, sck);
					jsonEvent.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_RECEIVE_TIME, receive_time);
					jsonEvent.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TITLE, title);
					jsonEvent.put(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_MSG, msg);
					jsonEvent.put(LiveOpsPushTrackingDAO.RETRY_TIME, 0);
					
					
				} catch (JSONException ex) {
					Log.e("LiveOps", "Failed creating push tracking event for queueing");
					ex.printStackTrace();
					// Returning here still runs the finally block, so the permit is released.
					return;
				}

				// Stored under ck, so a second push with the same ck replaces the earlier entry
				// and resets its retry count to 0.
				setQueueItemForKey(ck, jsonEvent);
			} catch(InterruptedException ex){
				Log.e("LiveOps", "Interrupted adding event to push tracking queue");
				ex.printStackTrace();
			} finally {
				queueAvailable.release();
			}
		}
	}
}
