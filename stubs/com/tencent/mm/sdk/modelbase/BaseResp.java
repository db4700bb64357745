package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseResp: the common part of a response from WeChat.
 * The intent extras a response is read from (see IWXAPI.handleIntent) are named here.
 */
public abstract class BaseResp {
	/** int extra: the error code, ErrCode.ERR_OK on success. */
	public static final String EXTRA_ERRCODE = "errcode";
	/** String extra: the authorization code of a SendAuth response. */
	public static final String EXTRA_CODE = "code";
	/** String extra: the state sent with the SendAuth request. */
	public static final String EXTRA_STATE = "state";

	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
	}
}
