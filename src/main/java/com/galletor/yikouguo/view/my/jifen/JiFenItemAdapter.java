/*
 * Binds each point record to a row view, reusing rows through a Holder stored in the view tag.
 * Each row shows the order number, a formatted time, a signed point amount and a colored label.
 * Option type 1 is shown as points gained with "+", and any other type as points spent with "-".
 * The adapter reads the list it is given directly, so the caller's changes appear after
 * notifyDataSetChanged.
 */
package com.galletor.yikouguo.view.my.jifen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class JiFenItemAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<JiFen> data;
	private Context context;
	private SimpleDateFormat sdf;
	private int type = 0;

	public JiFenItemAdapter(Context context, List<JiFen> data)
	{
		super();
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
		this.context = context;
		// The date pattern comes from a string resource and is built once for all rows.
		sdf = new SimpleDateFormat(context.getString(R.string.dateformat44));
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void delete(int position)
	{
		// Removes the entry from the list shared with the caller; a position out of range throws
		// IndexOutOfBoundsException.
		data.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are simply positions, so they change when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		// A view is inflated only when there is none to recycle; the Holder in its tag saves
		// repeated findViewById calls.
		if (convertView == null)
		{
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.activity_jifen_item, null);
			holder.No = (TextView) convertView.findViewById(R.id.tv_ordernum);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.koufen = (TextView) convertView.findViewById(R.id.tv_jifen);
			holder.memo = (TextView) convertView.findViewById(R.id.tv_memo);
			convertView.setTag(holder);
		} else
		{
			holder = (Holder) convertView.getTag();
		}

		JiFen jiFen = (JiFen) getItem(position);
		long showtimes = 0;
		// If the time does not parse, showtimes stays 0 and the error is logged, so the row still
		// shows a time built from 0.
		try
		{
			showtimes = Long.parseLong(StringUtil.setStringArgument(jiFen
					.getTime()));
		} catch (Exception e)
		{
			Logger.e("JIfenItemAdapter", e.toString());
		}
		String time = DateFormat.getDateForSeconds(showtimes, sdf);
		String jifenitem_time = String.format(
				context.getString(R.string.time_show), time);
		holder.time.setText(jifenitem_time);
		holder.No.setText(String.format(context.getString(R.string.ordernum),
				jiFen.getOrderNo()));
		// Type 1 means points gained, so the label is red and the amount gets "+"; every other
		// value gets "-".
		if (jiFen.getOptionType() == 1)
		{
			holder.memo.setBackgroundColor(context.getResources().getColor(
					R.color.theme_red));
			holder.memo.setText(R.string.get_jifen);
			holder.koufen
					.setText("+" + StringUtil.setStringArgument(jiFen.getIntegral()));
		} else
		{
			holder.memo.setBackgroundColor(context.getResources().getColor(
					R.color.themecolor_text));
			holder.memo.setText(R.string.xiaofei_jifen);
			holder.koufen
					.setText("-" + StringUtil.setStringArgument(jiFen.getIntegral()));
		}

		return convertView;
	}

	class Holder
	{
		TextView No;
		TextView time;
		TextView koufen;
		TextView memo;
	}
}
