package com.syvolin.https;

import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Calls WeChat's sign-in API (token check, token refresh, user info). Blocking: call it on a
 * worker thread. An answer with "errcode" other than 0, or none at all, counts as failure.
 */
public class MyWeixinHtppUtil {
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String SNS = MyConstance.SERVER + "/sns/";

	/** Despite the name: true when the access token is still valid. */
	public static boolean isAccessTokenIsInvalid(String accessToken, String openid) {
		JSONObject json = get("auth?access_token=" + encode(accessToken) + "&openid=" + encode(openid));
		return json != null && json.optInt("errcode", -1) == 0;
	}

	/** Asks for a new access token; on success the signed-in WeixinUser takes the new tokens. */
	public static boolean isRefreshAccessToken(String openid, String refreshToken) {
		JSONObject json = get("oauth2/refresh_token?appid=" + APP_ID + "&grant_type=refresh_token&refresh_token=" + encode(refreshToken));
		try {
			if (json == null || !openid.equals(json.getString("openid"))) {
				return false;
			}
			WeixinUser user = WeixinUser.Instance();
			user.setAccess_token(json.getString("access_token"));
			user.setRefresh_token(json.getString("refresh_token"));
			user.setExpires_in(json.getLong("expires_in"));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/** Fills the signed-in WeixinUser's profile. */
	public static boolean getUserInfo(String accessToken, long expiresIn, String openid) {
		JSONObject json = get("userinfo?access_token=" + encode(accessToken) + "&openid=" + encode(openid));
		try {
			if (json == null) {
				return false;
			}
			WeixinUser user = WeixinUser.Instance();
			user.setNickName(json.getString("nickname"));
			user.setSex(json.getString("sex"));
			user.setLanguage(json.getString("language"));
			user.setCity(json.getString("city"));
			user.setProvince(json.getString("province"));
			user.setCountry(json.getString("country"));
			user.setHeadimgurl(json.getString("headimgurl"));
			user.setUnionid(json.getString("unionid"));
			user.setExpires_in(expiresIn);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/** The answer, or null for none or an error answer. */
	private static JSONObject get(String path) {
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(SNS + path));
			return json.optInt("errcode", 0) == 0 ? json : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (Exception e) {
			return "";
		}
	}
}
