/*
 * Broadcast receiver that turns a scheduled client-push intent into a notification. onReceive
 * shows it whenever the "alwaysIsShown" extra is true, and otherwise only while the static
 * isAppForeground flag is false. makeNotifcation reads the "style" extra and calls the matching
 * LiveOpsClientPushCommonUtilities builder. For big-picture notifications, a daemon
 * DownloadImageFromUrl thread fetches and scales the image, falling back to a big-text
 * notification on failure. Any exception in onReceive is logged and swallowed, so a bad intent
 * never crashes the receiver.
 */
package com.igaworks.liveops.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

public class LiveOpsReceiver extends BroadcastReceiver{
	
	/**
	 * Public, mutable and read through LiveOpsUtils.isForeground. Because it starts as false,
	 * notifications are shown unless something sets it to true.
	 */
	public static boolean isAppForeground = false;

	/*
	 *   1-1. NORMAL_STYLE : Normal Style            -- 상태바에 타이틀 없이 간단한 개인화가 적용된 Push 메시지
	 *   1-2. BIG_TEXT_STYLE : Big Text Style                 -- 상태바에 긴 텍스트 메시지를 보여줄 수 있는 Push 메시지
	 *   1-3. BIG_PICTURE_STYLE : BIG_PICTURE_STYLE  -- 상태바에 큰 이미지를 보여줄 수 있는 Push 메시지
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			
			// A missing extra counts as false, so such events appear only while the app is in the
			// background.
			boolean alwaysIsShown = intent.getBooleanExtra("alwaysIsShown", false);
			boolean isOnForeground = LiveOpsUtils.isForeground(context);
			
			LiveOpsLogger.logging(context, "IgawLiveOps", "LiveOpsReceiver onReceive >> alwaysIsShown "+alwaysIsShown+" -isOnForeground: "+isOnForeground, 2, false);
			
			// Decision table: alwaysIsShown true always shows the notification. alwaysIsShown
			// false shows it only in the background, and the event is silently dropped while in
			// the foreground.
			if(alwaysIsShown){
				makeNotifcation(context, intent);
			}else{
				if(!isOnForeground){ //alwaysIsShown = false 이고 app is not in foreground
					makeNotifcation(context, intent);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.e("LiveOps", "LiveOpsReceiver >> onReceive() Error: " + e.getMessage());
		}

	}
	
	private void makeNotifcation(Context context, Intent i) {
		
		// Missing extras default to 0, so an intent without "style" is treated as NORMAL_STYLE
		// with event id 0.
		int eventId = i.getIntExtra("eventId", 0);
		int style = i.getIntExtra("style", 0);
		String contentText = i.getStringExtra("contentText");
		
		// Style values other than 0, 1 and 2 match no case, and no notification is produced.
		switch (style) {
			case LiveOpsPushService.NORMAL_STYLE:
				LiveOpsClientPushCommonUtilities.generateBasicNotification(context, contentText, eventId);
				break;
				
			case LiveOpsPushService.BIG_TEXT_STYLE:
				String title = i.getStringExtra("bigContentTitle");
				String bigText = i.getStringExtra("bigText");
				String summaryText = i.getStringExtra("summaryText");
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, title, bigText, summaryText, eventId);
				break;
				
			case LiveOpsPushService.BIG_PICTURE_STYLE:
				
				String bigContentTitle = i.getStringExtra("bigContentTitle");
				String summaryText2 = i.getStringExtra("summaryText");
				String bigPictureUrl = i.getStringExtra("bigPictureUrl");
				
				// The download blocks, and onReceive runs on the main thread, so the image is
				// fetched on a daemon thread that will not keep the process alive. This catch
				// covers only creating and starting the thread; the fallback uses contentText as
				// the big text and an empty summary.
				try{ 
					
					//Get Bitmap from URL has been Blocking thread ,so have to run on the back grounded thread. 
					Thread thread = new DownloadImageFromUrl(context, bigPictureUrl, contentText, bigContentTitle, summaryText2, eventId);
					thread.setDaemon(true);
					thread.start();
					
				}catch(Exception e){
					Log.e("IGAWORKS_LiveOps >> LiveOpsReceiver", "LiveOpsPushService.BIG_PICTURE_STYLE >> Thread Error:"+e.getMessage());
					LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, contentText, "", eventId);
				}

				
				break;
		}

	}
	
	
	//Get Bitmap from the Image urls
	class DownloadImageFromUrl extends Thread{

		/**
		 * The intent values are copied into fields because run executes after onReceive has
		 * returned.
		 */
		private Context context_;
		private String url_;
		private String contentText_;
		private String bigContentTitle_;
		private String summaryText_;
		private int eventId_;

		public DownloadImageFromUrl(Context context, String url, String contentText, String bigContentTitle, String summaryText, int eventId){ 

			this.context_ = context;
			this.url_ = url;
			this.contentText_ = contentText;
			this.bigContentTitle_ = bigContentTitle;
			this.summaryText_ = summaryText;
			this.eventId_ = eventId;
		}


		public void run(){
			
			Bitmap downloadedImage;
			try{				
				
				// getBitmapFromURL returns null on failure, so getHeight then throws a
				// NullPointerException. The catch below turns that into the big-text fallback.
				downloadedImage = LiveOpsUtils.getBitmapFromURL(url_);// url_ download bitmap image
				
				// scale the image to a height of 256px, keeping its aspect ratio
				int height = downloadedImage.getHeight();
				int width = downloadedImage.getWidth();
				// The image is scaled uniformly to a height of 256. For example, a 1024x512 image
				// gets scale 0.5 and becomes 512x256.
				float scale = 256.0f / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				downloadedImage = Bitmap.createBitmap(downloadedImage, 0, 0, width, height, matrix, true);
				LiveOpsClientPushCommonUtilities.generateBigPictureStyleNotification(context_, contentText_, downloadedImage, bigContentTitle_, summaryText_, eventId_);
			}catch(Exception e){
				// Like the fallback above, the content text becomes the big-text body and the
				// summary is left empty.
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, contentText_, "", eventId_);
			}

		}

	}

}
