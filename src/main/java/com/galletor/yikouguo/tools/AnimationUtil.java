package com.galletor.yikouguo.tools;

import android.app.Activity;
import android.content.Intent;

/**
 * 页面切换动画
 */
public class AnimationUtil {

	/**
	 * Starts the screen for result with request code 16, which LoginActivity and MainActivity
	 * handle in onActivityResult.
	 */
	public static void startAnimation(Activity activity, Intent intent, int enterAnim, int exitAnim) {
		activity.startActivityForResult(intent, 16);
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * Called from finish() right after super.finish(), so it only sets the transition.
	 */
	public static void finishAnimation(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
