/*
 * Flags a call as a double click when it comes 1–799 ms after the last recorded call; only
 * unflagged calls get recorded.
 */
package com.galletor.yikouguo.tools;

public class ClickTool {
	private static long lastClickTime = 0;

	public static boolean isDoubleClick() {
		boolean flag = true;
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 800) {
			return flag;
		}
		lastClickTime = time;
		flag = false;
		return flag;
	}
}
