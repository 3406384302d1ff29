/*
 * Groups the campaigns of one popup space with that space's key and placement type. The
 * constructor stores the list reference as given, and getCampaigns returns that same reference, so
 * a change made through either side shows on the other.
 */
package com.igaworks.liveops.model;

import java.util.List;

public class LiveOpsPopupSpace {
	
	private String popupSpaceKey = null;
	private int placementType = -1;
	private List<LiveOpsPopupCampaign> campaigns = null;
	
	public LiveOpsPopupSpace(String popupSpaceKey, int placementType, List<LiveOpsPopupCampaign> campaigns) {
		this.popupSpaceKey = popupSpaceKey;
		this.placementType = placementType;
		this.campaigns = campaigns;
	}
	
	public String getSpaceKey(){
		return this.popupSpaceKey;
	}

	/**
	 * getSpaceKey and setSpaceKey read and write the popupSpaceKey field, although their names are
	 * shorter.
	 */
	public void setSpaceKey(String spaceKey){
		this.popupSpaceKey = spaceKey;
	}
	
	public int getPlacementType(){
		return this.placementType;
	}
	
	public void setPlacementType(int placementType){
		this.placementType = placementType;
	}
	
	public List<LiveOpsPopupCampaign> getCampaigns(){
		return this.campaigns;
	}
	
	public void setCampaigns(List<LiveOpsPopupCampaign> campaigns){
		this.campaigns = campaigns;
	}
	
}
