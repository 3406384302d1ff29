/*
 * Static helpers for the LiveOps SDK: network and permission checks, timestamps fixed to GMT+9,
 * date string conversion, dialog theme choice, and bitmap loading from the class loader,
 * drawables, assets or a URL. Most helpers catch exceptions and return a default such as false,
 * null or the plain theme instead of throwing. CommonProgressDialog sizes its spinner through
 * ApDisplaySetterForXHigh, so it shares that class's cached, Activity-derived scale.
 */
package com.igaworks.liveops.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.pushservice.IgawLiveOpsPushMessageLauncherActivity;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LiveOpsUtils {
	
	/**
	 * Pattern shared by GetKSTdatetimeAsString output and StringDateToDate input, so one can parse
	 * the other.
	 */
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	public static boolean isNetworkConnected(Context ctx) {
		
		ConnectivityManager cm =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
		// An active network counts only once it is connected, not while connecting.
		NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null) {
            // There are no active networks. 
            return false;
        } else 
            return ni.isConnected();
    }
	
	
	public static String GetKSTdatetimeAsString() {
		// A new formatter per call, pinned to GMT+9, so the result does not depend on the device
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.KOREA);

		// Format in Korea Standard Time (GMT+9)
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		String kstTime = sdf.format(new Date());
		
		return kstTime;
	}
	
	
	public static String GetKSTCreateAtAsString() {
		// Same instant in compact form, for example 2016-05-27 15:00:00 becomes "20160527150000".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);

		// Format in Korea Standard Time (GMT+9)
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		String kstTime_CreateAt = sdf.format(new Date());
		
		return kstTime_CreateAt;
	}
	
	//[StringDateToDate] 스트링형태의 날자를 날짜형으로 변환
	public static Date StringDateToDate(String StrDate){
		Date dateToReturn = null; 
		// No time zone is set here, so the string is read in the device default zone, unlike the
		// GMT+9 formatters above; a parse failure returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.KOREA);
		
		try {
			dateToReturn = dateFormat.parse(StrDate); 
		} catch (ParseException e) {
			e.printStackTrace(); 
			return dateToReturn; 
		} 
		
		return dateToReturn; 
	}
	
	public static String Convert2DBFormat(String origDateString){
		
		SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //2016-05-27T15:00:00
		SimpleDateFormat targetDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //2016-05-27 15:00:00
		
		
		try { 
		// The returned Date is discarded; the parsed fields are read back below through the
		// parser's calendar. Input that does not parse is returned as it is.
		originalDateFormat.parse(origDateString); 
		} catch (ParseException e) {
			e.printStackTrace();
			return origDateString;
		}

		// the parsed time is carried over through the parser's calendar
		targetDateFormat.setCalendar(originalDateFormat.getCalendar());
		return targetDateFormat.format(targetDateFormat.getCalendar().getTime());
	}
	
	public static int getDialogStyle(Context context){
		// Default theme, kept whenever the context is not an Activity or reading its window fails.
		int dialogStyle = android.R.style.Theme_Translucent_NoTitleBar;
		
		try {
			Activity a = (Activity) context;
			int flg = a.getWindow().getAttributes().flags;
			
			// Bitmask test, so other window flags set alongside FLAG_FULLSCREEN do not matter.
			if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
				dialogStyle = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			}
		}
		catch (Exception ex){
			
		}
		
		return dialogStyle;
	}
	
	public static Bitmap getResource(Context mContext, boolean is_android_native, String res) {
		AssetManager assetmanager ; 
		Bitmap bm = null; 
		InputStream inputStream = null ;
		
		if (is_android_native) {
			try{
				
				// Class loader lookup uses the "com/igaworks/liveops/res/" prefix, while the asset
				// branch below uses "igaworks/liveops/res/".
				String location = "com/igaworks/liveops/res/" + res; 
				inputStream = mContext.getClassLoader().getResourceAsStream(location); 
				bm = BitmapFactory.decodeStream(inputStream);
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}catch(Exception e){
				
			}
			
			return bm;
			
		}else{
		
			try{
				
				assetmanager = mContext.getResources().getAssets(); 
				inputStream = assetmanager.open("igaworks/liveops/res/"+res);
				Bitmap decoded = BitmapFactory.decodeStream(inputStream);
				if(inputStream!=null) 
					inputStream.close();
				// bm is set only after close succeeds, so a failing close returns null even when
				// decoding worked.
				bm = decoded;
			
			}catch(Exception e){
				
			}
			
			return bm; 
		}
	}
	
	public static Bitmap getImageResourceForLiveOps(Context mContext, String res_name) {
		AssetManager assetmanager ; 
		InputStream inputStream = null ;
		Bitmap bm = null;
	
		// Null or empty names return null at once, without any resource lookup.
		if ( (res_name == null) || ( (res_name != null) && (res_name.equals("")))) {
			return bm;
		}
		else if (res_name != null){
			
			try {
				// 1st. Drawable리소스의 이름으로 검색.
				int iconId = mContext.getResources().getIdentifier(res_name, "drawable", mContext.getPackageName());

				if (iconId > 0){
					inputStream = mContext.getResources().openRawResource(iconId);
					bm = BitmapFactory.decodeStream(inputStream);
					if(inputStream!=null) 
						try {
							inputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					// A drawable hit returns here and skips the asset lookup; a miss or an
					// exception falls through to the assets.
					return bm;
				}
				else{
					Log.d("LiveOps", "Can not find image name: " + res_name + " from drawable res.");
				}
			}
			catch (Exception ex){
				Log.e("LiveOps", "getImageForLiveOps Error: " + ex.getMessage());
			}

			// 2nd. Fall back to the bundled assets.
			try{
				
				assetmanager = mContext.getResources().getAssets(); 
				inputStream = assetmanager.open("igaworks/liveops/res/"+res_name);
				Bitmap decoded = BitmapFactory.decodeStream(inputStream);
				if(inputStream!=null) 
					inputStream.close();
				// As in getResource, the decoded bitmap is kept only if closing the stream
				// succeeds.
				bm = decoded;
			
			}catch(Exception ex){
				Log.e("LiveOps", "getImageForLiveOps Error: " + ex.getMessage());		
			}
		}
		
		return bm; 
	}
	
	public static boolean checkIgawLiveOpsPushMessageLauncherActivity(Context mContext){
		boolean isExist = false;
		try{
			Intent intent = new Intent(mContext, IgawLiveOpsPushMessageLauncherActivity.class);
			// A non-null ActivityInfo means the launcher activity is declared in the app manifest;
			// any exception reports false.
			isExist = (intent.resolveActivityInfo(mContext.getPackageManager(), 0) != null);
			LiveOpsLogger.logging(mContext, "LiveOps", "IgawLiveOpsPushMessageLauncherActivity is declared in Manifest >> " + isExist, 3, true);
		}catch(Exception e){
			Log.e("LiveOps", "checkIgawLiveOpsPushMessageLauncherActivity error:"+e.getMessage());
			isExist = false;
		}
		
		return isExist;
	}
	
	public static boolean isForeground(Context context){
		boolean isForeground = false;

		try{
			// Reads a static flag kept by LiveOpsReceiver; the Context argument is unused.
			isForeground = LiveOpsReceiver.isAppForeground;
			
		}catch(Exception ex){
			Log.w("LiveOps", "Warning: " + ex.getMessage());
		}
		return isForeground;
	}

	@TargetApi(Build.VERSION_CODES.M)
    public static boolean CheckPermissionForCommonSDK(Context context){

		boolean canUse_commonsdk = false;
		
		try {

			boolean IsAllowedINTERNET = checkSelfPermission(context, Manifest.permission.INTERNET);
			boolean IsAllowedACCESS_NETWORK_STATE= checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
			boolean IsAllowedREAD_EXTERNAL_STORAGE = checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean IsAllowedWRITE_EXTERNAL_STORAGE = checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			// All four permissions must be granted; one missing permission or any exception yields
			// false.
			if (IsAllowedINTERNET && IsAllowedACCESS_NETWORK_STATE && 
					IsAllowedREAD_EXTERNAL_STORAGE && IsAllowedWRITE_EXTERNAL_STORAGE){
				canUse_commonsdk = true;
			}

		}
		catch (Exception ex){

			Log.e("IGAW_QA", "CheckPermissionForCommonSDK Error: " + ex.getMessage());		

		}
		
		return canUse_commonsdk;
	}

	@SuppressLint("NewApi")
	public static boolean checkSelfPermission(Context context, String perName){
		boolean isPermit = false;
		
		try 
		{

			// API 23 and above use the runtime Context check; older versions fall back to the
			// install-time PackageManager check.
			if(Build.VERSION.SDK_INT >= 23)
			{
				
				
				try
				{
					if (context.checkSelfPermission(perName) == PackageManager.PERMISSION_GRANTED)
				    {
				        isPermit = true;
				    }	

				}catch(Exception e){
					e.printStackTrace();
					IgawLogger.Logging(context, "IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
				}
			}
			else
			{
				isPermit = LiveOpsUtils.checkPermission(context, perName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			IgawLogger.Logging(context, "IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
		}
		
		return isPermit;
	}

	public static boolean checkPermission(Context context, String perName) {
		boolean isPermit = false;
		try {
			PackageManager tPackageManager = context.getPackageManager();
			if (tPackageManager.checkPermission(perName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				isPermit = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermit;

	}
	
	@SuppressLint("NewApi") 
	public static class CommonProgressDialog extends Dialog{
		
		private Context context;
		private double scaleFactor;

		public CommonProgressDialog(Context context, int dialogStyle) {
			super(context, dialogStyle);
			
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.4f;
			// Replaces the window attributes with a fresh LayoutParams that carries only the dim
			// flag and a 0.4 dim amount.
			this.getWindow().setAttributes(lpWindow);
			
			this.context = context;
		}
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			
			View mainLayout = this.initLayout();
			this.setContentView(mainLayout);
		}
		
		private View initLayout(){
			// Inverse scale is densityDpi/320, so the sizes below are in 320 dpi units; at
			// densityDpi 480 the row is 658*1.5 = 987 px wide, the padding 30 px and the spinner
			// 150 px square. Unless the display helper is already initialized, context must be an
			// Activity.
			scaleFactor = ApDisplaySetterForXHigh.getInverseOfScale(context);
			LinearLayout loadingLl = new LinearLayout(context);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams((int)(658 *scaleFactor), LinearLayout.LayoutParams.WRAP_CONTENT);
			loadingLl.setLayoutParams(rowParams);
			loadingLl.setPadding(0, (int)(20*scaleFactor), 0, (int)(20*scaleFactor));
			loadingLl.setOrientation(LinearLayout.HORIZONTAL);
			loadingLl.setGravity(Gravity.CENTER);
			
			ProgressBar loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			loadingBar.setLayoutParams(new ViewGroup.LayoutParams((int)(100*scaleFactor), (int)(100*scaleFactor)));
			
			loadingLl.addView(loadingBar);
			
			return loadingLl;
		}
	}
	
	public static Bitmap getBitmapFromURL(String imageUrl) {


		Bitmap bitmap = null;
		HttpURLConnection connection = null;

			
			try {
				// Blocking network I/O with no timeout set; on the Android main thread this throws
				// NetworkOnMainThreadException, which the generic catch turns into a null result.
				URL url = new URL(imageUrl);
				connection =(HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// Any failure to connect, read or decode leaves bitmap null.
				bitmap = BitmapFactory.decodeStream(input);
				
				
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				// closes the input stream as well
				if (connection != null) connection.disconnect();
			}
			
			return bitmap;
		 
		 
	}
	
}
