package com.syvolin.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the rights in the user's rules. The server sends the rules as JSON text encrypted with
 * the user's web token, e.g. {"vip_video_watermark":0}; a right is granted by the value 1.
 */
public class RulesAccessManager {
	public static final String VIP_VIDEO_WATERMARK = "vip_video_watermark";

	/** decryptedRules: the rules after SecurityUtil.decrypt; null or not JSON grants nothing. */
	public static boolean hasVipVideoWatermark(String decryptedRules) {
		if (decryptedRules == null) {
			return false;
		}
		try {
			return new JSONObject(decryptedRules).optInt(VIP_VIDEO_WATERMARK, 0) == 1;
		} catch (JSONException e) {
			return false;
		}
	}
}
