/*
 * Callback with two no-argument hooks: a cancel-button click and a popup click.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupEventListener {
	public void onCancelPopupBtnClick();
	public void onPopupClick();
}
