/*
 * Hosts four order-list tabs, each an Order_PartFragment created on first use with the tab's
 * index. Each fragment is kept in fview, so switching tabs hides and shows existing fragments
 * instead of recreating them. Each radio button carries its index as a tag, and TabClickListener
 * passes that index to setTabSelection. setTabSelection hides every cached fragment, then shows or
 * adds the chosen one, all in one transaction. Showing an already created tab again also posts an
 * Order event on the default EventBus.
 */
package com.galletor.yikouguo.view.order;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.view.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * 点单Fragment
 */
public class OrderFragment extends BaseFragment {
	private static final String TAG = "OrderFragment";
	private Activity mActivity;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	/**
	 * Maps a tab index from 0 to 3 to its fragment; entries are only ever added, never removed.
	 */
	private HashMap<Integer, Fragment> fview = new HashMap<Integer, Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the fview cache, across configuration changes.
		setRetainInstance(true);
		mActivity = getActivity();
		fragmentManager = mActivity.getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_ordernamage, null);
		initHeaderBar(view);
		initWidget(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void initHeaderBar(View v) {
		TextView title = (TextView) v.findViewById(R.id.bar_title);
		title.setText(R.string.ordermanage);
		v.findViewById(R.id.bar_right_button).setVisibility(View.GONE);
		v.findViewById(R.id.bar_left_button).setVisibility(View.GONE);
	}

	private void initWidget(View v) {
		RadioButton tab1 = (RadioButton) v.findViewById(R.id.radio_order_all);
		// These tags are the indices that setTabSelection receives and uses as keys into fview.
		tab1.setTag(0);
		RadioButton tab2 = (RadioButton) v
				.findViewById(R.id.radio_order_sended);
		tab2.setTag(1);
		RadioButton tab3 = (RadioButton) v
				.findViewById(R.id.radio_order_finish);
		tab3.setTag(2);
		RadioButton tab4 = (RadioButton) v.findViewById(R.id.radio_oder_tuikuan);
		tab4.setTag(3);
		tab1.setOnClickListener(new TabClickListener());
		tab2.setOnClickListener(new TabClickListener());
		tab3.setOnClickListener(new TabClickListener());
		tab4.setOnClickListener(new TabClickListener());
		// Replaces the manager taken from the activity in onCreate; this one is what
		// setTabSelection uses from now on.
		fragmentManager = this.getFragmentManager();
		// The first tab is shown when the view is built.
		setTabSelection(0);
	}

	class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.radio_order_all:
			case R.id.radio_order_sended:
			case R.id.radio_order_finish:
			case R.id.radio_oder_tuikuan:
				// The tag was set as an Integer in initWidget, so the cast and unboxing hold for
				// all four buttons.
				int type = (Integer) v.getTag();
				setTabSelection(type);
				break;
			}
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。
	 */
	private void setTabSelection(int index) {
		transaction = fragmentManager.beginTransaction();
		hideFragment(transaction);
		// The first click on tab 2 adds a new fragment; a later click only shows the cached one
		// and posts the refresh event.
		if (fview.containsKey(index)) {
			transaction.show(fview.get(index));
			EventBus.getDefault().post(new Order());
		} else {
			Fragment order_partFragment = new Order_PartFragment(index);
			transaction.add(R.id.fragment_content, order_partFragment);
			fview.put(index, order_partFragment);
		}
		// Allows the commit even after the activity has saved its state; the change may then be
		// lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	private void hideFragment(FragmentTransaction transaction) {
		// Hides every cached fragment, including the one about to be shown; the show added later
		// in the same transaction makes it visible again.
		for (Map.Entry<Integer, Fragment> e : fview.entrySet()) {
			transaction.hide(e.getValue());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
