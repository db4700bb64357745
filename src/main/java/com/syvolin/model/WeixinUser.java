/*
 * Holds the user signed in through WeChat: the OAuth tokens and profile fields, plus the bound
 * system user's name, token, rules and group inherited from SYWUser. Instance keeps its own lazily
 * created object, so SYWUser.Instance and WeixinUser.Instance hand out two different objects that
 * share no state. clear wipes every field through forget and then stores null as the WeChat
 * record. toJson builds on SYWUser's record, so toString, which SYWUser routes through toJson,
 * gives one object holding both sets of keys.
 */
package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user signed in through WeChat: its OAuth tokens and profile, plus the system user the server
 * bound to it. One instance of its own, apart from SYWUser's.
 */
public class WeixinUser extends SYWUser {
	/**
	 * Kept apart from SYWUser's private instance field, which this class cannot reach, so each
	 * Instance method fills only its own.
	 */
	private static WeixinUser instance;

	private String openid;
	private String access_token;
	private String refresh_token;
	/**
	 * Has no getter, but it still goes into the JSON record, and forget sets it back to 0.
	 */
	private long expires_in;
	private String nickname;
	private String sex; // as WeChat sends it: 1 male, 2 female, 0 unknown
	private String language;
	private String city;
	private String province;
	private String country;
	private String headimgurl;
	private String unionid;

	public static synchronized WeixinUser Instance() {
		if (instance == null) {
			instance = new WeixinUser();
		}
		return instance;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenId(String openid) {
		this.openid = openid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickName(String nickname) {
		this.nickname = nickname;
	}

	/** forServer: the code as WeChat sent it; otherwise the text to show. */
	public String getSex(boolean forServer) {
		if (forServer) {
			return sex;
		}
		// Any other value shows as the unknown text, null included; for example "0" or "3" both
		// give the third choice.
		return "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : "未知";
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	@Override
	public void clear(Context context) {
		// Dispatches to the overriding forget below, which clears the system user fields first and
		// then the WeChat ones.
		forget();
		MyPreferenceUtil.setWeixinUserLocal(context, null);
	}

	@Override
	protected void forget() {
		super.forget();
		openid = access_token = refresh_token = null;
		expires_in = 0;
		nickname = sex = language = city = province = country = headimgurl = unionid = null;
	}

	/** The country is kept under "county", the server's name for it. */
	@Override
	protected JSONObject toJson() throws JSONException {
		// super.toJson supplies username, web_token, rules and group_id, and the WeChat keys are
		// added to that same object.
		return super.toJson().put("openid", openid).put("access_token", access_token)
				.put("refresh_token", refresh_token).put("expires_in", expires_in)
				.put("nickname", nickname).put("sex", sex).put("language", language)
				.put("city", city).put("province", province).put("county", country)
				.put("headimgurl", headimgurl).put("unionid", unionid);
	}
}
