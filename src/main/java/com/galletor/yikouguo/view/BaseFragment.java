package com.galletor.yikouguo.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.Logger;

import org.simple.eventbus.EventBus;

/**
 * Base for the tab fragments. onCreate registers with EventBus and onDestroy unregisters, so the
 * @Subscriber methods of a subclass receive events; getCode and getUserInfo are BaseActivity's.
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
		return BaseActivity.getCode(getActivity());
	}

	/** 获取用戶信息 */
	public User getUserInfo() {
		return BaseActivity.getUserInfo(getActivity());
	}

}
