package com.galletor.yikouguo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.SharedUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import cz.msebera.android.httpclient.Header;

/**
 * 网络请求. The constructor sends the request itself and always answers once through
 * DataCallBack on the main thread (twice when a stored copy is served first).
 * <p>
 * The reply is {"state":{"code":int,"msg":String},"data":…,"page":{…}}. The callback's Message
 * has what = state.code (0 = success) or one of the CODE_* values below, and a Bundle with
 * "data" (never null: a JSON string without its quotes, objects and arrays as JSON text, "" when
 * absent), "msg" and, when the reply has one, "page" (JSON text).
 */
public class MHandler extends Handler {

	private static final String TAG = "MHandler";

	/** 服务器连接不上 */
	public static final int CODE_NETERROR = -1;
	/** 超时 */
	public static final int CODE_TIMEOUT = -2;
	/** 返回数据无法解析 */
	public static final int CODE_DATAERROR = -3;

	/** 超时时间：8秒 */
	private static final int TIMEOUT = 8000;

	private static AsyncHttpClient client;

	public interface DataCallBack {
		void returnMessage(Message message);
	}

	private final Context context;
	private final SharedPreferences sp;
	private final String key;
	private final boolean toastOnFail;
	private final boolean rawReply;
	private final DataCallBack callBack;

	/** GET */
	public MHandler(Context context, String method, RequestParams params, boolean useCache,
			SharedPreferences sp, String key, boolean toastOnFail, boolean rawReply,
			DataCallBack callBack) {
		this(context, method, params, useCache, sp, key, toastOnFail, rawReply, callBack, false);
	}

	/**
	 * @param method   path relative to the base URL, or a full URL (http...) used as is
	 * @param useCache deliver the copy stored under sp/key first, then the server's reply
	 * @param sp       with key: where a successful "data" is stored (AES, SharedUtil)
	 * @param toastOnFail show the server's message, or the network text, when the call fails
	 * @param rawReply the reply is not the envelope: its whole body is "data" (what 0)
	 * @param post     POST (multipart when params hold files) instead of GET
	 */
	public MHandler(Context context, String method, RequestParams params, boolean useCache,
			SharedPreferences sp, String key, boolean toastOnFail, boolean rawReply,
			DataCallBack callBack, boolean post) {
		super(Looper.getMainLooper());
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		this.sp = sp;
		this.key = key;
		this.toastOnFail = toastOnFail;
		this.rawReply = rawReply;
		this.callBack = callBack;

		if (useCache && sp != null && key != null) {
			String stored = SharedUtil.getAESInfo(sp, key);
			if (!stored.equals("")) {
				Bundle bundle = new Bundle();
				bundle.putString("data", stored);
				bundle.putString("msg", "");
				deliver(0, bundle, false);
			}
		}

		String url = getUrl(method);
		Logger.i(TAG, (post ? "POST " : "GET ") + url);
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String body) {
				onReply(body);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
				onError(statusCode, body, error);
			}
		};
		// Parsing runs on the client's thread; deliver() hands the result to the main thread.
		handler.setUsePoolThread(true);
		if (post)
			getClient().post(url, params, handler);
		else
			getClient().get(url, params, handler);
	}

	private static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
			client.setTimeout(TIMEOUT);
			client.setMaxRetriesAndTimeout(1, 1000);
		}
		return client;
	}

	/**
	 * A full URL is used as is; a path is joined to the system property yikouguo.url when it is
	 * set, else to FinalVarible.URL.
	 */
	private static String getUrl(String method) {
		if (method.startsWith("http://") || method.startsWith("https://"))
			return method;
		String base = System.getProperty("yikouguo.url");
		if (base == null || base.equals(""))
			base = FinalVarible.URL;
		if (!base.endsWith("/"))
			base = base + "/";
		return base + method;
	}

	private void onReply(String body) {
		if (rawReply) {
			Bundle bundle = new Bundle();
			bundle.putString("data", body == null ? "" : body);
			bundle.putString("msg", "");
			deliver(0, bundle, true);
			return;
		}
		Bundle bundle = parse(body);
		if (bundle == null) {
			Logger.e(TAG, "unreadable reply: " + body);
			deliverError(CODE_DATAERROR, R.string.dataexception);
			return;
		}
		deliver(bundle.getInt("code"), bundle, true);
	}

	private void onError(int statusCode, String body, Throwable error) {
		Logger.e(TAG, "request failed: " + statusCode + " " + error);
		// A refusal sent with an HTTP error status still carries the server's code and message.
		if (statusCode != 0 && !rawReply) {
			Bundle bundle = parse(body);
			if (bundle != null && bundle.getInt("code") != 0) {
				deliver(bundle.getInt("code"), bundle, true);
				return;
			}
		}
		if (error instanceof InterruptedIOException)
			deliverError(CODE_TIMEOUT, R.string.app_timeout);
		else if (error instanceof ConnectException || error instanceof UnknownHostException)
			deliverError(CODE_NETERROR, R.string.connectexception);
		else
			deliverError(CODE_NETERROR, R.string.neterror);
	}

	/**
	 * The envelope as a Bundle (with its code under "code"), or null when body isn't one.
	 */
	private static Bundle parse(String body) {
		if (body == null)
			return null;
		try {
			JSONObject json = new JSONObject(body);
			JSONObject state = json.optJSONObject("state");
			if (state == null || !state.has("code"))
				return null;
			Bundle bundle = new Bundle();
			bundle.putInt("code", state.getInt("code"));
			bundle.putString("msg", state.isNull("msg") ? "" : state.optString("msg"));
			Object data = json.opt("data");
			if (data == null || data == JSONObject.NULL)
				bundle.putString("data", "");
			else
				bundle.putString("data", data.toString());
			Object page = json.opt("page");
			if (page != null && page != JSONObject.NULL)
				bundle.putString("page", page.toString());
			return bundle;
		} catch (JSONException e) {
			return null;
		}
	}

	private void deliverError(int code, int textId) {
		Bundle bundle = new Bundle();
		bundle.putString("data", "");
		bundle.putString("msg", context.getString(textId));
		deliver(code, bundle, true);
	}

	/**
	 * Runs on the main thread: stores a successful reply, shows the failure toast when asked, then
	 * calls back. The Message is a fresh one that no Looper recycles, so a callback may read it
	 * from another thread.
	 */
	private void deliver(final int code, final Bundle bundle, final boolean fromServer) {
		bundle.remove("code");
		post(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					if (fromServer && sp != null && key != null)
						SharedUtil.commitAESInfo(sp, key, bundle.getString("data"));
				} else if (toastOnFail) {
					String info = bundle.getString("msg");
					if (info == null || info.equals("") || info.equals("null"))
						info = context.getString(R.string.handlefail);
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
				}
				if (callBack != null) {
					Message message = new Message();
					message.what = code;
					message.setData(bundle);
					callBack.returnMessage(message);
				}
			}
		});
	}
}
