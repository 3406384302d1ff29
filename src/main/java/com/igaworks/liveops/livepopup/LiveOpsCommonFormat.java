/*
 * Turns the popup's design sizes, given in 320 dpi pixels, into device pixels with the scale of
 * ApDisplaySetterForXHigh.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;

import com.igaworks.liveops.utils.ApDisplaySetterForXHigh;

public class LiveOpsCommonFormat {

	public static int convertPixelToDP(Context context, int px, boolean isLayout) {
		return (int) (px * ApDisplaySetterForXHigh.getInverseOfScale(context));
	}

	public static float calNormPixel(Context context, int px, boolean isLayout) {
		return (float) (px * ApDisplaySetterForXHigh.getInverseOfScale(context));
	}
}
