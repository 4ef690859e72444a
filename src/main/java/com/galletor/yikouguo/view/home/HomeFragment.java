/*
 * Builds the home screen. The Gallery banner is filled first from the ads held in the local AD
 * table, and the category tile titles from the stored business types. A banner request is then
 * sent, and its reply replaces both the stored ads and the banner's list. Titles are rewritten
 * again when a "tag_category" event arrives. Any tile click opens MerchantlistActivity. onCreate
 * must set mActivity before onCreateView, since the DAOs, the adapter and the request are all
 * built on it.
 */
package com.galletor.yikouguo.view.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.AD;
import com.galletor.yikouguo.dao.ADDaoImpl;
import com.galletor.yikouguo.dao.BusinessType;
import com.galletor.yikouguo.dao.BusinessTypeDaoImpl;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseFragment;
import com.galletor.yikouguo.view.adapter.ViewFlowAdapter;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

/**
 * 首页：轮播图 + 分类入口。The banner shows the ads stored in the AD table until the server's list
 * arrives; each category tile opens MerchantlistActivity with its own view id as int extra "data".
 */
public class HomeFragment extends BaseFragment {
	private static final String TAG = "HomeFragment";
	private Activity mActivity;
	private ViewFlowAdapter adapter;
	/** 分类入口，按 orders 1..5 的顺序 */
	private TextView[] tv_categories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because the click handler and the banner callback use it after creation.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "oncreateView");
		View view = inflater.inflate(R.layout.fragment_home, null);
		initWidget(view);
		return view;
	}

	private void initWidget(View view) {
		Gallery viewflow = (Gallery) view.findViewById(R.id.viewflow);
		// The banner starts from the stored ads, so it has content before the network answers.
		adapter = new ViewFlowAdapter(mActivity, new ADDaoImpl(mActivity).find());
		viewflow.setAdapter(adapter);

		// Index i holds the title view for orders i+1. Index 0 is the large tile, whose own view
		// serves as both title and click target.
		tv_categories = new TextView[] {
				(TextView) view.findViewById(R.id.img_category),
				(TextView) view.findViewById(R.id.tv_cate1_title),
				(TextView) view.findViewById(R.id.tv_cate2_title),
				(TextView) view.findViewById(R.id.tv_cate3_title),
				(TextView) view.findViewById(R.id.tv_cate4_title) };
		view.findViewById(R.id.img_category).setOnClickListener(this);
		view.findViewById(R.id.rl_category1).setOnClickListener(this);
		view.findViewById(R.id.rl_category2).setOnClickListener(this);
		view.findViewById(R.id.rl_category3).setOnClickListener(this);
		view.findViewById(R.id.rl_category4).setOnClickListener(this);
		// The local table supplies titles first; rec_category overwrites them later.
		showCategory(new BusinessTypeDaoImpl(mActivity).find());

		method_getBanner();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img_category:
		case R.id.rl_category1:
		case R.id.rl_category2:
		case R.id.rl_category3:
		case R.id.rl_category4:
			// MerchantlistActivity maps the clicked view's id onto its category button
			Intent intent = new Intent(mActivity, MerchantlistActivity.class);
			// The extra is the resource id of the clicked view (img_category or an rl_category
			// row), not a category id or an orders value.
			intent.putExtra("data", v.getId());
			AnimationUtil.startAnimation(mActivity, intent,
					R.anim.transalte_right_in, R.anim.keep);
			break;
		default:
			break;
		}
	}

	/**
	 * 分类名称：orders 1 是大图入口，2..5 依次是四个小入口。
	 */
	private void showCategory(List<BusinessType> categories) {
		// tv_categories is null until onCreateView has run, so an event that comes earlier is
		// ignored, as is a null list.
		if (tv_categories == null || categories == null)
			return;
		for (BusinessType category : categories) {
			// orders is 1-based: orders 3 gives index 2, which is tv_cate2_title. Orders outside
			// 1..5 are skipped, and a tile with no matching entry keeps its layout text.
			int index = category.getOrders() - 1;
			if (index >= 0 && index < tv_categories.length) {
				tv_categories[index].setText(StringUtil
						.setStringArgument(category.getName()));
			}
		}
	}

	/** 分类表刷新后（HttpMethodUtil.method_getcategory）更新入口名称 */
	@Subscriber(tag = "tag_category")
	private void rec_category(ArrayList<BusinessType> categories) {
		showCategory(categories);
	}

	/**
	 * 获取轮播图：the reply replaces the stored ads and the banner's list.
	 */
	private void method_getBanner() {
		// MHandler reports what 0 for success, with the reply body in the "data" bundle string;
		// any other value leaves the banner as it is.
		new MHandler(mActivity, FinalVarible.GETURL_BANNER, null, false,
				null, null, false, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						switch (message.what) {
						case 0:
							String data = message.getData().getString("data");
							// An empty payload keeps the current banner and table untouched.
							if (data == null || data.equals(""))
								break;
							List<AD> newads = null;
							try {
								newads = new Gson().fromJson(data,
										new TypeToken<List<AD>>() {
										}.getType());
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							// When parsing fails, or the JSON is literally null, nothing changes.
							// The stored table is only cleared once a parsed list is in hand.
							if (newads == null)
								break;
							ADDaoImpl adDao = new ADDaoImpl(mActivity);
							// Clearing before inserting makes the table mirror this reply exactly
							// instead of accumulating older ads.
							DBUtil.clearData(mActivity, adDao, "t_ad", null);
							for (AD ad : newads) {
								adDao.insert(ad);
							}
							// The adapter takes the parsed list itself, so the banner matches the
							// table without re-reading it.
							adapter.setData(newads);
							adapter.notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
				});
	}

}
