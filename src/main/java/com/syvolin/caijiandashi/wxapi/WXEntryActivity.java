package com.syvolin.caijiandashi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.syvolin.utils.MyPreferenceUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answer to the sign-in request. The code goes to the registered WeixinInterface,
 * or, with none registered, is stored for LoginUserActivity.onResume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface WeixinInterface {
		void rebackCode(String state, String code);
	}

	private static WeixinInterface mWeixinInterface;

	public static void setWeixinInterface(WeixinInterface weixinInterface) {
		mWeixinInterface = weixinInterface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// WeChat sends this app no requests; only the sign-in response is read.
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			if (mWeixinInterface != null) {
				mWeixinInterface.rebackCode(authResp.state, authResp.code);
			} else {
				MyPreferenceUtil.setWexinCode(this, authResp.code);
				MyPreferenceUtil.setWexinSuccess(this, 1);
			}
		}
	}
}
