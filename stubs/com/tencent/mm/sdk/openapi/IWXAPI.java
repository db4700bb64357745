package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's IWXAPI (made by WXAPIFactory).
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	/** The API level of the installed WeChat app, 0 if there is none. */
	int getWXAppSupportAPI();

	/** Hands the request to the WeChat app; false if it could not. */
	boolean sendReq(BaseReq req);

	/** Reads a response delivered as an intent and hands it to the handler; false if the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
