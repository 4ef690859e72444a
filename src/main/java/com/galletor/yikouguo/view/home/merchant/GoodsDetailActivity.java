/*
 * Shows one good's name, prices, picture and description. onCreate first runs initHeaderBar, which
 * takes the good handed over by DishFragment through CommParam. A saved good, when one exists,
 * then replaces it, and initWidget fills the views. The good is saved again on every
 * onSaveInstanceState. Without a good, the views keep what the layout defines.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.tools.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商品的参数，介绍等信息
 */
public class GoodsDetailActivity extends Activity implements View.OnClickListener
{
    private TextView tv_name,tv_pricenew,tv_priceold,tv_content;
    private ImageView img_dish;
    private Goods item;
    private String TAG = "GoodsDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 需要在setContentView之前调用
        setContentView(R.layout.activity_order_dishes_item_detail);
        initHeaderBar();
        // Restoring after initHeaderBar matters: on re-creation the handoff yields null, and this
        // line replaces that null with the saved good.
        if (savedInstanceState != null)
            item = (Goods) savedInstanceState.getSerializable("data");
        initWidget();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Goods is Serializable, so the whole object fits into the bundle.
        outState.putSerializable("data", item);
    }


    public void initHeaderBar()
    {
        findViewById(R.id.btn_back).setOnClickListener(GoodsDetailActivity.this);
        // DishFragment hands the good over through the CommParam singleton. It is cleared at once
        // so no later screen picks up the same object; a re-created screen takes it from its saved
        // state.
        item = (Goods) CommParam.getInstance().getTempObjec();
        CommParam.getInstance().setTempObjec(null);
    }

    public void initWidget()
    {
        tv_name = (TextView) findViewById(R.id.tv_dishname);
        tv_pricenew = (TextView) findViewById(R.id.tv_pricenow);
        tv_priceold = (TextView) findViewById(R.id.tv_priceold);
        tv_content = (TextView) findViewById(R.id.tv_content);
        img_dish = (ImageView) findViewById(R.id.img_dish);
        // With no good from either source, nothing is filled in and only the back button works.
        if (item != null)
        {
            tv_name.setText(StringUtil.setStringArgument(item.name));
            tv_priceold.setText(getString(R.string.price_unit_doller) + item.money);
            // The original price is struck through, for a discounted good only, and the discount
            // price is shown as the current one.
            tv_priceold.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tv_priceold.setVisibility(item.discount ? View.VISIBLE : View.GONE);
            // The discount price is always shown as the current price, even for a good without a
            // discount.
            tv_pricenew.setText(getString(R.string.price_unit_doller) + item.discountMoney);
            String url = "http://app.example/" + item.icoPath;
            img_dish.setTag(url);
            ImageLoader.getInstance().displayImage(url, img_dish, InitAppliction.getInstance().getOptions());
            tv_content.setText(StringUtil.setStringArgument(item.introduce));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The back button, registered in initHeaderBar, closes the screen.
            case R.id.btn_back:
                GoodsDetailActivity.this.finish();
                break;
        }
    }
}
