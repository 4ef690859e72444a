/*
 * Shows the user's messages from a local table, 10 at a time, and pulls new ones from the server
 * on pull-to-refresh. initWidget builds the adapter over showdata and loads the newest cached
 * page. Load-more fetches the rows older than the last one shown. Refresh inserts each fetched
 * message as unread and puts the batch at the top. On finish, a background thread writes the shown
 * unread messages back as read and trims this user's cached rows when more than 100 are found.
 */
package com.galletor.yikouguo.view.my.msg;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Msg;
import com.galletor.yikouguo.dao.MsgDaoImpl;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements RefreshListView.IOnRefreshListener,
		RefreshListView.IOnLoadMoreListener
{
	private RefreshListView list_msg;
	private MsgDaoImpl msgDao;
	private User userInfo;
	/**
	 * Kept newest first; the adapter reads this list, and its last entry anchors the next
	 * older-page query.
	 */
	private List<Msg> showdata = new ArrayList<Msg>();
	private CommonAdapter<Msg> adapter;
	/**
	 * Page size for cache queries, also used to decide whether older rows remain.
	 */
	private int pagenum = 10;
	private View emptyview;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initCacheData and the finish thread both read these fields, so they must be set before
		// either runs.
		msgDao = new MsgDaoImpl(this);
		userInfo = this.getUserInfo();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置标题栏
	 */
	@Override
	public void initHeaderBar()
	{
		((TextView) findViewById(R.id.bar_title)).setText(R.string.my_message);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget()
	{
		super.initWidget();
		setContentLayout(R.layout.activity_my_msg);
		list_msg = (RefreshListView) findViewById(R.id.listview_order);
		emptyview = findViewById(R.id.no_msg_view);
		list_msg.setOnLoadMoreListener(this);
		list_msg.setOnRefreshListener(this);
		adapter = new CommonAdapter<Msg>(MessageActivity.this, showdata,
				R.layout.activity_msg_item)
		{
			@Override
			public void convert(ViewHolder helper, Msg msg)
			{
				TextView tv_title = (TextView) helper
						.getView(R.id.tv_msg_title);
				TextView tv_time = (TextView) helper.getView(R.id.tv_msgtime);
				TextView tv_content = (TextView) helper
						.getView(R.id.tv_messagecontent);
				TextView tv_ordernum = (TextView) helper
						.getView(R.id.tv_ordernum);
				View view_newmark = helper.getView(R.id.view_newmark);

				tv_title.setText(msg.getTitle());
				tv_content.setText(msg.getMsg() + "");
				String ordernum = String.format(
						MessageActivity.this.getString(R.string.ordernum),
						StringUtil.setStringArgument(msg.getOrderNo()));
				tv_ordernum.setText(ordernum);
				// state 1 marks an unread message
				if (msg.getState() == 1)
				{
					view_newmark.setVisibility(View.VISIBLE);
				} else
				{
					view_newmark.setVisibility(View.INVISIBLE);
				}
				// The stored createTime is formatted with the pattern from the dateformat44
				// string.
				long time = msg.getcreateTime();
				String showtime = DateFormat.getDateForSeconds(time,
						MessageActivity.this
								.getString(R.string.dateformat44));
				tv_time.setText(showtime);
			}
		};
		list_msg.setAdapter(adapter);
		initCacheData(0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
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
	public void finish()
	{
		super.finish();
		AnimationUtil.finishAnimation(MessageActivity.this,
				R.anim.transalte_left_in, R.anim.transalte_out_right);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each shown message still in state 1 is set to 0 and saved, so the next visit
				// shows it as read.
				for (Msg msg : showdata)
				{
					if (msg.getState() == 1)
					{
						msg.setState(0);
						msgDao.update(msg);
					}
				}
				// 清除数据 最多保存100条
				if (msgDao.find().size() > 100)
				{
					// This runs only when find() returns more than 100 rows; the uid is bound
					// twice, once for the subquery and once for the outer filter.
					msgDao.rawQuery(
							"delete from t_msg where id not in (select id from t_msg where uid = ? order by createTime desc limit 100) and uid = ?",
							new String[] { userInfo.getId().trim(),
									userInfo.getId().trim() });
				}
			}
		}).start();
	}

	/**
	 * An id of 0 loads the newest page. Any other id is the idInt of the last shown message and
	 * loads the rows older than it by createTime, the order the pages are shown in.
	 */
	private void initCacheData(int id)
	{
		List<Msg> olddata;
		if (id == 0)
			olddata = msgDao.rawQuery(
					"select * from t_msg where uid=? order by createTime desc limit 0,?",
					new String[] { userInfo.getId().trim(), pagenum + "" });
		else
			olddata = msgDao
					.rawQuery(
							"select * from t_msg where uid=?  and createTime < (select createTime from t_msg where idInt = ?)  order by createTime desc limit 0,?",
							new String[] { userInfo.getId().trim(), id + "",
									pagenum + "" });
		// A short page means the cache is used up: 7 rows against a page size of 10 ends
		// load-more.
		if (olddata.size() < pagenum)
		{
			list_msg.onLoadMoreComplete(true);
		} else
			list_msg.onLoadMoreComplete(false);
		installData(id, olddata);
	}

	private void installData(int id, List<Msg> olddata)
	{
		// An empty or null result changes neither the list nor the empty view.
		if (olddata != null && olddata.size() > 0)
		{
			// New messages from a refresh go in front: with [C, B] shown and [E, D] fetched, the
			// list becomes [E, D, C, B]. The first cache load goes to the else branch because
			// nothing is shown yet.
			if (id == 0 && showdata.size() > 0)
			{
				olddata.addAll(showdata);
				showdata.clear();
				showdata.addAll(olddata);
			} else
			{
				showdata.addAll(olddata);
			}

			if (showdata.size() > 0)
			{
				emptyview.setVisibility(View.GONE);
			} else
				emptyview.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	private void method_getUnreadMsg()
	{
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		// Only the open_id is sent; this request has no paging.
		params.put("open_id", this.getCode());
		new MHandler(this, "Android/Message/getUserMessage.do", params, false,
				null, null, true, false, new MHandler.DataCallBack()
				{
					@Override
					public void returnMessage(Message message)
					{
						dialog.dismiss();
						list_msg.onRefreshComplete();
						switch (message.what)
						{
						case 0:
							String datastring = message.getData().getString(
									"data");
							// A null or empty payload leaves the list unchanged.
							if (datastring != null && !datastring.equals(""))
							{
								ArrayList<Msg> msgs = new Gson().fromJson(
										datastring,
										new TypeToken<List<Msg>>()
										{
										}.getType());
								// Each message is stored as unread for this user. The row id
								// returned by insert becomes idInt, by which older-page loading
								// finds the last shown message.
								for (Msg msg : msgs)
								{
									msg.setUid(userInfo.getId());
									msg.setState(1);
									// The row id returned by insert is cast to int before it is
									// stored.
									int idInt = (int) msgDao.insert(msg);
									msg.setIdInt(idInt);
								}
								installData(0, msgs);
								// Scrolls to the top, where the new messages were placed.
								list_msg.setSelection(0);
							}
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * With nothing shown, load-more does nothing.
	 */
	@Override
	public void OnLoadMore()
	{
		// page older cached messages below the oldest one shown
		if (showdata.size() > 0)
			initCacheData(showdata.get(showdata.size() - 1).getIdInt());

	}

	@Override
	public void OnRefresh()
	{
		// A refresh asks the server for messages; it does not reload the cache.
		method_getUnreadMsg();
	}
}
