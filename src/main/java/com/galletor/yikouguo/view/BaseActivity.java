/*
 * Base screen for the app's activities. onCreate sets a shared frame layout, registers the
 * instance with the simple EventBus, then calls the initHeaderBar and initWidget hooks that
 * subclasses override to fill the header and insert their own layout through setContentLayout.
 * onDestroy undoes the registration, and any registered screen closes itself when an "exit" event
 * is posted. Static helpers read the user id and user record first from the CommParam singleton
 * and, on a miss, from "user_share" through SharedUtil.getAESInfo, copying what they find back
 * into the singleton; getSite does the same for the location.
 */
package com.galletor.yikouguo.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.SharedUtil;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class BaseActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "BaseActivity";

	private String code;

	private LinearLayout ly_content;

	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.i(TAG, getClass().getSimpleName() + "-------------oncreate");

		setContentView(R.layout.activity_base);

		// Registering this, the subclass instance, lets subclass @Subscriber methods such as
		// "time_limit" receive events too; onDestroy must unregister it.
		EventBus.getDefault().register(this);

		ly_content = (LinearLayout) findViewById(R.id.ly_content);

		// The hooks run only after ly_content is found, so setContentLayout inside initWidget has
		// a container to add to.
		initHeaderBar();

		initWidget();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public void initHeaderBar() {
	}

	public void initWidget() {
	}

	public void setContentLayout(int layout_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the layout params of the XML root, which is why
		// MATCH_PARENT params are set explicitly next.
		contentView = inflater.inflate(layout_id, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(layoutParams);
		// If the frame layout has no ly_content, the view is inflated but never attached, and
		// later findViewById calls for its children return null.
		if (ly_content != null) {
			ly_content.addView(contentView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, getClass().getSimpleName() + "-------------onDestroy");
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		Logger.i(TAG, getClass().getSimpleName() + "-------------onClick");

	}

	@Override
	public void onBackPressed() {
		Logger.i(TAG,
				getClass().getSimpleName() + "-------------onBackPressed");
		super.onBackPressed();
	}

	/** 销毁 **/
	@Subscriber(tag = "exit")
	public void csuicideMyself(String msg) {
		Logger.i(TAG, getClass().getSimpleName() + "--------csuicideMyself");
		finish();
	}

	public void showToast(String showinfo) {
		Toast.makeText(this, showinfo, Toast.LENGTH_SHORT).show();
	}

	/** 获取用户唯一标识 */

	public String getCode() {
		return getCode(this);
	}

	/** BaseFragment's and MsgService's too. */
	public static String getCode(Context context) {
		// Example: after a process restart CommParam has no uid, so the stored "openId" is read
		// and copied into CommParam, and the next call skips preferences. Returns null when
		// neither source has a value.
		String code = CommParam.getInstance().getUid();
		if (code == null) {
			String detail = SharedUtil.getAESInfo(context.getSharedPreferences(
					"user_share", Context.MODE_PRIVATE), "openId");
			if (!detail.equals("")) {
				code = detail;
				CommParam.getInstance().setUid(code);
			}
		}
		return code;
	}

	/** 获取用戶信息 */

	public User getUserInfo() {
		return getUserInfo(this);
	}

	static User getUserInfo(Context context) {
		User user = CommParam.getInstance().getUserInfo();
		if (user == null) {
			String detail = SharedUtil.getAESInfo(context.getSharedPreferences(
					"user_share", Context.MODE_PRIVATE), "user_detail");
			if (!detail.equals("")) {
				try {
					// Malformed JSON leaves user null, so nothing is cached and null is returned.
					user = new Gson().fromJson(detail, User.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if (user != null) {
					// Caching also sets the uid to the user's id, which getCode then returns
					// without reading preferences.
					String code = user.getId();
					CommParam.getInstance().setUid(code);
					CommParam.getInstance().setUserInfo(user);
				}
			}

		}
		return user;
	}

	/** 获取当前地址信息 */

	public Site getSite() {

		Site site = CommParam.getInstance().getCurrent_site();

		if (site == null) {
			// Unlike the user data, the location is read as a plain string from "base_share", not
			// through getAESInfo.
			String detail = this.getSharedPreferences("base_share", Context.MODE_PRIVATE)
					.getString("location", "");
			if (!detail.equals("")) {
				try {
					site = new Gson().fromJson(detail, Site.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if (site != null) {
					CommParam.getInstance().setCurrent_site(site);
				}
			}
		}
		return site;
	}

}
