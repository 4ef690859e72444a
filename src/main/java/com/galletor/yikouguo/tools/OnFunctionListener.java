/*
 * Callback type that hands one Android Message to its implementer.
 */
package com.galletor.yikouguo.tools;

import android.os.Message;

/**
 * 回调事件
 */
public interface OnFunctionListener {
	void processMessage(Message msg);
}
