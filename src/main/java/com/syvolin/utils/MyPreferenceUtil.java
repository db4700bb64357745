/*
 * Stores small values in Android SharedPreferences through pairs of static setters and getters.
 * Each pair opens one named preference file in mode 0 (private) and reads or writes one key. The
 * ALERT_TAG file holds the two permission-failure counters and the first-use string. The SYW_TAG
 * file holds one user string, and the WEIXIN_TAG file holds a user string, a code string and a
 * success int. When a key was never written, the getters return 0 for the counters, null for the
 * strings and -1 for the success value.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceUtil {
	/**
	 * Name of a preference file, not a key; the permission counters and the first-use value all
	 * live in it.
	 */
	public static final String ALERT_TAG = "alert_tag";
	public static final String ALERT_FIRST = "alert_first";
	public static final String WRITE_PERMISSION = "write_permission";
	public static final String CAMERA_PERMISSION = "camera_permission";
	/**
	 * Used as a key only inside the SYW_TAG file.
	 */
	public static final String SYW_USER = "kuaiqu_user";
	public static final String SYW_TAG = "kuaiqu";
	public static final String WEIXIN_USER = "weixin_user";
	/**
	 * File name shared by the user, code and success keys.
	 */
	public static final String WEIXIN_TAG = "weixin";
	public static final String WEIXIN_CODE = "weixin_code";
	public static final String WEIXIN_SUCCESS = "weixin_success";

	public static void setWritePermissionFailCount(Context context, int count) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putInt(WRITE_PERMISSION, count);
		// commit() writes to disk on the calling thread before returning, and its boolean result
		// is not passed back to the caller.
		ed.commit();
	}

	public static int getWritePermissionFailCount(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		// A count that was never stored reads as 0.
		int alertTag = sendTag.getInt(WRITE_PERMISSION, 0);
		return alertTag;
	}

	public static void setCameraPermissionFailCount(Context context, int count) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putInt(CAMERA_PERMISSION, count);
		ed.commit();
	}

	public static int getCameraPermissionFailCount(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		int alertTag = sendTag.getInt(CAMERA_PERMISSION, 0);
		return alertTag;
	}


	public static void setFirstUse(Context context, String first) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putString(ALERT_FIRST, first);
		ed.commit();
	}

	public static String getFirstUse(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(ALERT_TAG, 0);
		// Null until setFirstUse has stored a value.
		String alertTag = sendTag.getString(ALERT_FIRST, null);
		return alertTag;
	}
	public static void setSYWUserLocal(Context context, String userString) {
		SharedPreferences sendTag = context.getSharedPreferences(SYW_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putString(SYW_USER, userString);
		ed.commit();
	}

	public static String getSYWUserLocal(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(SYW_TAG, 0);
		String alertTag = sendTag.getString(SYW_USER, null);
		return alertTag;
	}
	public static void setWeixinUserLocal(Context context, String userString) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putString(WEIXIN_USER, userString);
		ed.commit();
	}

	public static String getWeixinUserLocal(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		String alertTag = sendTag.getString(WEIXIN_USER, null);
		return alertTag;
	}

	/**
	 * The setter is spelled setWexinCode and its reader getWeixinCode; both use the WEIXIN_CODE
	 * key in the WEIXIN_TAG file.
	 */
	public static void setWexinCode(Context context, String tag) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putString(WEIXIN_CODE, tag);
		ed.commit();
	}

	public static String getWeixinCode(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		String alertTag = sendTag.getString(WEIXIN_CODE, null);
		return alertTag;
	}
	public static void setWexinSuccess(Context context, int success) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		SharedPreferences.Editor ed = sendTag.edit();
		ed.putInt(WEIXIN_SUCCESS, success);
		ed.commit();
	}

	public static int getWeixinSuccess(Context context) {
		SharedPreferences sendTag = context.getSharedPreferences(WEIXIN_TAG, 0);
		// The default of -1 keeps "never set" apart from any stored value other than -1.
		int alertTag = sendTag.getInt(WEIXIN_SUCCESS, -1);
		return alertTag;
	}
}
