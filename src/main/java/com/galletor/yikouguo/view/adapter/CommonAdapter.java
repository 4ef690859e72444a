/*
 * Base ListView adapter that leaves only data binding to subclasses. getView reuses the recycled
 * row's ViewHolder, or inflates a new row through ViewHolder.get, then passes the holder and the
 * position's item to the subclass's convert. The list is read live, so callers must call
 * notifyDataSetChanged after changing it.
 */
package com.galletor.yikouguo.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the caller's own list (kept, not copied): one row layout, bound by convert().
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	private final Context mContext;
	private final List<T> mDatas;
	private final int mItemLayoutId;

	public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever rows are inserted or removed before
		// them.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		convert(viewHolder, getItem(position));
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder helper, T item);
}
