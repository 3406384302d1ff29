/*
 * Sorts push messages newest first by receive time. A later receive time compares as smaller and
 * so sorts ahead, and equal times tie.
 */
package com.igaworks.liveops.model;

import java.util.Comparator;

public class PushEventComparator implements Comparator<PushMsgModel> {

	@Override
	public int compare(PushMsgModel lhs, PushMsgModel rhs) {
		
		int resultValue = -1;
		
		long lhsTime = lhs.getReceive_time();
		long rhsTime = rhs.getReceive_time();
		
		if(lhsTime > rhsTime)
			resultValue = -1;
		else if(lhsTime == rhsTime)
			resultValue = 0;
		else
			resultValue = 1;
		
		return resultValue;
	}

}
