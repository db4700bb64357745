package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system user signed in with a username and password. One instance for the whole app; a null
 * web token means nobody is signed in. The password is the encrypted form sent to the server.
 */
public class SYWUser {
	private static SYWUser instance;

	private String username;
	private String password;
	private String webToken;
	private String rules; // encrypted with the web token
	private int groupId; // 9 = VIP

	public static synchronized SYWUser Instance() {
		if (instance == null) {
			instance = new SYWUser();
		}
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public SYWUser setUserName(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getWebToken() {
		return webToken;
	}

	public void setWebToken(String webToken) {
		this.webToken = webToken;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/** Forgets the user and its stored record. */
	public void clear(Context context) {
		forget();
		MyPreferenceUtil.setSYWUserLocal(context, null);
	}

	protected void forget() {
		username = null;
		password = null;
		webToken = null;
		rules = null;
		groupId = 0;
	}

	/** Null values leave their key out, so reading the record back fails instead of giving "null". */
	protected JSONObject toJson() throws JSONException {
		return new JSONObject().put("username", username).put("web_token", webToken)
				.put("rules", rules).put("group_id", groupId);
	}

	/** The stored record (JSON); the password is not kept in it. */
	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
