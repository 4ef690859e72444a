/*
 * Shows a title in the header bar and a web page or fetched HTML in a WebView. A given loading_url
 * takes precedence over tag. With tag, the content request runs behind a loading dialog and the
 * reply's texts field is loaded as HTML. The back button finishes the screen, and finish plays a
 * slide-out animation.
 */
package com.galletor.yikouguo.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页/文章显示。Extras: "data" = title; "loading_url" = a page to load; or "tag" = the id of a
 * content item, whose html text (texts) is fetched from Content/get.do.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webview;

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getIntent().getStringExtra("data"));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The layout must be set before findViewById can find the WebView.
		setContentLayout(R.layout.activity_webview);
		webview = (WebView) findViewById(R.id.webview);
		// links open inside this screen
		webview.setWebViewClient(new WebViewClient());

		Intent intent = getIntent();
		if (intent.hasExtra("loading_url")) {
			webview.loadUrl(intent.getStringExtra("loading_url"));
		} else if (intent.hasExtra("tag")) {
			String id = intent.getStringExtra("tag");
			// A null or empty id skips the request and leaves the WebView blank.
			if (id != null && !id.equals(""))
				method_getContent(id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button:
			finish();
			break;
		default:
			break;
		}
	}

	/** 获取文章内容 */
	private void method_getContent(String id) {
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("id", id);
		new MHandler(this, FinalVarible.GETURL_CONTENT, params, false, null,
				null, true, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						// Dismissed first so the dialog closes on every reply, success or failure.
						dialog.dismiss();
						switch (message.what) {
						case 0:
							String data = message.getData().getString("data");
							if (data == null || data.equals(""))
								break;
							try {
								JSONObject content = new JSONObject(data);
								// isNull is true for a missing key or a JSON null, and both show
								// as an empty page.
								String texts = content.isNull("texts") ? "" : content.getString("texts");
								// With a null base URL, relative links in the HTML have no base to
								// resolve against.
								webview.loadDataWithBaseURL(null, texts,
										"text/html", "utf-8", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void finish() {
		super.finish();
		// The keep and transalte_out_right animations are handed over just after super.finish().
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}
}
