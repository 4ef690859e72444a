/*
 * Lists the dishes of an order in a grid, showing each dish's count, its original price and its
 * discounted price, with the totals of both prices below. The goods come either from the order
 * detail screen, marked by the "flat" extra, or from the current selection in OrderDishActivity.
 * initWidget fills datas from one of these sources before the adapter and the totals read it.
 */
package com.galletor.yikouguo.view.order;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.definewidget.scrollview_util.GridView_inScrollView;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.home.merchant.Goods;
import com.galletor.yikouguo.view.home.merchant.OrderDishActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderDishesShowActivity extends BaseActivity {
	private GridView_inScrollView grid_dishes;
	private TextView tv_pricenow,tv_pricetotal;
	private ImageLoader imageLoader;
	/**
	 * The list is shared by the adapter and the total loop, so it is cleared and filled once
	 * before either of them reads it.
	 */
	private List<Goods> datas=new ArrayList<>();
	private CommonAdapter<Goods> adapter;
	@Override
	public void initHeaderBar() {
		TextView title=(TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.order_dishes));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}
	@Override
	public void initWidget() {
		super.initWidget();
		setContentLayout(R.layout.activity_order_dishes);
		grid_dishes=(GridView_inScrollView) findViewById(R.id.grid_dishes);
		tv_pricenow=(TextView) findViewById(R.id.tv_pricenow);
		tv_pricetotal=(TextView) findViewById(R.id.tv_pricetotal);
		// The undiscounted total is struck through. ANTI_ALIAS_FLAG is included because setFlags
		// replaces all of the paint's flags.
		tv_pricetotal.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG |Paint. ANTI_ALIAS_FLAG ); 
		
		imageLoader=ImageLoader.getInstance();
		datas.clear();
		// With "flat", goods come from the order detail through the shared temp slot, which must
		// hold a collection of Goods. They are kept in the intent, which a screen re-created after
		// a turn gets again, and the slot is cleared. Without it, the dishes currently selected in
		// OrderDishActivity are shown.
		if(getIntent().hasExtra("flat")){
			if(!getIntent().hasExtra("goods"))
				getIntent().putExtra("goods", (Serializable) CommParam.getInstance().getTempObjec());
			datas.addAll((Collection<? extends Goods>) getIntent().getSerializableExtra("goods"));
			CommParam.getInstance().setTempObjec(null);
		}else{
			datas.addAll(OrderDishActivity.selectgoods);
		}
		
		adapter=new CommonAdapter<Goods>(OrderDishesShowActivity.this, datas,R.layout.activity_order_dishes_item) {
			@Override
			public void convert(ViewHolder helper, Goods item) {
				TextView tv_name=helper.getView(R.id.tv_dishname);
				TextView tv_pricenow=helper.getView(R.id.tv_pricenow);
				TextView tv_priceold=helper.getView(R.id.tv_priceold);
				
				// The dish name is followed by its count in parentheses.
				tv_name.setText(StringUtil.setStringArgument(item.name)+"("+item.getNum()+"份)");
				
				tv_priceold.setText(getString(R.string.price_unit_doller)+item.money);
				tv_pricenow.setText(getString(R.string.price_unit_doller)+item.discountMoney);
				
				ImageView img_dish=helper.getView(R.id.img_dish);
				String url="http://shop.example/"+item.icoPath;
				img_dish.setTag(url);
				ImageLoader.getInstance().loadImage(url, InitAppliction.getInstance().getOptions(), new BitmapUtil.ImageLoadingListener_ClickShowImg(img_dish,R.mipmap.no_pic, R.mipmap.no_pic, R.mipmap.no_pic,SystemUtil.dip2px(OrderDishesShowActivity.this, 80)));
			}
		};
		grid_dishes.setAdapter(adapter);
		// Both totals add price times count for each dish, e.g. dishes priced 12 with count 2 and
		// 8 with count 1 give 32, and discounted prices of 10 and 8 give 28. An empty list shows 0
		// for both.
		float goods_money=0;
		float goods_discounttotalmony=0;
		for(Goods goods:datas){
			goods_money+=goods.money*goods.getNum();
			goods_discounttotalmony+=goods.discountMoney*goods.getNum();
		}
		tv_pricenow.setText(getString(R.string.discount_total_money)+getString(R.string.price_unit_doller)+HelperUtil.getTwoDecimal(goods_discounttotalmony));
		tv_pricetotal.setText(getString(R.string.total_price)+getString(R.string.price_unit_doller)+HelperUtil.getTwoDecimal(goods_money));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button:
			finish();
			break;
		}
	}
}
