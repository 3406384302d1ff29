/*
 * Sorts popup campaigns by their order value, ascending, so lower values come first and equal
 * values compare as ties.
 */
package com.igaworks.liveops.model;

import java.util.Comparator;

public class CampaignComparator implements Comparator<LiveOpsPopupCampaign> {
	@Override
	public int compare(LiveOpsPopupCampaign lhs, LiveOpsPopupCampaign rhs) {
		int result = -1;
		
		int one = lhs.getOrder();
		int other = rhs.getOrder();
		
		if(one > other)
			result = 1;
		else if(one == other)
			result = 0;
		
		return result;
	}
}
