/*
 * Reports screen-on and screen-off broadcasts to one listener. requestScreenStateUpdate registers
 * a receiver on the given context, and stopScreenStateUpdate unregisters it and drops the
 * listener.
 */
package com.galletor.yikouguo.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕亮/灭
 */
public class ScreenObservice {
	private Context context;
	private ScreenStateListener listener;
	private BroadcastReceiver receiver;

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	public ScreenObservice(Context context) {
		this.context = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		this.listener = listener;
		// Calling again while registered only swaps the listener, so the receiver is never
		// registered twice.
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The listener is read at delivery time, so a swapped listener gets the later
				// events.
				if (ScreenObservice.this.listener == null) {
					return;
				}
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					ScreenObservice.this.listener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					ScreenObservice.this.listener.onScreenOff();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(receiver, filter);
	}

	public void stopScreenStateUpdate() {
		// The null check lets stop run more than once, since unregistering a receiver that isn't
		// registered throws.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		listener = null;
	}
}
