/*
 * Lists the current user's favourite merchants from the server and mirrors them into a local
 * table. initWidget builds a list adapter and starts the request. A reply replaces the rows on
 * screen, then a background thread empties the t_ad_collect table and inserts each merchant tagged
 * with the user's id. Tapping a row hands that merchant to MerchantDetailActivity through the
 * shared CommParam slot. Every finish plays an exit animation.
 */
package com.galletor.yikouguo.view.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.adapter.CommonAdapter;
import com.galletor.yikouguo.view.adapter.ViewHolder;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** 我的收藏 */

public class FavoriteActivity extends BaseActivity {

	/**
	 * Backing list of the adapter, replaced in full by each successful reply.
	 */
	private List<Business> datas = new ArrayList<Business>();
	private ListView listView;
	private CommonAdapter<Business> mcadapter;
	private ImageLoader imageLoader;

	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate; convert dereferences it for each row.
		imageLoader = ImageLoader.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		TextView text_title = (TextView) findViewById(R.id.bar_title);
		text_title.setText(getString(R.string.my_collection));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.INVISIBLE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		setContentLayout(R.layout.listview);
		listView = (ListView) findViewById(R.id.listview);
		// A 5dp gap between rows, converted to pixels.
		listView.setDividerHeight(SystemUtil.dip2px(this, 5));

		mcadapter = new CommonAdapter<Business>(this, datas,
				R.layout.activity_merchant_item) {

			@Override
			public void convert(ViewHolder helper, final Business item) {
				ImageView img = (ImageView) helper.getView(R.id.img_merchantImg);
				TextView tv_name = (TextView) helper.getView(R.id.tv_marchantname);
				TextView tv_price = (TextView) helper.getView(R.id.tv_merchantprice_person);
				TextView tv_address = (TextView) helper.getView(R.id.tv_mearchantaddrees);
				RatingBar ratingBar = (RatingBar) helper.getView(R.id.ratingBar_service);
				TextView tv_discount = (TextView) helper.getView(R.id.tv_discount);
				ImageView img_discount = (ImageView) helper.getView(R.id.img_discount);

				ratingBar.setEnabled(false);
				// Scales favourableComment down by 20, so a value of 80 shows as 4 stars.
				ratingBar.setRating(item.favourableComment / 20);
				imageLoader.displayImage("http://api.example/" + item.icoPath, img,
						InitAppliction.getInstance().getOptions());
				tv_name.setText(StringUtil.setStringArgument(item.name));
				String price = "" + item.consumptionLevel;
				String showprice = String.format(
						getString(R.string.merchant_consume_price), price);
				tv_price.setText(showprice);
				// Colours only the price inside the formatted text; the first match is used, so if
				// the same digits appear earlier in the template, those are coloured.
				int index = showprice.indexOf(price);
				HelperUtil.changeTextpartColor(tv_price,
						getResources().getColor(R.color.themecolor_text), index,
						index + price.length());
				tv_address.setText(StringUtil.setStringArgument(item.address));

				helper.getConvertView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FavoriteActivity.this,
								MerchantDetailActivity.class);
						// The merchant is passed through the shared CommParam slot, not the
						// intent; the next screen must read it from there.
						CommParam.getInstance().setTempObjec(item);
						AnimationUtil.startAnimation(FavoriteActivity.this,
								intent, R.anim.transalte_right_in, R.anim.keep);
					}
				});
				// A stored 85 becomes 8.5 and shows the badge; 100 becomes 10 and hides it. The
				// text is set either way.
				float discount = (item.discount / 10);
				if (discount < 10) {
					img_discount.setVisibility(View.VISIBLE);
					tv_discount.setVisibility(View.VISIBLE);
				} else {
					img_discount.setVisibility(View.GONE);
					tv_discount.setVisibility(View.GONE);
				}
				String showdiscount = StringUtil
						.getOneDecimalFromString(discount);
				tv_discount.setText(showdiscount
						+ getString(R.string.discount));

			}
		};

		listView.setAdapter(mcadapter);
		method_getFavorite();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bar_left_button:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the user's open_id and handles only a reply whose what is 0.
	 */
	private void method_getFavorite() {

		RequestParams params = new RequestParams();
		params.add("open_id", getCode());
		new MHandler(this,
				"Android/CollectionBusiness/selectBusiness.do",
				params, false,
				null, null, false, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						Bundle bundle;
						String datastring;
						switch (message.what) {
						case 0:
							bundle = message.getData();
							datastring = bundle.getString("data");
							if (datastring != null) {
								String data = bundle.getString("data");
								if (data != null && !data.equals("")) {
									final ArrayList<Business> businesses = new Gson()
											.fromJson(
													data,
													new TypeToken<List<Business>>() {
													}.getType());
									if (businesses != null) {
										datas.clear();
										datas.addAll(businesses);
										mcadapter.notifyDataSetChanged();
									}
									// The database work runs on a new thread; it reuses the parsed
									// list captured from the reply.
									final BusinessDaoImpl businessDao = new BusinessDaoImpl(
											FavoriteActivity.this);
									new Thread(new Runnable() {
										@Override
										public void run() {
											List<Business> collect_business = businessDao
													.find();
											// The table is cleared only when find returns rows, so
											// the inserts replace the old mirror rather than add
											// to it.
											if (collect_business.size() > 0) {
												// 重新插入数据之前，清空之前的数据
												DBUtil.clearData(
														FavoriteActivity.this,
														businessDao,
														"t_ad_collect", null);
											}

											if (datas != null
													&& !datas.equals("")) {
												if (businesses != null
														&& businesses.size() > 0) {
													for (Business business : businesses) {
														// Each stored row gets the id of the user now held
														// in CommParam.
														business.setUid(CommParam
																.getInstance()
																.getUserInfo()
																.getId());
														businessDao
																.insert(business);// 插入收藏
													}
												}
											}

										}
									}).start();
								}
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
		// Overridden so every close, including the back button in onClick, plays the slide-out
		// animation.
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}

}
