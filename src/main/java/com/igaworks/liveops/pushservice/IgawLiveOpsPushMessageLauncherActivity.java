/*
 * A pass-through activity opened from a LiveOps push. It resumes LiveOps, sends the user to the
 * push's deep link or the app's launcher activity, then finishes itself. Both onCreate and
 * onNewIntent lead into ParseIntent. A non-empty deepLinkUrl takes priority; otherwise a deepLink
 * extra that parses as JSON goes to the launcher as an extra, and any other value is opened as a
 * schema. If the target activity cannot be started, the launcher activity opens instead.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class IgawLiveOpsPushMessageLauncherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This runs only on creation; later intents delivered through onNewIntent do not call
		// resume again.
		LiveOpsPushService.resume(getApplicationContext());
		
		// Routing the first intent through onNewIntent means a first launch and a later delivery
		// are handled the same way.
		onNewIntent(getIntent());
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ParseIntent(this, intent);		
	}
	
	private void ParseIntent(Context ctx, Intent intent){
		Intent i = null;
		
		String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
		String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");
		
		try {
			// When both extras are present, deepLinkUrl wins and deepLinkStr is ignored.
			if(deepLinkUrl != null && !deepLinkUrl.equals("")) {
				if ((deepLinkUrl.startsWith("http://") || deepLinkUrl.startsWith("https://"))) {
					try {
						i = new Intent("android.intent.action.VIEW");	
						i.setData(Uri.parse(deepLinkUrl));			
						ctx.startActivity(i);
					} catch (Exception e) {
						Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink URL : "+ deepLinkUrl + " >> Error: " + e.getMessage());
						i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());	
						// CLEAR_TOP with SINGLE_TOP brings an existing launcher instance to the
						// front and removes the activities above it, instead of stacking a new
						// one.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						ctx.startActivity(i);
					}
					
				} else {
					try {
						i = new Intent();
						i.setAction(android.content.Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(Uri.parse(deepLinkUrl));
						ctx.startActivity(i);
					} catch (Exception e) {
						Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + deepLinkUrl + " >> Error: " + e.getMessage());
						i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());	
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						ctx.startActivity(i);
					}
				}
			} else if (deepLinkStr != null && !deepLinkStr.equals("")) {
				try {
					// parsed only to tell a JSON deep link from a schema
					new JSONObject(deepLinkStr);
					LiveOpsLogger.logging(ctx, "LiveOps", "Deeplink: JSON type >> Forward to LAUNCHER activity", 3, true);
					i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
					i.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ctx.startActivity(i);
				} catch (JSONException e) {
					Log.d("LiveOps", "Deeplink schema: " + deepLinkStr);
					try {
						i = new Intent();
						i.setAction(android.content.Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(Uri.parse(deepLinkStr));										
						ctx.startActivity(i);				
					} catch (Exception e2) {
						Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + deepLinkStr + " >> Error: " + e2.getMessage());
						i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());	
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						ctx.startActivity(i);
					}
				}
			}else {
				// Here both extras are null or empty, so the deepLink extra carries that empty or
				// null value.
				i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				i.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(i);
			}
		} catch (Exception e) {
			// This also catches a null launch intent, for example when the package has no launcher
			// activity.
			Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity Error: " + e.getMessage());
		}	
		
		// Runs after every branch, including the outer catch.
		finish();
	}
}
