package com.syvolin.utils;

/**
 * Server addresses and app ids. Every URL comes from one setting, the system property
 * "syvolin.server" (read once, when this class loads); its default is the vendor's server.
 */
public class MyConstance {
	public static final String SERVER = System.getProperty("syvolin.server", "https://www.vendor.example");
	public static final String API = SERVER + "/sywapp/public/index.php/v1/";

	public static final String MT_ID = "3"; // this app's id on the server
	public static final String PAY_TAG = "android";

	public static final String SYSTEMUSER_LOGIN_URL = API + "system_user/login";
	public static final String SYSTEMUSER_LOGOUT_URL = API + "system_user/logout?"; // + "web_token=..."
	public static final String SYSTEMUSER_UPDATE_INFO_URL = API + "system_user/update_info";
	public static final String WEB_ACCESS_URL = API + "weixin_user/web_access?"; // + "code=...&mt_id=..."
	public static final String UPDATE_WEIXIN_USER_TO_SERVER_URL = API + "weixin_user/update";
	public static final String GET_BEFORE_100_VIP = API + "vip/before_100";
	public static final String POST_PRE_ORDER_TO_SERVER = API + "order/post_pre_order";
	public static final String CANCEL_PAY_ORDER = API + "order/cancel";
}
