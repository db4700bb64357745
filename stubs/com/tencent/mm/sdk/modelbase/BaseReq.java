package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseReq: the common type of requests sent to WeChat.
 */
public abstract class BaseReq {
}
