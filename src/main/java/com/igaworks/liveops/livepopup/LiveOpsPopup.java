/*
 * A full-screen, dimmed, translucent Dialog that shows one popup campaign, with content built by
 * LiveDialogContentsCreator. Its lifecycle is tied to static state on PopUpHandler. A back press
 * closes the current popup through PopUpHandler.closePopup, then either shows the next queued
 * campaign or finishes the dialog, and may notify the popup event listener. finishDialog dismisses
 * and then clears PopUpHandler's references.
 */
package com.igaworks.liveops.livepopup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.igaworks.liveops.model.LiveOpsPopupCampaign;

public class LiveOpsPopup extends Dialog {

	public static final String TYPE_WEB = "web";
	public static final String TYPE_IMAGE = "image";
	public static final String CLICK_ACTION_CLOSE = "no";
	public static final String CLICK_ACTION_URL = "url";
	public LiveDialogContentsCreator contentsProvider;
	private LinearLayout.LayoutParams containerParam;

	public LiveOpsPopup(Context context, int placementType, String spaceId,
			LiveOpsPopupCampaign campaign, LiveOpsDeepLinkEventListener callback) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Plain assignment replaces any flags already on the window with FLAG_DIM_BEHIND alone.
		// The dimAmount of 0.7 darkens the area behind the content.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;

		getWindow().setAttributes(params);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setGravity(Gravity.CENTER);

		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		contentsProvider = new LiveDialogContentsCreator((Activity) context,
				placementType, spaceId, campaign, callback);

		containerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(contentsProvider.getRootView(), containerParam);
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Drops PopUpHandler's static references to the opener, queue, callback and dialog so they are
	 * not kept after the popup closes. It also dismisses whichever dialog PopUpHandler.popupDialog
	 * points to.
	 */
	private void avoidWindowLeak() {
		PopUpHandler.currentPopupCp = null;
		PopUpHandler.dialogOpenner = null;
		PopUpHandler.currentPopupCpList = null;
		PopUpHandler.callback = null;
		if (PopUpHandler.popupDialog != null)
			PopUpHandler.popupDialog.dismiss();
		PopUpHandler.popupDialog = null;
	}

	@Override
	public void onBackPressed() {
		// Handle Call Close like user has clicked cancel btn.

		if (isShowing()) {
			if (contentsProvider != null) {
				try {
					final Activity opener = PopUpHandler.dialogOpenner;

					// The current popup is closed before the queue is read, so the next campaign
					// opens after this one is gone.
					PopUpHandler.closePopup();

					// check if there is remain unshowed campaign
					if (PopUpHandler.currentPopupCpList != null
							&& PopUpHandler.currentPopupCpList.size() > 0) {
						// show next campaign
						LiveOpsPopupCampaign nextCp = PopUpHandler.currentPopupCpList
								.get(0);

						// remove it from the queue
						PopUpHandler.currentPopupCpList.remove(0);

						// show
						PopUpHandler.showPopup(PopUpHandler.dialogOpenner,
								PopUpHandler.currentPlacementType,
								PopUpHandler.currentSpaceId, nextCp,
								PopUpHandler.callback);

					} else {
						// Nulling contentsProvider sends any repeat back press straight to the
						// plain finishDialog branch.
						contentsProvider = null;
						finishDialog();
					}

					// send cancel event to listener
					if (PopUpHandler.mLiveOpsPopupEventListener != null
							&& opener != null) {
						// Posting on the opener's main looper runs the listener on the UI thread,
						// whatever thread this runs on.
						new Handler(
								opener.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										PopUpHandler.mLiveOpsPopupEventListener
												.onCancelPopupBtnClick();
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				finishDialog();
			}
		}
	}

	public void finishDialog() {

		// The dismiss comes first, and the static state is cleared afterwards by avoidWindowLeak.
		this.dismiss();
		avoidWindowLeak();
	}
}
