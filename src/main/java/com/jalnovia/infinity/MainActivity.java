/*
 * The app's launcher: starts the payment module.
 */
package com.jalnovia.infinity;

import android.app.Activity;
import android.os.Bundle;

import com.skplanet.payplanet.iap.client.PayplanetContext;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Production endpoints; the payplanet.*Url system properties can point them elsewhere.
		PayplanetContext.initPayplanetContext(getApplicationContext(), false);
	}
}
