/*
 * Each instance shows one list of goods with add and remove buttons, and mirrors every count
 * change into the static OrderDishActivity.selectgoods list. Instances keep each other in step
 * over EventBus. A change in a type tab posts "fresh_select", so the "-1" tab reloads from
 * selectgoods. A change in the "-1" tab posts the changed good under "fresh_dishorder", so type
 * tabs copy its count onto their matching row. Subscription starts in onCreateView and ends in
 * onDestroy. A type tab fetches its goods from the server and copies counts from selectgoods onto
 * them, so a rebuilt tab keeps earlier choices.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Lists the goods of one goods type. A type id of "-1" shows instead the goods already chosen in
 * OrderDishActivity.selectgoods. The type id is set through the constructor and kept in the
 * arguments, from which a fragment that the system re-creates takes it.
 */
@SuppressLint("ValidFragment")
public class  DishFragment extends Fragment
{
    private String TAG = "TabFragment";
    private CommonAdapter<Goods> adapter;
    /**
     * Backs the adapter and is always changed in place. In the "-1" tab it holds the same Goods
     * objects as selectgoods, so a count change applies to both lists.
     */
    private List<Goods> datas = new ArrayList<>();
    private ImageLoader imageLoader;
    private Activity mActivity;
    private String type_Id;

    public DishFragment()
    {
    }

    @SuppressLint("ValidFragment")
    public DishFragment(String type_id)
    {
        super();
        this.type_Id = type_id;
        Bundle args = new Bundle();
        args.putString("type_id", type_id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.listview, container, false);
        // The id is read from the arguments rather than the field, so the arguments must hold
        // type_id before the view is created.
        type_Id = getArguments().getString("type_id");
        // Registering here enables the two @Subscriber methods below. The matching unregister is
        // in onDestroy.
        EventBus.getDefault().register(this);
        mActivity = getActivity();
        imageLoader = ImageLoader.getInstance();
        initWidget(view);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initWidget(View view)
    {
        final ListView listview_dish = (ListView) view.findViewById(R.id.listview);
        adapter = new CommonAdapter<Goods>(getActivity(), datas, R.layout.activity_merchant_orderdish_dish)
        {
            @Override
            public void convert(final ViewHolder helper, final Goods item)
            {
                TextView tv_name = helper.getView(R.id.tv_name);
                tv_name.setText(StringUtil.setStringArgument(item.name));
                ImageView img_dish = helper.getView(R.id.img_icon);
                imageLoader.displayImage("http://app.example/" + item.icoPath, img_dish, InitAppliction.getInstance().getOptions());
                TextView tv_price1 = helper.getView(R.id.tv_sprice);
                // The original price is struck through beside the discount price, for a discounted
                // good only.
                tv_price1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                tv_price1.setText(getString(R.string.price_unit_doller) + item.money);
                tv_price1.setVisibility(item.discount ? View.VISIBLE : View.GONE);
                TextView tv_price_discount = helper.getView(R.id.tv_discount_price);
                tv_price_discount.setText(getString(R.string.price_unit_doller) + item.discountMoney);
                final TextView tv_count = helper.getView(R.id.tv_count);
                tv_count.setText(item.getNum() + "");
                final ImageView img_remove = helper.getView(R.id.img_count_remove);
                // At count 0 the count and the remove button become INVISIBLE, not GONE, so they
                // keep their space and the row layout does not shift.
                if (item.getNum() > 0)
                {
                    tv_count.setVisibility(View.VISIBLE);
                    img_remove.setVisibility(View.VISIBLE);
                } else
                {
                    tv_count.setVisibility(View.INVISIBLE);
                    img_remove.setVisibility(View.INVISIBLE);
                }
                // The row position is captured so the click listener can look up its good with
                // datas.get(pos).
                final int pos = helper.getPosition();
                helper.getView(R.id.img_count_add).setOnClickListener(
                        new OnClickListener_Img_count_change(tv_count, 1,pos));
                img_remove.setOnClickListener(
                        new OnClickListener_Img_count_change(tv_count, -1,pos));
            }
        };
        listview_dish.setAdapter(adapter);
        if (!type_Id.equals("-1"))// 如果id不为-1，说明是需要访问网络的
            method_getGoodsList();
        else// 是选中的商品
        {
            datas.clear();
            datas.addAll(OrderDishActivity.selectgoods);
            adapter.notifyDataSetChanged();
        }
        listview_dish.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Goods goods = (Goods) listview_dish.getAdapter().getItem(position);
                // Only goods with an introduce text open the detail screen; tapping any other row
                // does nothing.
                if (goods != null && goods.introduce != null)
                {
                    // GoodsDetailActivity reads this object and clears it as soon as it starts.
                    CommParam.getInstance().setTempObjec(goods);// 将选中的对象传到下一步的界面。
                    startActivity(new Intent(mActivity, GoodsDetailActivity.class));// 跳转到商品详情
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Subscriber(tag = "fresh_select")// 选择标签的才开始接受
    private void rec_updateFresh(String s)
    {
        // Only the chosen-goods tab rebuilds itself; the string payload is not used.
        if (type_Id.equals("-1"))
        {
            datas.clear();
            datas.addAll(OrderDishActivity.selectgoods);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscriber(tag = "fresh_dishorder")// 选择标签的才开始接受
    private void rec_updateFreshOrder(Goods goods)// 处理点击已选列表后，刷新商品列表
    {
        // The good is matched by id because this tab's objects may be different instances from the
        // sender's. Only the first match is updated, and the list is redrawn only when one was
        // found.
        boolean isupdate = false;
        for (Goods goods1 : datas)
        {
            if (goods1.id.equals(goods.id))
            {
                goods1.setNum(goods.getNum());
                isupdate = true;
                break;
            }
        }
        if (isupdate)
            adapter.notifyDataSetChanged();
    }

    private void method_getGoodsList()
    {
        // A blocking loading dialog is dismissed first thing in the callback, whatever the result.
        // Only what 0 fills the list.
        final Dialog dialog = DialogUtil.loadingDialog(mActivity, null, false);
        RequestParams params = new RequestParams();
        params.add("goodType_id", type_Id);
        new MHandler(mActivity, "Android/Business/selectGoods.do", params, false, null, null,
                true, false, new MHandler.DataCallBack()
        {
            @Override
            public void returnMessage(Message message)
            {
                dialog.dismiss();
                switch (message.what)
                {
                    case 0:
                        Bundle bundle = message.getData();
                        if (bundle != null)
                        {
                            String data = bundle.getString("data");
                            if (data != null && !data.equals(""))
                            {
                                List<Goods> temps = new Gson().fromJson(data, new TypeToken<List<Goods>>()
                                {
                                }.getType());
                                if (temps != null)
                                {
                                    // Goods already chosen keep their counts in a rebuilt tab.
                                    for (Goods goods : temps)
                                        for (Goods goods1 : OrderDishActivity.selectgoods)
                                            if (goods1.id.equals(goods.id))
                                                goods.setNum(goods1.getNum());
                                    datas.clear();
                                    datas.addAll(temps);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Serves both buttons of a row: changenum is +1 for add and -1 for remove.
     */
    private class OnClickListener_Img_count_change implements View.OnClickListener
    {
        TextView tv;
        int changenum;
        int pos;

        private OnClickListener_Img_count_change(TextView tv, int num,int position)
        {
            this.tv = tv;
            this.changenum = num;
            this.pos = position;
        }

        @Override
        public void onClick(View v)
        {
            // The current count is read back from the row's text. Text that cannot be parsed
            // counts as 0.
            int num = 0;
            try
            {
                num = Integer.parseInt(tv.getText().toString().trim());
            } catch (Exception e)
            {
            }
            num += changenum;
            // The count stays within 0..99. For example, 99 plus 1 gives 100 and is set back to
            // 99, and 0 minus 1 gives -1 and is set back to 0.
            if (num > 99 || num < 0)
                num -= changenum;
            tv.setText(num + "");

            Goods goods = datas.get(pos);// 点击后更新已选商品列表
            boolean ishave = false;
            // A good already in selectgoods gets the new count. At 0 it is removed, and in the
            // "-1" tab it also leaves this tab's rows. The loop stops right after a removal, so
            // the changed list is not iterated further.
            for (Goods goods1 : OrderDishActivity.selectgoods)
                if (goods1.id.equals(goods.id))
                {
                    if (num > 0)
                        goods1.setNum(num);
                    else
                    {
                        OrderDishActivity.selectgoods.remove(goods1);// 移除数组
                        if (type_Id.equals("-1"))
                            datas.remove(goods);// 刷新已选列表
                    }
                    ishave = true;
                    break;
                }
            goods.setNum(num);
            // A good not yet chosen joins selectgoods only when its count rises above 0.
            if (num > 0 && !ishave)
                OrderDishActivity.selectgoods.add(goods);
            adapter.notifyDataSetChanged();
            // A type tab tells the "-1" tab to reload. The "-1" tab sends the changed good so type
            // tabs can update its count.
            if (!type_Id.equals("-1"))
                EventBus.getDefault().post("s", "fresh_select");
            else
                EventBus.getDefault().post(goods, "fresh_dishorder");
        }
    }
}
