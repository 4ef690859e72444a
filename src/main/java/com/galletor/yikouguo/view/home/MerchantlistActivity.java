/*
 * Shows a paged list of merchants for the current site, filtered by a category chosen from five
 * radio buttons whose labels and tags come from the locally stored BusinessType rows. Checking a
 * category resets the page to 1, clears the list and calls method_list. method_list posts site_id,
 * businessType_id, page and rows to the Business select endpoint and appends the parsed Business
 * rows to datas, which backs the adapter. Reaching the end of the list triggers OnLoadMore, which
 * advances current_page before the request; a failed request steps it back. Tapping a row stores
 * that Business in CommParam and opens MerchantDetailActivity, and an Order event closes the
 * screen.
 */
package com.galletor.yikouguo.view.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.BusinessType;
import com.galletor.yikouguo.dao.BusinessTypeDaoImpl;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.adapter.CommonAdapter;
import com.galletor.yikouguo.view.adapter.ViewHolder;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.galletor.yikouguo.view.order.Order;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

public class MerchantlistActivity extends BaseActivity implements
		RefreshListView.IOnLoadMoreListener {
	private final static String TAG = "SearchRepairsActivity";
	private RefreshListView listView;
	private RadioButton rb_catebig, rb_cate1, rb_cate2, rb_cate3, rb_cate4;
	private ImageLoader imageLoader;
	private Site current_site;
	private List<Business> datas = new ArrayList<Business>();
	private CommonAdapter<Business> mcadapter;
	private Dialog progressDialog;
	/**
	 * Page number sent with the next request; it stays 0 until a category is checked, which sets
	 * it to 1, and OnLoadMore raises it by one.
	 */
	private int current_page;
	/**
	 * Rows requested per page, sent as the rows parameter.
	 */
	private String PageNum = "10";
	/**
	 * Category read from the checked button's tag; null when that button got no tag in
	 * setCategory, in which case no businessType_id is sent.
	 */
	private BusinessType curren_cate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		findViewById(R.id.view_titlebar).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		setContentLayout(R.layout.activity_mearchantlist);
		TextView tv_leftbar = (TextView) findViewById(R.id.bar_left_button3);
		// When there is no site, the bar keeps its layout text and requests carry no site_id.
		current_site = getSite();
		if (current_site != null) {
			tv_leftbar.setText(StringUtil.setStringArgument(current_site.name));
		}
		tv_leftbar.setOnClickListener(this);

		findViewById(R.id.tv_search).setOnClickListener(this);
		listView = (RefreshListView) findViewById(R.id.listview_searchinfo);
		listView.setOnLoadMoreListener(this);
		RadioGroup rg_category = (RadioGroup) findViewById(R.id.rg_category);
		rg_category
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// the checked button carries its BusinessType as tag
						curren_cate = (BusinessType) findViewById(checkedId)
								.getTag();
						// Every button takes the default branch, so any new category restarts at
						// page 1 with an empty list before loading. mcadapter is null-checked
						// because this listener can fire from setChecked below, before the adapter
						// is created.
						switch (checkedId) {
						default:
							current_page = 1;
							datas.clear();
							if (mcadapter != null) {
								mcadapter.notifyDataSetChanged();
							}
							method_list();
							break;
						}
					}
				});
		rb_catebig = (RadioButton) findViewById(R.id.rb_category_big);
		rb_cate1 = (RadioButton) findViewById(R.id.rb_category1);
		rb_cate2 = (RadioButton) findViewById(R.id.rb_category2);
		rb_cate3 = (RadioButton) findViewById(R.id.rb_category3);
		rb_cate4 = (RadioButton) findViewById(R.id.rb_category4);
		// setCategory must run before the intent check: setChecked fires the listener above, which
		// reads the button's tag into curren_cate and loads the first page.
		setCategory();
		// With no extra or an unknown id nothing is checked, so no request is made here.
		if (getIntent().hasExtra("data")) {
			// the extra holds the id of the category view clicked on the home page
			switch (getIntent().getIntExtra("data", -1)) {
			case R.id.img_category:
				rb_catebig.setChecked(true);
				break;
			case R.id.rl_category1:
				rb_cate1.setChecked(true);
				break;
			case R.id.rl_category2:
				rb_cate2.setChecked(true);
				break;
			case R.id.rl_category3:
				rb_cate3.setChecked(true);
				break;
			case R.id.rl_category4:
				rb_cate4.setChecked(true);
				break;
			default:
				break;
			}
		}
		mcadapter = new CommonAdapter<Business>(this, datas,
				R.layout.activity_merchant_item) {

			@Override
			public void convert(ViewHolder helper, final Business item) {
				ImageView img = (ImageView) helper
						.getView(R.id.img_merchantImg);
				TextView tv_name = (TextView) helper
						.getView(R.id.tv_marchantname);
				TextView tv_price = (TextView) helper
						.getView(R.id.tv_merchantprice_person);
				TextView tv_address = (TextView) helper
						.getView(R.id.tv_mearchantaddrees);
				RatingBar ratingBar = (RatingBar) helper
						.getView(R.id.ratingBar_service);
				TextView tv_discount = (TextView) helper
						.getView(R.id.tv_discount);
				ImageView img_discount = (ImageView) helper
						.getView(R.id.img_discount);
				ratingBar.setEnabled(false);
				// A favourableComment of 100 gives 5 stars, 60 gives 3.
				ratingBar.setRating(item.favourableComment / 20);
				imageLoader.displayImage("http://merchant-images.example/" + item.icoPath,
						img, InitAppliction.getInstance().getOptions());
				tv_name.setText(StringUtil.setStringArgument(item.name));
				String price = "" + item.consumptionLevel;
				String showprice = String.format(
						getString(R.string.merchant_consume_price), price);
				tv_price.setText(showprice);
				// Only the price digits are coloured: for a consumptionLevel of 50 the span starts
				// at the first "50" in the formatted text and covers two characters.
				int index = showprice.indexOf(price);
				HelperUtil.changeTextpartColor(tv_price,
						getResources().getColor(R.color.themecolor_text),
						index, index + price.length());
				tv_address
						.setText(StringUtil.setStringArgument(item.address));

				helper.getConvertView().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										MerchantlistActivity.this,
										MerchantDetailActivity.class);
								// The Intent carries no extras; the tapped Business is handed over
								// through CommParam's temp object.
								CommParam.getInstance().setTempObjec(item);
								AnimationUtil
										.startAnimation(
												MerchantlistActivity.this,
												intent,
												R.anim.transalte_right_in,
												R.anim.keep);
							}
						});
				// The discount is stored in tenths: 85 becomes 8.5 and shows the badge, while 100
				// becomes 10.0 and hides it.
				float discount = item.discount / 10f;
				if (discount < 10) {
					img_discount.setVisibility(View.VISIBLE);
					tv_discount.setVisibility(View.VISIBLE);
				} else {
					img_discount.setVisibility(View.GONE);
					tv_discount.setVisibility(View.INVISIBLE);
				}
				String showdiscount = StringUtil
						.getOneDecimalFromString(discount);
				tv_discount.setText(showdiscount
						+ getString(R.string.discount));
			}
		};
		listView.setAdapter(mcadapter);
	}

	/**
	 * Matches each stored category by its orders value: 1 goes to the big button and 2 to 5 go to
	 * rb_cate1 to rb_cate4; other values are ignored. Buttons with no match keep their layout text
	 * and get no tag.
	 */
	private void setCategory() {
		BusinessTypeDaoImpl categoryDao = new BusinessTypeDaoImpl(this);
		List<BusinessType> categories = categoryDao.find();
		if (categories.size() > 0) {
			for (BusinessType category : categories) {
				switch (category.getOrders()) {
				case 1:
					rb_catebig.setText(category.getName());
					rb_catebig.setTag(category);
					break;
				case 2:
					rb_cate1.setText(StringUtil.setStringArgument(category
							.getName()));
					rb_cate1.setTag(category);
					break;
				case 3:
					rb_cate2.setText(StringUtil.setStringArgument(category
							.getName()));
					rb_cate2.setTag(category);
					break;
				case 4:
					rb_cate3.setText(StringUtil.setStringArgument(category
							.getName()));
					rb_cate3.setTag(category);
					break;
				case 5:
					rb_cate4.setText(StringUtil.setStringArgument(category
							.getName()));
					rb_cate4.setTag(category);
					break;
				default:
					break;
				}
			}
		}
	}

	private void method_list() {
		Logger.i(TAG, "method_list");
		final Dialog dialog = DialogUtil.loadingDialog(
				MerchantlistActivity.this, null, false);
		RequestParams params = new RequestParams();

		if (current_site != null) {
			params.add("site_id", current_site.id);
		}
		if (curren_cate != null) {
			params.add("businessType_id", curren_cate.getId());
		}
		// Page and row count go to the server as strings.
		params.add("page", "" + current_page);
		params.add("rows", PageNum);
		new MHandler(this, "Android/Business/select.do", params,
				false, null, null, true, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						// The loading dialog closes on every reply, success or failure.
						dialog.dismiss();
						switch (message.what) {
						case 0:
							Bundle bundle = message.getData();
							if (bundle != null) {
								String dataString = bundle.getString("data");

								// An empty string or "0" in data means no rows; the list is then
								// left as it is and only the page info decides whether more can be
								// loaded.
								if (dataString != null && !dataString.equals("")
										&& !dataString.equals("0")) {

									List<Business> Infos = new Gson()
											.fromJson(
													dataString,
													new TypeToken<List<Business>>() {
													}.getType());
									if (Infos != null && Infos.size() > 0) {
										datas.addAll(Infos);
										mcadapter.notifyDataSetChanged();
									}
								}
								if (bundle.containsKey("page")) {
									String paging = bundle.getString("page");
									PageInfo pageInfo = new Gson().fromJson(
											paging, PageInfo.class);
									if (pageInfo != null) {
										// onLoadMoreComplete gets true when the server reports no
										// next page and false when another page exists.
										if (!pageInfo.next) {
											listView.onLoadMoreComplete(true);
										} else {
											listView.onLoadMoreComplete(false);
										}
									}
								} else {
									// Without page info the list is treated as complete.
									listView.onLoadMoreComplete(true);
								}
							}
							break;
						default:
							// request failed: step back to the last loaded page
							if (current_page > 1) {
								current_page--;
							}
							listView.onLoadMoreComplete(false);
							break;
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button3:
			finish();
			break;
		case R.id.tv_search:
			Intent intent = new Intent(this, SearchActivity.class);
			AnimationUtil.startAnimation(this, intent,
					R.anim.transalte_right_in, R.anim.keep);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.transalte_left_in,
				R.anim.transalte_out_right);
	}

	@Override
	public void OnLoadMore() {
		// The page moves forward before the request; the failure branch of method_list steps it
		// back, so the next load-more asks for the same page.
		current_page++;
		method_list();
	}

	/**
	 * Closes the list when an Order event is delivered on the event bus.
	 */
	@Subscriber
	private void rec_sendorder(Order order) {
		finish();
	}

}
