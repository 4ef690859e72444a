/*
 * Stand-in for ShareSDK's WechatTimelineNotSupportedException (type only; the app tests for it).
 */
package cn.sharesdk.wechat.utils;

public class WechatTimelineNotSupportedException extends Exception {
}
