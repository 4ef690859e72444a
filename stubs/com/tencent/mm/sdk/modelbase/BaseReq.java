/*
 * Stand-in for the WeChat SDK's request base class (com.tencent.mm.sdk.modelbase.BaseReq):
 * only what the app's W_pay needs.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
