/*
 * Shows the user's point balance and a paged list of point records fetched from the server.
 * initWidget sets the layout, fills the balance from the cached user and requests page 1. Each
 * load-more raises currentpage and requests that page. The callback replaces the list for page 1,
 * or appends and scrolls to the first new row for later pages, then tells the list from the page
 * info whether more pages remain. When message.what is not 0, currentpage is stepped back so the
 * next load-more asks for the same page again.
 */
package com.galletor.yikouguo.view.my.jifen;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class JIFenActivity extends BaseActivity implements RefreshListView.IOnLoadMoreListener
{
	private RefreshListView list;
	private JiFenItemAdapter jiFenItemAdapter;
	private TextView tv_jifen;
	/**
	 * Page numbers start at 1; page 1 replaces the list contents and any later page is appended.
	 */
	private int currentpage = 1;
	/**
	 * The adapter keeps this exact list, so it is only changed in place and never reassigned.
	 */
	private List<JiFen> datas = new ArrayList<JiFen>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置标题栏
	 */
	@Override
	public void initHeaderBar()
	{
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.my_jifen));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget()
	{
		super.initWidget();
		setContentLayout(R.layout.activity_jifen);
		list = (RefreshListView) findViewById(R.id.listview_jifen);
		list.setOnLoadMoreListener(this);
		tv_jifen = (TextView) findViewById(R.id.tv_jifen);
		showJifen();

		method_getjifenList();
	}

	@Override
	public void finish()
	{
		super.finish();
		AnimationUtil.finishAnimation(JIFenActivity.this, R.anim.keep,
				R.anim.transalte_out_right);
	}

	private void showJifen()
	{
		User userInfo = getUserInfo();
		if (userInfo != null)
		{
			tv_jifen.setText(StringUtil.setStringArgument(userInfo
					.getVantages() + ""));
		}
	}

	/**
	 * 获取积分明细
	 */
	private void method_getjifenList()
	{
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("open_id", getCode());
		params.add("page", currentpage + "");
		// Page size sent to the server: 20 records per request.
		params.add("rows", "20");
		new MHandler(this, "Android/User/selectIntegration.do", params, false, null,
				null, true, false, new MHandler.DataCallBack()
				{
					@Override
					public void returnMessage(Message message)
					{
						// The dialog and the pull-to-refresh header are closed whatever the
						// result.
						dialog.dismiss();
						list.onRefreshComplete();
						switch (message.what)
						{
						case 0:
							Bundle bundle = message.getData();
							if (bundle != null)
							{
								String datainfo = bundle.getString("data");
								// Null or empty data leaves the list as it is, but the page info
								// below is still handled.
								if (datainfo != null && !datainfo.equals(""))
								{
									List<JiFen> get_datas = new Gson().fromJson(
											datainfo,
											new TypeToken<List<JiFen>>()
											{
											}.getType());
									if (get_datas != null)
									{
										showlistinfo(get_datas, currentpage);
									}
								}
								if (bundle.containsKey("page"))
								{
									String paging = bundle.getString("page");
									PageInfo pageInfo = new Gson().fromJson(
											paging, PageInfo.class);
									if (pageInfo != null)
									{
										// true is passed when the server reports no next page; a
										// missing page key below is treated the same way.
										if (!pageInfo.next)
										{
											list.onLoadMoreComplete(true);
										} else
											list.onLoadMoreComplete(false);
									}
								} else
								{
									list.onLoadMoreComplete(true);
								}
							}
							break;

						default:
							// Undoes the increment made by OnLoadMore, but never goes below page
							// 1.
							if (currentpage > 1)
							{
								currentpage = currentpage - 1;
							}
							list.onLoadMoreComplete(false);
							break;
						}
					}
				});
	}

	private void showlistinfo(final List<JiFen> temps, int page)
	{
		if (page != 1)
		{
			datas.addAll(temps);
			if (jiFenItemAdapter == null)
			{
				jiFenItemAdapter = new JiFenItemAdapter(JIFenActivity.this,
						datas);
				list.setAdapter(jiFenItemAdapter);
			} else
				jiFenItemAdapter.notifyDataSetChanged();
			if (datas != null && datas.size() > 0)
			{
				// Posted so that setSelection runs after the list has taken in the new rows.
				list.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Index of the first appended row: with 20 rows shown and 20 new, datas
						// holds 40 and the position is 20.
						int positon = datas.size() - temps.size();
						list.setSelection(positon);
					}
				});
			}
		} else
		{
			// Clears first so that a reload of page 1 does not duplicate rows.
			datas.clear();
			datas.addAll(temps);
			if (jiFenItemAdapter == null)
			{
				jiFenItemAdapter = new JiFenItemAdapter(JIFenActivity.this,
						datas);
				list.setAdapter(jiFenItemAdapter);
			} else
				jiFenItemAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bar_left_button:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void OnLoadMore()
	{
		// Increments before the request; a failed request steps it back in the callback.
		currentpage = currentpage + 1;
		method_getjifenList();
	}
}
