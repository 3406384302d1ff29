/*
 * An image view that acts as a two-state checkbox by swapping between two bitmaps fetched by name
 * through LiveOpsUtils.getResource. Each constructor loads both bitmaps first and then installs a
 * click listener, which shows the off image and flips the shared checked flag on every tap, while
 * setChecked sets the flag and image directly.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsUtils;

public class CustomCheckBox extends ImageView {
	/**
	 * Starts false, matching the off image shown at construction; both the click listener and
	 * setChecked write it.
	 */
	private boolean checked;
	private Bitmap checkOn		= null;
	private Bitmap checkOff		= null;

	public CustomCheckBox(Context context) {
		super(context);
		// The bitmaps must load before setClickListener, because that method immediately shows
		// checkOff.
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getBitmapResource(context);
		setClickListener();
	}
	
	private void getBitmapResource(Context context)
	{
		checkOff	= LiveOpsUtils.getResource(context, LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_check_normal.png");
		checkOn		= LiveOpsUtils.getResource(context, LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_check_pressed.png");
	}
	
	private void setClickListener()
	{
		setImageBitmap(checkOff);
		setOnClickListener(new CustomCheckBoxClickListener() {
			@Override
			public void onClick(View v) {
				onClick((CustomCheckBox)v);
			}
		});
	}
	
	
	public abstract class CustomCheckBoxClickListener implements View.OnClickListener {
		public void onClick(CustomCheckBox v){
			// Toggles the outer view's flag rather than reading v, so each tap inverts whatever
			// state setChecked last left.
			checked = !checked;
			if(checked) {
				setImageBitmap(checkOn);
			} else {
				setImageBitmap(checkOff);
			}
		};
	}
	
	
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * Updates the image and the flag together without going through the click listener, so no
	 * toggle happens here.
	 */
	public void setChecked(boolean checked) {
		if(checked) {
			setImageBitmap(checkOn);
		} else {
			setImageBitmap(checkOff);
		}
		this.checked = checked;
	}	
}
