/*
 * Stand-in for the common library's callbacks to LiveOps: a referral response and the app's user id.
 */
package com.igaworks.interfaces;

import android.content.Context;

public interface ICommonLiveOpsCallbackListener {

	void onGetReferralResponse(Context context, String result);

	void OnCommonSetUsn(Context context, String usn);
}
