package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory. No WeChat app is installed here, so requests cannot be
 * sent; a sign-in response arrives as an intent with the extras named in BaseResp.
 */
public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(BaseResp.EXTRA_ERRCODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(BaseResp.EXTRA_ERRCODE, 0);
				resp.code = intent.getStringExtra(BaseResp.EXTRA_CODE);
				resp.state = intent.getStringExtra(BaseResp.EXTRA_STATE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
