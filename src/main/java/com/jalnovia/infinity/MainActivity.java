/*
 * The app's launcher. It starts the LiveOps push service and the payment module, reports the
 * session's start and end to the common layer, resumes LiveOps on each resume, and forwards
 * notification intents to LiveOps.
 */
package com.jalnovia.infinity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.skplanet.payplanet.iap.client.PayplanetContext;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LiveOpsPushService.initialize(this);
		// Production endpoints; the payplanet.*Url system properties can point them elsewhere.
		PayplanetContext.initPayplanetContext(getApplicationContext(), false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IgawCommon.startSession(this);
		LiveOpsPushService.resume(this);
	}

	@Override
	protected void onPause() {
		IgawCommon.endSession();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LiveOpsPushService.onNewIntent(this, intent);
	}
}
