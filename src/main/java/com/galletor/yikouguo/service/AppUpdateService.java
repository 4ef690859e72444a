/*
 * Runs at most one APK download per service lifetime, using the extras of the first start intent.
 * onStartCommand registers a download-complete receiver, hands the request to the system download
 * manager and keeps the returned id in downloadId. The receiver drops broadcasts for any other id.
 * onDownloadFinished checks the final status, opens the installer or shows a failure toast, and
 * stops the service. onDestroy unregisters the receiver only when downloadId shows that
 * onStartCommand got as far as registering it.
 */
package com.galletor.yikouguo.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.Logger;

/**
 * 下载新版本：extras "url" (the apk) and "fileName". The system download manager fetches it into
 * the public Downloads folder with a notification; when it is done the package installer opens it.
 */
public class AppUpdateService extends Service {
	private static final String TAG = "AppUpdateService";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private DownloadManager downloadManager;
	/** 正在进行的下载，-1 表示没有 */
	private long downloadId = -1;

	private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the id extra yields -1, which never equals a queued id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (id != downloadId)
				return;
			onDownloadFinished();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a second start while downloading is ignored
		if (intent == null || downloadId != -1) {
			// START_NOT_STICKY means the system does not restart this service after killing it, so
			// a download in flight is not resumed here.
			return START_NOT_STICKY;
		}
		String url = intent.getStringExtra("url");
		String fileName = intent.getStringExtra("fileName");
		if (url == null || fileName == null) {
			// Nothing was registered or queued yet, so downloadId stays -1 and onDestroy skips the
			// unregister.
			stopSelf();
			return START_NOT_STICKY;
		}
		Logger.i(TAG, "download:" + url);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(getString(R.string.app_apk_update));
		request.setMimeType(APK_TYPE);
		// The notification stays visible while downloading and remains after completion.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

		// The receiver is registered before enqueue, and broadcasts are delivered on the main
		// thread only after this method returns, by which time downloadId holds the new id.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// the download manager is another app, so the receiver must take its broadcast
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(completeReceiver, filter);
		}
		downloadId = downloadManager.enqueue(request);
		Toast.makeText(this, R.string.app_updateing, Toast.LENGTH_SHORT).show();
		return START_NOT_STICKY;
	}

	/** 下载结束：成功则打开安装界面 */
	private void onDownloadFinished() {
		boolean success = false;
		// The cursor may be null or empty, for example if the download was removed, and then
		// success stays false.
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					success = status == DownloadManager.STATUS_SUCCESSFUL;
				}
			} finally {
				cursor.close();
			}
		}
		Uri apk = success ? downloadManager.getUriForDownloadedFile(downloadId) : null;
		if (apk != null) {
			Toast.makeText(this, R.string.download_suc, Toast.LENGTH_SHORT).show();
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(apk, APK_TYPE);
			// NEW_TASK is needed to start an activity from a Service context, and the read grant
			// lets the installer open the content Uri.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} else {
			Toast.makeText(this, R.string.app_loading_fail, Toast.LENGTH_SHORT).show();
		}
		// Stopping leads to onDestroy, which unregisters the receiver.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadId != -1) {
			unregisterReceiver(completeReceiver);
		}
	}
}
