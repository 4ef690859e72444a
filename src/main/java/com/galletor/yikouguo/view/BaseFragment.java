package com.galletor.yikouguo.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.SharedUtil;

import org.simple.eventbus.EventBus;

/**
 * Base for the tab fragments. onCreate registers with EventBus and onDestroy unregisters, so the
 * @Subscriber methods of a subclass receive events; the helpers mirror BaseActivity's.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "BaseFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, getClass().getSimpleName() + "-------------oncreate");
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, getClass().getSimpleName() + "-------------onDestroy");
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		Logger.i(TAG, getClass().getSimpleName() + "-------------onClick");
	}

	public void showToast(String showinfo) {
		Toast.makeText(getActivity(), showinfo, Toast.LENGTH_SHORT).show();
	}

	/** 获取用户唯一标识 */
	public String getCode() {
		String code = CommParam.getInstance().getUid();
		if (code == null) {
			String detail = SharedUtil.getAESInfo(getActivity()
					.getSharedPreferences("user_share", 0), "openId");
			if (!detail.equals("")) {
				code = detail;
				CommParam.getInstance().setUid(code);
			}
		}
		return code;
	}

	/** 获取用戶信息 */
	public User getUserInfo() {
		User user = CommParam.getInstance().getUserInfo();
		if (user == null) {
			String detail = SharedUtil.getAESInfo(getActivity()
					.getSharedPreferences("user_share", 0), "user_detail");
			if (!detail.equals("")) {
				try {
					user = new Gson().fromJson(detail, User.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if (user != null) {
					CommParam.getInstance().setUid(user.getId());
					CommParam.getInstance().setUserInfo(user);
				}
			}
		}
		return user;
	}

}
