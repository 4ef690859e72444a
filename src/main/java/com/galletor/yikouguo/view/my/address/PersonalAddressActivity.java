/*
 * Lists the user's delivery addresses in a swipe-menu list, loaded from the server through
 * MHandler and parsed with Gson into mList, which backs the adapter. Swiping a row offers
 * set-default and delete, each behind a confirmation dialog, and each successful server call
 * reloads the whole list instead of editing it locally. Tapping a row either hands that address
 * back through EventBus and closes, when the "tag" extra is positive, or opens the edit screen
 * with it. The header add button opens the same screen empty, and a tag_fresh_address event
 * triggers another reload.
 */
package com.galletor.yikouguo.view.my.address;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.definewidget.swipelistview.OnMenuItemClickListener;
import com.galletor.yikouguo.definewidget.swipelistview.SwipeMenu;
import com.galletor.yikouguo.definewidget.swipelistview.SwipeMenuCreator;
import com.galletor.yikouguo.definewidget.swipelistview.SwipeMenuItem;
import com.galletor.yikouguo.definewidget.swipelistview.SwipeMenuListView;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class PersonalAddressActivity extends BaseActivity {

	/**
	 * Shown when the server returns an empty list and hidden when it returns entries.
	 */
	private View mEmptyView;
	private Button mAddAddressBtn;
	private SwipeMenuListView mListView;
	private SharedPreferences use_share;
	private CommonAdapter<Address> adapter;
	/**
	 * The adapter's backing list; loads refill it in place with clear and addAll, so the adapter
	 * keeps the same reference.
	 */
	private List<Address> mList = new ArrayList<Address>();
	/**
	 * Read from the "tag" extra in initWidget; the default -1 means plain management mode, where a
	 * tap opens the editor.
	 */
	private int pagetype = -1; //判断是从何处进入地址管理，大于0表示从支付界面进入
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate; method_getAddRess passes it to MHandler together with
		// the key "my_addresslist".
		use_share = getSharedPreferences("user_share", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		((TextView) (findViewById(R.id.bar_title)))
				.setText(R.string.address_manage);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
		// The second right button is the add action; the first right button is hidden above.
		ImageButton rightbutton = (ImageButton) findViewById(R.id.bar_right_button2);
		rightbutton.setVisibility(View.VISIBLE);
		rightbutton.setImageResource(R.drawable.imagebutton_address_add);
		rightbutton.setOnClickListener(this);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The content layout must be set before the findViewById calls below can find these views.
		setContentLayout(R.layout.activity_my_address);

		mEmptyView = findViewById(R.id.no_address_view);
		adapter = new CommonAdapter<Address>(this, mList,
				R.layout.activity_my_address_item) {
			@Override
			public void convert(ViewHolder helper, Address item) {
				TextView tv_name = helper
						.getView(R.id.name_txt);
				TextView tv_tel = helper
						.getView(R.id.tel_txt);
				TextView tv_area = helper
						.getView(R.id.city_txt);
				TextView tv_detail = helper
						.getView(R.id.add_detail_txt);
				TextView tv_mark = helper
						.getView(R.id.set_default_add_txt);
				// The default label depends only on position: the first row always shows it,
				// whatever address sits there.
				if (helper.getPosition() == 0) {
					tv_mark.setVisibility(View.VISIBLE);
				} else {
					tv_mark.setVisibility(View.GONE);
				}
				tv_name.setText(StringUtil
						.setStringArgument(item.getName()));
				tv_tel.setText(StringUtil
						.setStringArgument(item.getPhoneNum()));
				tv_area.setText(StringUtil.setStringArgument(item.getSiteName()));
				tv_detail.setText(StringUtil.setStringArgument(item.getAddress()));
			}
		};

		mListView = (SwipeMenuListView) findViewById(R.id.listview);
		mListView.setAdapter(adapter);
		// Every row gets the same two items, and their order fixes the index values in
		// onMenuItemClick: 0 sets the default and 1 deletes.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "set default" item
				SwipeMenuItem hintItem = new SwipeMenuItem(
						PersonalAddressActivity.this);
				// set item background
				hintItem.setBackground(new ColorDrawable(getResources().getColor(R.color.light_yellow)));
				// set item width
				hintItem.setWidth(SystemUtil.dip2px(PersonalAddressActivity.this, 60));
				// set item title
				hintItem.setTitle(PersonalAddressActivity.this.getString(R.string.add_hint));
				// set item title fontsize
				hintItem.setTitleSize(18);
				// set item title font color
				hintItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(hintItem);
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						PersonalAddressActivity.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				// set item width
				deleteItem.setWidth(SystemUtil.dip2px(PersonalAddressActivity.this, 60));
				// set item title
				deleteItem.setTitle(PersonalAddressActivity.this.getString(R.string.app_delete));
				// set item title fontsize
				deleteItem.setTitleSize(18);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Captured as final so the dialog callbacks act on the row that was swiped, not on
				// one chosen later.
				final Address address = adapter.getItem(position);
				switch (index) {
				case 0:
					// set default
					final String content1 = getString(R.string.are_you_sure_to_set_hintaddress);
					new DialogUtil(PersonalAddressActivity.this).commonDialog2(2, getString(R.string.prompt),
							getString(R.string.cancel), getString(R.string.sure), null
							, content1, new DialogUtil.DialogCallBack() {							
						@Override
						public void resulthandlerI(int id) {
							// Only callback id 2 goes on to the server call; any other id leaves
							// the address unchanged.
							if(2==id) {
								method_installAddress(address.getId());
							}
						}
					});
					break;
				case 1:
					// delete
					final String content = PersonalAddressActivity
							.this
							.getString(R.string.are_you_sure_to_delete_order);
					new DialogUtil(PersonalAddressActivity.this)
							.commonDialog2(
									2,
									PersonalAddressActivity
											.this
											.getString(R.string.prompt),
									PersonalAddressActivity
											.this
											.getString(R.string.cancel),
									PersonalAddressActivity
											.this
											.getString(R.string.sure),
									null,
									content,
									new DialogUtil.DialogCallBack() {

										@Override
										public void resulthandlerI(
												int id) {
											if (2 == id) {
												// After a successful delete the list is reloaded
												// from the server, not trimmed locally.
												method_deleteAddress(position, address);
											}
										}
									});

					break;
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Address address = adapter.getItem(position);
				// Pick mode: the caller receives the address under "tag_select_address", and this
				// screen closes without opening the editor.
				if(pagetype > 0) {//从支付界面过来的
					EventBus.getDefault().post(address, "tag_select_address");
					finish();
				}else {
					Intent intent = new Intent(PersonalAddressActivity.this, PersonalAddress_AddActivity.class);
					// Passed as a Serializable extra "data"; the edit screen reads it back as the
					// address to modify.
					intent.putExtra("data", address);
					AnimationUtil.startAnimation(PersonalAddressActivity.this,
							intent, R.anim.transalte_bottom_in, R.anim.keep);
				}
				
			}
		});
		// Read before the first load; the listeners above read pagetype only when a row is tapped.
		pagetype = this.getIntent().getIntExtra("tag", -1);
		method_getAddRess();
		
	}

	@Override
	public void onClick(View v) {
		// Only the add button sets an intent; the back button finishes without starting anything.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.bar_right_button2:
			intent = new Intent(this, PersonalAddress_AddActivity.class);
			break;
		case R.id.bar_left_button:
			finish();
			break;
		}
		if (intent != null) {
			AnimationUtil.startAnimation(this, intent, R.anim.transalte_right_in, R.anim.keep);
		}
	}

	/**
	 * 获取收货地址
	 */
	public void method_getAddRess() {
		final Dialog dialog = DialogUtil.loadingDialog(this, null,
				false);
		RequestParams params = new RequestParams();
		params.add("openId", getCode());
		new MHandler(this, "Android/Address/select.do",
				params, true, use_share,
				"my_addresslist", false, false,
				new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						// Dismissed before checking the code, so the loading dialog closes on
						// failure too.
						dialog.dismiss();
						switch (message.what) {
						// Only what 0 updates the list; any other code leaves the current rows and
						// the empty view as they were.
						case 0: {
							Bundle bundle = message.getData();
							String datas = bundle.getString("data");
						if(datas != null) {
							String data = bundle
									.getString("data");
							// A null or empty payload changes nothing, so the previous list stays
							// on screen.
							if (data != null && !data.equals("")) {

								// For example, a payload of "[]" parses to an empty list: the
								// empty view is shown and mList is cleared.
								ArrayList<Address> addresses = new Gson()
										.fromJson(
												data,
												new TypeToken<List<Address>>() {
												}.getType());
								if (addresses != null) {
								
									if (addresses.size() > 0) {
										mEmptyView.setVisibility(View.GONE);
									} else {
										mEmptyView.setVisibility(View.VISIBLE);
									}
									// Replacing the contents rather than the list object keeps the
									// adapter pointing at the data it displays.
									mList.clear();
									mList.addAll(addresses);
									adapter.notifyDataSetChanged();
								} else {
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						  }
							break;
						}
						default: {
						}
						}
					}
				});
	}

	/**
	 * 删除地址
	 */
	public void method_deleteAddress(final int position,final Address address) {
		final Dialog dialog = DialogUtil.loadingDialog(this, null,
				false);
		RequestParams params = new RequestParams();
		params.add("openId", getCode());
		// The server request names the address by its id together with the user's openId.
		params.add("id", address.getId());
		new MHandler(this, "Android/Address/delete.do",
				params, false, null, null, false, false,
				new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						switch (message.what) {
						case 0: {
							Bundle bundle = message.getData();
							if (bundle.containsKey("msg")) {
								String msg = bundle.getString("msg");
								showToast(msg);
							}
							// The reload runs on every success, whether or not the response
							// carried a msg to show.
							method_getAddRess();
							break;
						}
						default: {
						}
						}
					}
				});
	}

	/**
	 * Removes the address from mList only when the collapse ends, so the row keeps its data while
	 * it shrinks.
	 */
	private void deletePattern(final View view, final Address address) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mList.remove(address);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};
		collapse(view, al);
	}

	private void collapse(final View view, Animation.AnimationListener al) {
		// Height is measured once, and each frame subtracts a share of it: at 120 px and
		// interpolatedTime 0.25 the row is 120 - 30 = 90 px high.
		final int originHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// On the last frame the view is hidden rather than set to height 0.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = originHeight
							- (int) (originHeight * interpolatedTime);
					view.requestLayout();
				}

			}

			@Override
			public boolean willChangeBounds() {
				// Returning true tells the animation system that the view's bounds change on each
				// frame.
				return true;
			}
		};
		if (al != null) {
			animation.setAnimationListener(al);
		}
		// The collapse runs for 300 ms.
		animation.setDuration(300);
		view.startAnimation(animation);
	}
	
	
    /**
     * 设置默认地址
     */
    public void method_installAddress(String id) {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = new RequestParams();
        params.add("openId", getCode());
        params.add("id", id);
        // Sends the chosen address id to updateDefault.do; the loading dialog closes in the
        // callback on any result code.
        new MHandler(this, "Android/Address/updateDefault.do", params, false, null, null, false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                dialog.dismiss();
                switch (message.what) {
                    case 0: {
                        Bundle bundle = message.getData();
                        if (bundle.containsKey("msg")) {
                            String msg = bundle.getString("msg");
                            showToast(msg);
                        }
                        // Reloading brings the new default to the list, and the label then follows
                        // the first row.
                        method_getAddRess();
                        break;
                    }
                    default: {
                    }
                }
            }
        });
    }

	/**
	 * The add/edit screen posts this tag after a successful save, so the list is fetched again.
	 */
	@Subscriber(tag = "tag_fresh_address")
	private void rec_freshAddress(String s) {
		method_getAddRess();
	}

}
