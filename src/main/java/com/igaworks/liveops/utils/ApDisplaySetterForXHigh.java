/*
 * Lazily caches screen metrics in static fields and derives layout scale factors from them, so
 * every caller shares one set of values fixed by the first Context passed in. Each getter runs
 * initScale on first use, and that Context must be an Activity because it is cast to one. The
 * scale compares the device density with a 320 dpi basis, and its inverse turns sizes given in 320
 * dpi units into pixels.
 */
package com.igaworks.liveops.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class ApDisplaySetterForXHigh {
	
	private static boolean isInit = false;

	private static double scale;
	private static double inverseOfScale;
	private static DisplayMetrics displayXY = new DisplayMetrics();
	private static int density;
	
	private static void initScale(Context context){
		
		Activity activity = ((Activity)context);
		DisplayMetrics metrics =  new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		density = metrics.densityDpi;
		
		if ( Build.VERSION.SDK_INT >= 9 ){
			// Both branches compute the same value, for example densityDpi 480 gives scale 320/480
			// = 0.667 and inverseOfScale 1.5.
			scale = 320 /(double)density;
    	}
		else {
			scale = 320 /(double)density; 
		}
	
		inverseOfScale = 1f / scale;
		
		
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		// displayXY is the shared static instance returned by getDisplayXY, so callers receive the
		// cached object itself.
		display.getMetrics(displayXY);
		
		isInit = true;
	}
	
	public static double getNormalizeFactor(Context context){
	
		if(!isInit) initScale(context);
		
		// The second term reduces to densityDpi/(densityDpi-1)/100, for example 1920 px height,
		// densityDpi 320 and density 2.0 give 2.0*(1.92+0.01003) ≈ 3.86.
		return displayXY.density * (((double)displayXY.heightPixels/1000.0)+ ((double)density * displayXY.ydpi /(displayXY.ydpi * density-displayXY.ydpi)/100.0));
	}
	
	public static DisplayMetrics getDisplayXY(Context context){
		if(!isInit)
			initScale(context);
		
		return displayXY;
	}
	
	public static double getScale(Context context){
		if(!isInit) initScale(context);
		
		if(scale == 0) {
			return 1.0;
		}
		
		return scale;
	}
	
	public static double getInverseOfScale(Context context){
		if(!isInit){
			initScale(context);
		}
		
		// Recomputes 1/scale rather than reading inverseOfScale, and returns 1.0 when scale is
		// zero.
		if (scale != 0 ) { 
			return 1/scale;
		}else{
			return 1.0;
		}
	}
	

}
