/*
 * Shows one merchant's dish categories in a list and, for the chosen category, a DishFragment in a
 * frame beside it, with running totals for the dishes picked so far. onCreate takes the merchant
 * from the shared CommParam slot or from saved state, then registers with EventBus and builds the
 * widgets. initWidget starts two asynchronous requests: one for the categories and one for the
 * service fee. Every "fresh_select" or "fresh_dishorder" event recomputes the totals from the
 * static selectgoods list. Submitting opens SubmitOrderActivity only when the selection reaches
 * the merchant's delivery threshold, and an Order event closes the screen.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.order.Order;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/** 订餐 */

public class OrderDishActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Rows of the category list; once categories load, index 0 is always the hint row from
	 * getHintType, followed by the server's types.
	 */
	private ArrayList<GoodsType> datas = new ArrayList<GoodsType>();
	private ListView list_category;
	/**
	 * Static so other classes can change the same selection. Every total in showCaculte is read
	 * from it, and onDestroy clears it; a re-created screen takes it back from its saved state.
	 */
	public static List<Goods> selectgoods = new ArrayList<Goods>();
	private CommonAdapter<GoodsType> adapter;
	/**
	 * Taken from CommParam in onCreate, or from the saved state when the screen is re-created, and
	 * set to null in onDestroy. showCaculte and method_merchantGoodsType dereference it, so it must
	 * be set before initWidget runs.
	 */
	public static Business business;
	/**
	 * Category drawn highlighted in convert, matched with equals; it changes on a row click or
	 * when categories first load.
	 */
	private GoodsType curren;
	/**
	 * Fragments keyed by category id, which is also each fragment's tag, so setTabSelection shows
	 * an existing one instead of adding a second.
	 */
	private HashMap<String, Fragment> fview = new HashMap<String, Fragment>();

	private int goods_num = 0;
	/**
	 * Sum of discounted prices from showCaculte; passed to SubmitOrderActivity as "data".
	 */
	private float total_money = 0;
	private float goods_discount = 0;
	/**
	 * Shortfall to the delivery threshold, clamped at 0; onClick allows submitting only while it
	 * is 0.
	 */
	private float money_distance = 0;
	/**
	 * Stays 0 until the transport request returns a "value"; passed on as "data1".
	 */
	private float postservicemoney = 0;// 服务费
	private TextView tv_num, tv_totalprice, tv_youhui, tv_postservicemoney,
			tv_postmoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_orderdish);
		// The slot is emptied right after reading; on re-creation the saved copy below replaces
		// the value read here.
		business = (Business) CommParam.getInstance().getTempObjec();
		CommParam.getInstance().setTempObjec(null);
		if (savedInstanceState != null) {
			business = (Business) savedInstanceState.getSerializable("data");
			// Appends to the static list, which onDestroy of the old instance has already cleared.
			selectgoods.addAll((List<Goods>) savedInstanceState.getSerializable("data1"));
			// the type lists the manager restored, so that none is added twice
			for (String type : savedInstanceState.getStringArrayList("types"))
				fview.put(type, getSupportFragmentManager().findFragmentByTag(type));
		}
		// Needed for the @Subscriber methods to receive events; onDestroy unregisters.
		EventBus.getDefault().register(this);
		initHeaderBar();
		initWidget();
		// Clears every notification this app has posted as soon as the screen opens.
		NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public void initHeaderBar() {
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.order_dish));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	public void initWidget() {
		list_category = (ListView) findViewById(R.id.lv_dishcategory);
		adapter = new CommonAdapter<GoodsType>(this, datas,
				R.layout.activity_merchant_orderdish_cate) {

			@Override
			public void convert(ViewHolder helper, final GoodsType item) {
				View view = helper.getConvertView();
				if (curren != null && item.equals(curren)) {
					view.setBackgroundResource(R.drawable.whitebg_with_themeline_left);
				} else {
					view.setBackgroundResource(R.drawable.frame_bg);
				}
				TextView tv_category = (TextView) helper.getView(R.id.tv_category);
				tv_category.setText(StringUtil.setStringArgument(item.name));

				// Moving curren and redrawing every row moves the highlight. Clicking the hint row
				// shows a DishFragment for id "-1".
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						curren = item;
						adapter.notifyDataSetChanged();
						setTabSelection(item.id);
					}
				});

			}
		};

		list_category.setAdapter(adapter);
		findViewById(R.id.btn_submitorder).setOnClickListener(this);
		// Both requests run asynchronously, so showCaculte below first shows totals for whatever
		// selection already exists (the restored list or an empty one).
		method_merchantGoodsType();
		method_merchantYunFei();

		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_totalprice = (TextView) findViewById(R.id.tv_totalprice);
		tv_youhui = (TextView) findViewById(R.id.tv_youhui);
		tv_postservicemoney = (TextView) findViewById(R.id.tv_postservicemoney);
		tv_postmoney = (TextView) findViewById(R.id.tv_postmoney);

		showCaculte();
	}

	/**
	 * The payload is ignored; any change to selectgoods just recomputes the totals.
	 */
	@Subscriber(tag = "fresh_select")
	private void rec_updateFresh(String data) {
		showCaculte();
	}

	@Subscriber(tag = "fresh_dishorder")
	private void rec_updateFresh(Goods goods) {
		showCaculte();
	}

	/** 进行各种计算并显示 */
	private void showCaculte() {
		goods_num = 0;
		total_money = 0;
		float goods_money = 0;// 所有菜品原价
		float goods_discounttotalmony = 0;
		for (Goods goods : selectgoods) {
			goods_money += goods.money * goods.getNum();
			goods_num += goods.getNum();
			goods_discounttotalmony += goods.discountMoney * goods.getNum();
		}
		goods_discount = goods_money - goods_discounttotalmony;
		total_money = goods_discounttotalmony;

		String num = String.format(getString(R.string.orderdish_num), goods_num);
		tv_num.setText(num);

		String price = String.format(getString(R.string.orderdish_totalmoney),
				HelperUtil.getTwoDecimal(total_money));
		tv_totalprice.setText(price);

		String youhui = String
				.format(getString(R.string.orderdisn_youhui),
						HelperUtil
								.getTwoDecimal(goods_discount));
		tv_youhui.setText(youhui);

		// Measured against the discounted sum, not the original prices.
		money_distance = business.deliveryMoney - goods_discounttotalmony;// 达到配送门槛的差额
		if (money_distance <= 0)
			money_distance = 0;
		String distance = HelperUtil.getTwoDecimal(money_distance);
		String postmoney = String.format(
				getString(R.string.orderdish_post_money),
				business.deliveryMoney, distance);
		tv_postmoney.setText(postmoney);
	}

	/** 查询菜品列别的 */
	private void method_merchantGoodsType() {
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("business_id", "" + business.id);

		new MHandler(this,
				"Android/Business/selectGoodsType.do", params, false, null,
				null, true, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						Bundle bundle = null;
						String dataString = null;
						switch (message.what) {
						case 0:
							bundle = message.getData();
							if (bundle != null) {
								dataString = bundle.getString("data");
								if (dataString != null && !dataString.equals("")
										&& !dataString.equals("0")) {
									ArrayList<GoodsType> types = new Gson()
											.fromJson(
													dataString,
													new TypeToken<List<GoodsType>>() {
													}.getType());
									// An empty list leaves the rows from before unchanged.
									if (types != null && types.size() > 0) {
										datas.clear();
										setTabSelection(types.get(0).id);
										curren = types.get(0);
										datas.add(getHintType());
										datas.addAll(types);
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Hint row with id "-1", placed above the real categories.
	 */
	private GoodsType getHintType() {
		GoodsType goodsType = new GoodsType();
		goodsType.name = getString(R.string.ready_select);
		goodsType.id = "-1";
		return goodsType;
	}

	/**
	 * Reads the service fee from the "value" key of the returned JSON object. If the key is
	 * absent, the fee stays 0 and its text is not set. A parse error is only printed.
	 */
	private void method_merchantYunFei() {
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		new MHandler(this, "Android/SystemConfig/getTransport.do",
				null, false, null, null, true, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						Bundle bundle = null;
						String dataString = null;
						switch (message.what) {
						case 0:
							bundle = message.getData();
							if (bundle != null) {
								dataString = bundle.getString("data");
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(dataString);
									if (jsonObject.has("value")) {
										postservicemoney = (float) jsonObject
												.getDouble("value");
										String postservicemoneyINFO = String
												.format(getString(R.string.orderdish_post_servicemoney),
														postservicemoney);
										tv_postservicemoney
												.setText(postservicemoneyINFO);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Hides every known fragment, then shows the one for this id or adds a new one tagged with it.
	 * commitAllowingStateLoss lets this run from the request callback even after the state has
	 * been saved.
	 */
	private void setTabSelection(String index) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		hideFragment(transaction);
		if (fview.containsKey(index)) {

			transaction.show(fview.get(index));
		} else {
			DishFragment dishframe = new DishFragment(index);
			transaction.add(R.id.fl_dishlist, dishframe, index);
			fview.put(index, dishframe);
		}
		transaction.commitAllowingStateLoss();
	}

	private void hideFragment(FragmentTransaction fragmentTransaction) {
		for (Map.Entry<String, Fragment> e : fview.entrySet()) {
			fragmentTransaction.hide(e.getValue());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button:
			cloaseFrame();
			break;
		case R.id.btn_submitorder:
			// Two checks in order: something must be selected, then the delivery threshold must be
			// met.
			if (selectgoods.size() > 0) {
				if (money_distance <= 0) {
					Intent intent = new Intent(this,
							SubmitOrderActivity.class);
					intent.putExtra("data", total_money);
					intent.putExtra("data1", postservicemoney);
					AnimationUtil.startAnimation(this, intent,
							R.anim.transalte_right_in, R.anim.keep);
				} else {
					Toast.makeText(this,
							R.string.select_dishes_can_not_be_delivery,
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, R.string.no_select_dishes,
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		cloaseFrame();
	}

	/**
	 * With dishes selected, leaving needs confirmation; only callback id 2 finishes. With no
	 * dishes it finishes at once.
	 */
	private void cloaseFrame() {
		if (selectgoods.size() > 0) {
			new DialogUtil(OrderDishActivity.this).commonDialog2(2, null,
					getString(R.string.cancel), getString(R.string.sure), null,
					getString(R.string.whether_give_up_select_dishes),
					new DialogUtil.DialogCallBack() {

						@Override
						public void resulthandlerI(int id) {
							if (id == 2)
								finish();
						}

					});
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("data", business);
		// A copy, since onDestroy clears selectgoods before a re-created screen reads it.
		outState.putSerializable("data1", new ArrayList<Goods>(selectgoods));
		outState.putStringArrayList("types", new ArrayList<String>(fview.keySet()));
	}

	/**
	 * Clears the static state; onSaveInstanceState has already copied it, so a re-created screen
	 * can still restore it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		selectgoods.clear();
		business = null;
	}

	/** 提交后关闭当前页面 */
	@Subscriber
	private void rec_sendorder(Order order) {
		finish();
	}
}
