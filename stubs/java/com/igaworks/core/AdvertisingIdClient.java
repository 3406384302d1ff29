/*
 * Stand-in for the common library's advertising-id client: the id record and its callback.
 */
package com.igaworks.core;

public class AdvertisingIdClient {

	public interface ADIDCallbackListener {
		void onResult(AdInfo adInfo);
	}

	public static class AdInfo {
		private final String id;

		public AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
