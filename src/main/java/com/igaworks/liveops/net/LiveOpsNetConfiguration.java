/*
 * Holds the endpoint URLs, ports, server result codes and flags used by LiveOps networking, and
 * turns a numeric server error code into its name. Most endpoints are built by appending a path to
 * BACKEND_URL_DOMAIN, so changing that one constant moves all of them together; the completion URL
 * is built on PUSH_TRACKING_DOMAIN. The system properties liveops.backendDomain,
 * liveops.pushTrackingDomain and liveops.popupTrackingUrl, when set, replace the three domains.
 */
package com.igaworks.liveops.net;

public class LiveOpsNetConfiguration {
	

		
	/**
	 * The port is part of this string, so every endpoint built from it carries ":443" in its URL.
	 */
	public final static String BACKEND_URL_DOMAIN = System.getProperty("liveops.backendDomain", "https://as.ad-brix.com:443");
	public final static int BACKEND_PORT = 443;
	
	public final static String PUSH_TRACKING_DOMAIN = System.getProperty("liveops.pushTrackingDomain", "https://liveops.ad-brix.com");
	
	public final static String POPUP_TRACKING_DOMAIN = System.getProperty("liveops.popupTrackingUrl", "https://liveops.ad-brix.com/v1/referrallink/noticelink");
	
	
	public final static String USER_UPDATE_CONVERSION = BACKEND_URL_DOMAIN +  "/v1/users/updateConversion";
	public final static String SAVE_USERS = BACKEND_URL_DOMAIN + "/v1/users/save";	
	public final static String LOGIN_USERS = BACKEND_URL_DOMAIN + "/v1/users/login";
	public final static String LOGIN_USERS_PUID = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	public final static String CREATE_USERS = BACKEND_URL_DOMAIN + "/v1/users/create";
	public final static String UPDATE_REGISTRATION_USERS = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration";
	public final static String CREATE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/create";
	public final static String REMOVE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	
	public final static String CREATE_ROW_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	public final static String DELETE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	public final static String UPDATE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/save";
	public final static String GET_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	public final static String COLLECTION_COUNT = BACKEND_URL_DOMAIN + "/v1/collections/count";

	public final static String UPDATE_ADID = BACKEND_URL_DOMAIN + "/v1/users/updateAdid";
	
	public static final String ENABLE_PUSH_SERVICE_USERS = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	public final static int PUSH_SERVICE_PORT = 443; 
	
	/**
	 * Built from PUSH_TRACKING_DOMAIN rather than BACKEND_URL_DOMAIN, so it names a different host
	 * from the user and collection endpoints.
	 */
	public final static String ADBRIX_completeTrackingSession = PUSH_TRACKING_DOMAIN + "/v1/Message/PushTrackingComplete";
	public final static int ADBRIX_SERVER_PORT = 443; 
	public final static String POPUP_INFO_REQUEST = BACKEND_URL_DOMAIN + "/v1/users/getPopups";

	/**
	 * Codes 1 to 6 are the ones getServerErrorMsg names. SUCCESS (0) has no case there.
	 */
	public static final int CANT_FIND_DOCUMENT = 1;	
	public static final int COLLECTION_IS_ALREADY_EXIST = 2;
	public static final int INVALID_USER_COLLECTION_NAME = 3;
	public static final int INVALID_APP_KEY = 4;
	public static final int INVALID_MESSAGE = 5;
	public static final int INVALID_SESSION = 6;
	public static final int SUCCESS = 0;
	
	/**
	 * This is the only field here that is not final, so it can be changed at run time.
	 */
	public static boolean IS_NATIVE_ANDROID_SDK = true;
	public static final boolean USE_LIVEOPS_PAUSE_API = false;

	
	/**
	 * Returns the constant's own name for codes 1 to 6 and "Unknown error Code" for any other
	 * value, including SUCCESS and negative numbers. For example, 4 gives "INVALID_APP_KEY". It
	 * never returns null, because every path assigns msg.
	 */
	public static String getServerErrorMsg(int err_code)
	{
		String msg = "";
		
		switch (err_code) {
		case CANT_FIND_DOCUMENT:
			msg = "CANT_FIND_DOCUMENT";
			break;
		case COLLECTION_IS_ALREADY_EXIST:
			msg = "COLLECTION_IS_ALREADY_EXIST";
			break;
		case INVALID_USER_COLLECTION_NAME:
			msg = "INVALID_USER_COLLECTION_NAME";
			break;
		case INVALID_APP_KEY:
			msg = "INVALID_APP_KEY";
			break;
		case INVALID_MESSAGE:
			msg = "INVALID_MESSAGE";
			break;
		case INVALID_SESSION:
			msg = "INVALID_SESSION";
			break;	
		default:
			msg = "Unknown error Code";
			break;
		}
		
		return msg;
	}
}
