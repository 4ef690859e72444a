/*
 * Feeds a looping image banner from a list of ads. getCount reports an endless count whenever the
 * list has items, and getItemId maps each position back into the list, so the ads repeat in order.
 * getView loads each ad's image and makes a tap open that ad's merchant page.
 */
package com.galletor.yikouguo.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.dao.AD;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.joanzapata.android.BaseAdapterHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ViewFlowAdapter extends BaseAdapter {
	
	
	private List<AD> newsHome = null;
	private Context context;
	private ImageLoader imageLoader;

	
	public ViewFlowAdapter(Context c,List<AD> newsHome) {
		context = c;
		this.newsHome=newsHome;
		imageLoader= ImageLoader.getInstance();
	}
	public void setData(List newsHome){
		this.newsHome=newsHome;
	}
	public int getCount() {
		// An empty list yields zero, so no view is ever requested and getItem is never reached.
		return newsHome.size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return newsHome.get((int)getItemId(position));
	}

	public long getItemId(int position) {
		// With three ads, position 7 maps to 7 % 3 = 1, the second ad.
		return newsHome.size() == 0 ? 0 : (position % newsHome.size());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, R.layout.item_imge_viewflow);
		final ImageView imageView=helper.getView(R.id.iv_img);
		final AD ad=(AD) getItem(position);
		String imgurl=ad.getLinkUrl();
		imageLoader.displayImage("http://app-host.example/"+imgurl, imageView,InitAppliction.getInstance().getOptions());
		imageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String id=ad.getBusinessId();
				// A business id of "-1" leaves the tap with no effect.
				if(!id.equals("-1")){
					Intent intent=new Intent(context, MerchantDetailActivity.class);
					intent.putExtra("data", id);
					// The cast requires the adapter to be built with an Activity context.
					AnimationUtil.startAnimation((Activity) context, intent, R.anim.transalte_right_in, R.anim.keep);
				}
			}
		});
		return helper.getView();
	}

}
