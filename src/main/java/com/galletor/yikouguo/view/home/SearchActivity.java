/*
 * Searches merchants by name within the site held by CommParam and shows the results in a list
 * that loads ten rows per request. The text watcher shows the search button only while the field
 * has text. The button or the Enter key resets currentpage to 1 and calls method_search, and
 * reaching the end of the list calls OnLoadMore for the next page. Each reply is parsed into
 * Business rows and passed to showlistinfo, which switches between the list and the no-result
 * prompt. Tapping a row stores it in CommParam and opens MerchantDetailActivity.
 */
package com.galletor.yikouguo.view.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.adapter.CommonAdapter;
import com.galletor.yikouguo.view.adapter.ViewHolder;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements RefreshListView.IOnLoadMoreListener {
	private EditText edit_search;
	private final static String TAG = "SearchActivity";
	private Button btn_search;
	private RefreshListView listView;
	private CommonAdapter<Business> mcadapter;
	private List<Business> datas = new ArrayList<Business>();
	private TextView text_failprompt;
	private ImageLoader imageLoader;
	/**
	 * 1-based page sent with the next search; reset to 1 for each new query.
	 */
	private int currentpage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		findViewById(R.id.view_titlebar).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		setContentLayout(R.layout.activity_search);
		findViewById(R.id.bar_left_button3).setOnClickListener(this);
		edit_search = (EditText) findViewById(R.id.edit_search);
		edit_search.addTextChangedListener(new InputTextWather());
		edit_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking ACTION_DOWN runs one search per Enter press instead of one for the down
				// and one for the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					currentpage = 1;
					method_search();
				}
				// Returning false leaves the key event unconsumed, so the EditText still handles
				// it.
				return false;
			}
		});
		listView = (RefreshListView) findViewById(R.id.listview_searchinfo);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		findViewById(R.id.img_delete).setOnClickListener(this);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		mcadapter = new CommonAdapter<Business>(this, datas,
				R.layout.activity_merchant_item_search) {

			@Override
			public void convert(ViewHolder helper, final Business item) {
				ImageView img = (ImageView) helper
						.getView(R.id.img_merchantImg);
				ImageView img_discount = (ImageView) helper
						.getView(R.id.img_discount);
				TextView tv_name = (TextView) helper
						.getView(R.id.tv_marchantname);
				TextView tv_category = (TextView) helper
						.getView(R.id.tv_marchantcategory);
				TextView tv_price = (TextView) helper
						.getView(R.id.tv_merchantprice_person);
				TextView tv_address = (TextView) helper
						.getView(R.id.tv_mearchantaddrees);
				TextView tv_discount = (TextView) helper
						.getView(R.id.tv_dishcount);
				RatingBar ratingBar = (RatingBar) helper
						.getView(R.id.ratingBar_service);
				ratingBar.setEnabled(false);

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
				tv_discount.setText(showdiscount + getString(R.string.discount));
				imageLoader.displayImage("http://merchant-images.example/" + item.icoPath,
						img, InitAppliction.getInstance().getOptions());
				tv_name.setText(StringUtil.setStringArgument(item.name));
				// The category line is filled only when the row carries a businessType.
				if (item.businessType != null) {
					tv_category.setText(StringUtil
							.setStringArgument(item.businessType.getName()));
				}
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
								Intent intent = new Intent(SearchActivity.this,
										MerchantDetailActivity.class);
								// The Intent carries no extras; the tapped Business is handed over
								// through CommParam's temp object.
								CommParam.getInstance().setTempObjec(item);
								AnimationUtil.startAnimation(SearchActivity.this,
										intent, R.anim.transalte_right_in,
										R.anim.keep);
							}
						});
			}
		};
		listView.setOnLoadMoreListener(this);
		listView.setAdapter(mcadapter);

		text_failprompt = (TextView) findViewById(R.id.text_searchfail);
	}

	private void method_search() {
		final Dialog dialog = DialogUtil.loadingDialog(SearchActivity.this,
				null, false);
		RequestParams params = new RequestParams();
		// The site comes from the shared CommParam instance; without one the search is not limited
		// by site_id.
		if (CommParam.getInstance().getCurrent_site() != null) {
			params.add("site_id", CommParam.getInstance().getCurrent_site().id);
		}
		params.add("page", "" + currentpage);
		params.add("rows", "10");
		// The query is trimmed, and an Enter press on an empty field still sends an empty name.
		params.add("name", edit_search.getText().toString().trim());
		new MHandler(this, "Android/Business/selectByName.do",
				params, false, null, null, true, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						// The loading dialog closes on every reply, success or failure.
						dialog.dismiss();
						switch (message.what) {
						case 0:
							Bundle bundle = message.getData();
							if (bundle != null) {
								String dataString = bundle.getString("data");

								// With no rows (data empty or "0"), an empty list goes to
								// showlistinfo and there is nothing more to load.
								if (dataString != null && !dataString.equals("")
										&& !dataString.equals("0")) {

									List<Business> Infos = new Gson()
											.fromJson(
													dataString,
													new TypeToken<List<Business>>() {
													}.getType());
									// A null parse result skips showlistinfo, so the list and
									// prompt stay as they were.
									if (Infos != null) {
										showlistinfo(Infos, currentpage);
									}
									if (bundle.containsKey("page")) {
										String paging = bundle
												.getString("page");
										PageInfo pageInfo = new Gson()
												.fromJson(paging,
														PageInfo.class);
										if (pageInfo != null) {
											// onLoadMoreComplete gets true when the server reports
											// no next page and false when another page exists.
											if (!pageInfo.next) {
												listView.onLoadMoreComplete(true);
											} else {
												listView.onLoadMoreComplete(false);
											}
										}
									} else {
										// Without page info the results are treated as complete.
										listView.onLoadMoreComplete(true);
									}
								} else {
									showlistinfo(new ArrayList<Business>(), currentpage);
									listView.onLoadMoreComplete(true);
								}
							}
							break;

						default:
							// Steps back the page advanced by OnLoadMore, so the next load-more
							// asks for the same page.
							if (currentpage > 1) {
								currentpage--;
							}
							listView.onLoadMoreComplete(false);
							break;
						}
					}
				}, true);
	}

	// page 1 replaces the list, later pages are appended
	private void showlistinfo(final List<Business> temps, int page) {
		if (page > 1) {
			datas.addAll(temps);
			mcadapter.notifyDataSetChanged();
			if (datas.size() > 0) {
				// The selection is posted so it runs after the list has taken the new rows: with
				// 10 rows shown and 10 appended, datas holds 20 and the list moves to position 10,
				// the first new row.
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(datas.size() - temps.size()); // 设置当前显示的Item位置
					}
				});
			}
		} else {
			datas.clear();
			datas.addAll(temps);
			mcadapter.notifyDataSetChanged();
		}
		// An empty later page leaves earlier rows in datas, so the prompt shows only when the
		// whole result is empty.
		if (datas.size() > 0) {
			text_failprompt.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			text_failprompt.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void OnLoadMore() {
		// currentpage moves forward before the request; the failure branch steps it back.
		currentpage++;
		method_search();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button3:
			finish();
			break;
		case R.id.img_delete:
			// Clearing the field fires afterTextChanged, which hides the search button; the
			// current results stay.
			edit_search.setText("");
			break;
		case R.id.btn_search:
			// A new query starts from page 1, so showlistinfo replaces the old results instead of
			// appending.
			currentpage = 1;
			method_search();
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
		// Plays the slide-out animation after finishing; the back button and the left bar button
		// both end here.
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.transalte_left_in,
				R.anim.transalte_out_right);
	}

	/**
	 * Keeps btn_search visible only while the field has text; of the three callbacks only
	 * afterTextChanged does anything.
	 */
	class InputTextWather implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!s.toString().equals("")) {
				btn_search.setVisibility(View.VISIBLE);
			} else {
				btn_search.setVisibility(View.GONE);
			}
		}

	}

}
