/*
 * Builds and submits a delivery order for the goods held in OrderDishActivity.selectgoods, from
 * the merchant in OrderDishActivity.business. On start it requests the points-to-money rate and
 * the user's address list, and it reads the goods total and the service price from the intent
 * extras "data" and "data1". The user then picks a delivery time, one of four payment checkboxes
 * and a number of points to deduct; a text watcher recomputes the payable amount after each
 * change. Confirming checks the address site and the delivery time, then either saves the order
 * directly or requests net-pay data and hands it to Fiap or W_pay. EventBus subscribers reload or
 * replace the address and close the screen after a pay cancel or success event.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.my.account.RechargeActivity;
import com.galletor.yikouguo.view.my.account.pay.Fiap;
import com.galletor.yikouguo.view.my.account.pay.W_pay;
import com.galletor.yikouguo.view.my.address.Address;
import com.galletor.yikouguo.view.my.address.PersonalAddressActivity;
import com.galletor.yikouguo.view.my.address.PersonalAddress_AddActivity;
import com.galletor.yikouguo.view.order.Order;
import com.galletor.yikouguo.view.order.OrderDishesShowActivity;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Fields are written from several async callbacks (the address and rate requests), from listeners
 * and from subscribers, all of which run on the main thread through Handler or EventBus delivery.
 */
public class SubmitOrderActivity extends BaseActivity {

    private TextView tv_add_address, tv_customer_name, tv_customer_tel, tv_customer_address,
            tv_sendertime, tv_merchant_businesstime, tv_jifen_dikou, tv_jifen_dikou_money;
    private EditText edit_remarks, edit_use_jifen;
    private List<List<String>> selectdate;
    private LinearLayout ll_showaddress, ll_dishesshow;
    private CheckBox checkbox_jifen;
    private MyHandler myHandler = new MyHandler(this);
    private Address address;
    /**
     * Pay type code sent to the server: SelectOnItemListener sets 2, 1, 0 or 6 for the account,
     * alipay, crash and wechat boxes, and getPayType turns these into 5, 3, 4 or 7 when points
     * deduction is checked.
     */
    private int paytype = 0;
    private List<CheckBox> views = new ArrayList<>();
    /**
     * Goods total before any points deduction, taken from the "data" extra; serviceprice, from
     * "data1", is always added on top of it in caculatePayMoney.
     */
    private float totalmony = 0;
    private float serviceprice = 0;
    private User user;
    /**
     * Amount the user must pay, recomputed by caculatePayMoney; the account checkbox compares the
     * user's balance against it.
     */
    private float needpaymoney = 0;
    TextView tv_totalprice, tv_serviceprice;
    /**
     * Used only to post the scroll-to-top runnable at the end of initWidget.
     */
    Handler handler = new Handler() {
    };

    @Override
    public void initHeaderBar() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(getString(R.string.submit_order));
        findViewById(R.id.bar_left_button).setOnClickListener(this);
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);
        // initWidget dereferences user (getMoney, getVantages), so this call must have run, and
        // returned a non-null user, before initWidget.
        user = getUserInfo();
        // The rate arrives asynchronously; until it does, oneMoneyToJifen stays 0 and the text
        // watcher shows a deduction of 0.
        method_getJinfenDikou();
    }

    @Override
    public void initWidget() {
        setContentLayout(R.layout.activtiy_merchant_submitorder);
        tv_add_address = (TextView) findViewById(R.id.tv_add_address);
        ll_showaddress = (LinearLayout) findViewById(R.id.ll_addressshow);
        ll_dishesshow = (LinearLayout) findViewById(R.id.ll_dishesshow);
        findViewById(R.id.btn_sureorder).setOnClickListener(this);
        findViewById(R.id.tv_otheraddress).setOnClickListener(this);
        findViewById(R.id.ll_dishesshow_wai).setOnClickListener(this);
        ll_dishesshow.setOnClickListener(this);
        tv_add_address.setOnClickListener(this);
        tv_customer_name = (TextView) findViewById(R.id.tv_customer_name);
        tv_customer_tel = (TextView) findViewById(R.id.tv_customer_tel);
        tv_customer_address = (TextView) findViewById(R.id.tv_customer_address);
        // Async request; address stays null until the response, so pressing confirm earlier shows
        // the select-address prompt.
        method_getAddRess();
        HelperUtil.showGoods(this, ll_dishesshow, OrderDishActivity.selectgoods);
        ll_dishesshow.setFocusable(false);
        tv_merchant_businesstime = (TextView) findViewById(R.id.tv_merchant_businesstime);
        tv_merchant_businesstime.setText(String.format(getString(R.string.merchant_businesstime),
                OrderDishActivity.business.deliveryStartTime, OrderDishActivity.business.deliveryEndTime));
        tv_sendertime = (TextView) findViewById(R.id.tv_order_sendtime);
        tv_sendertime.setOnClickListener(this);
        tv_merchant_businesstime = (TextView) findViewById(R.id.tv_merchant_businesstime);
        tv_merchant_businesstime.setText(String.format(getString(R.string.merchant_businesstime),
                OrderDishActivity.business.deliveryStartTime, OrderDishActivity.business.deliveryEndTime));
        // The four checkboxes behave like a radio group: each shares SelectOnItemListener, which
        // walks the views list and unchecks every box except the clicked one.
        final CheckBox rb_account = (CheckBox) findViewById(R.id.rb_account);
        final CheckBox rb_alipay = (CheckBox) findViewById(R.id.rb_alipay);
        final CheckBox rb_crash = (CheckBox) findViewById(R.id.rb_crash);
        final CheckBox rb_wechat = (CheckBox) findViewById(R.id.rb_wechat);
        views.add(rb_account);
        views.add(rb_alipay);
        views.add(rb_crash);
        views.add(rb_wechat);
        rb_account.setOnClickListener(new SelectOnItemListener());
        rb_alipay.setOnClickListener(new SelectOnItemListener());
        rb_crash.setOnClickListener(new SelectOnItemListener());
        rb_wechat.setOnClickListener(new SelectOnItemListener());
        String account = String.format(getString(R.string.account_balance), user.getMoney());
        rb_account.setText(account);
        tv_totalprice = (TextView) findViewById(R.id.tv_totalprice);
        tv_serviceprice = (TextView) findViewById(R.id.tv_serviceprice);
        // Without the extra the field keeps its initial 0, so the totals show 0 plus the service
        // price.
        if (getIntent().hasExtra("data"))
            totalmony = getIntent().getFloatExtra("data", 0);
        if (getIntent().hasExtra("data1"))
            serviceprice = getIntent().getFloatExtra("data1", 0);
        // First display of the totals with no points deducted.
        caculatePayMoney(totalmony);
        TextView tv_jifen = (TextView) findViewById(R.id.tv_jifen_balance);
        String jifen = String.format(getString(R.string.my_jifen_num), user.getVantages());
        tv_jifen.setText(jifen);
        tv_jifen_dikou = (TextView) findViewById(R.id.tv_jifen_dikou);
        tv_jifen_dikou_money = (TextView) findViewById(R.id.tv_dikou_money);
        tv_jifen_dikou_money.setText(String.format(getString(R.string.my_jifen_dikou), 0));
        edit_use_jifen = (EditText) findViewById(R.id.edit_use_jifen);
        checkbox_jifen = (CheckBox) findViewById(R.id.checkbox_jifen);
        checkbox_jifen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Points needed to cover the whole goods total, truncated to int; with a total of
                // 12.5 and a rate of 100 this is 1250. When checked, the field is filled with the
                // smaller of that and the user's points, so with 800 points it shows 800; setText
                // then runs MyTextView_jifen, which applies the deduction.
                int needjifen = (int) (totalmony * oneMoneyToJifen);
                if (isChecked) {
                    if (needjifen < 0) {
                        showToast("使用积分不可以为负数");
                        edit_use_jifen.setText("0");
                    } else {
                        if (user.getVantages() > needjifen) {
                            edit_use_jifen.setText("" + needjifen);
                        } else
                            edit_use_jifen.setText("" + user.getVantages());
                    }
                } else {
                    edit_use_jifen.setText("0");
                }
            }
        });
        // The watcher is attached before the "0" is set, so this setText already runs one
        // recompute with no deduction.
        edit_use_jifen.addTextChangedListener(new MyTextView_jifen());
        edit_use_jifen.setText("0");
        edit_remarks = (EditText) findViewById(R.id.edit_remarks);
        final ScrollView sc_all = (ScrollView) findViewById(R.id.sc_all);
        // Posting queues the scroll on the main looper, so it runs after initWidget has returned
        // rather than while the views are still being filled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sc_all.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.bar_left_button:
                finish();
                break;
            case R.id.ll_dishesshow:
            case R.id.ll_dishesshow_wai:
                intent = new Intent(SubmitOrderActivity.this, OrderDishesShowActivity.class);
                break;
            case R.id.tv_otheraddress:
                intent = new Intent(SubmitOrderActivity.this, PersonalAddressActivity.class);
                intent.putExtra("tag", 1);
                break;
            case R.id.tv_add_address:
                intent = new Intent(SubmitOrderActivity.this, PersonalAddress_AddActivity.class);
                break;
            // Builds two picker columns: today's and tomorrow's dates in dateformat31, and times
            // from deliveryStartTime to deliveryEndTime inclusive in 30-minute steps, so 10:00 to
            // 11:00 gives 10:00, 10:30 and 11:00. The chosen indexes come back to MyHandler, whose
            // case 1 reads them.
            case R.id.tv_order_sendtime:
                selectdate = new ArrayList<>();
                List<String> dates = new ArrayList<>();
                List<String> times = new ArrayList<>();
                Calendar calendar = Calendar.getInstance();
                for (int i = 0; i <= 1; i++) {
                    if (i != 0)
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    dates.add(DateFormat.getDateForSeconds(calendar.getTimeInMillis(), getString(R.string.dateformat31)));
                }
                Date starttimedate = DateFormat.getDate(OrderDishActivity.business.deliveryStartTime, getString(R.string.dateformat47));
                long starttime = starttimedate.getTime();
                Date enddate = DateFormat.getDate(OrderDishActivity.business.deliveryEndTime, getString(R.string.dateformat47));
                long endtime = enddate.getTime();
                for (long i = starttime; i <= endtime; ) {
                    String showtime = DateFormat.getDateForSeconds(i, getString(R.string.dateformat47));
                    // 30 minutes in milliseconds, 1,800,000.
                    i += 30 * 60 * 1000;
                    times.add(showtime);
                }
                selectdate.add(dates);
                selectdate.add(times);
                DialogUtil.showPickerDialog(SubmitOrderActivity.this, selectdate, myHandler, 1, 0);
                break;
            case R.id.btn_sureorder:
                // Checks run in order: an address is loaded, its site id equals the current site
                // id, and a delivery time is set. Pay types 0 and 2, or 4 and 5 once an earlier
                // submit has passed through getPayType, go to the direct save; every other value
                // goes to net pay.
                if (address != null) {
                    Site current_site = getSite();
                    if (!current_site.id.equals(address.getSiteId())) {
                        showToast(getString(R.string.order_post_address_different_with_merchant));
                        break;
                    }
                    if (tv_sendertime.getText().toString().trim().equals("")) {
                        showToast(getString(R.string.please_select_sendtime));
                        break;
                    }
                    if (paytype == 0 || paytype == 2 || paytype == 4 || paytype == 5) {
                        method_submitorder();
                    } else
                        method_otherPayOrder();
                } else {
                    showToast(getString(R.string.please_select_post_address));
                }
                break;
            default:
                break;
        }
        // Only the navigation cases create an intent; the back, picker and confirm cases leave it
        // null.
        if (intent != null)
            AnimationUtil.startAnimation(this, intent, R.anim.transalte_right_in, R.anim.keep);
    }

    //修改地址后，刷新收货地址
    @Subscriber(tag = "tag_fresh_address")
    private void rec_freshAddress(String s) {
        // Reloading the list makes the first address the current one again, replacing any address
        // chosen through tag_select_address.
        method_getAddRess();
    }

    //选择收货地址
    @Subscriber(tag = "tag_select_address")
    private void rec_selectAddress(Address address) {
        // Receives the address the user picked on PersonalAddressActivity (opened with extra "tag"
        // 1) and shows it at once.
        this.address = address;
        showAddress();
    }

    /**
     * Composes the address line as the site name in parentheses followed by the address; site "A"
     * and address "B" give "(A)B", or just "B" when the address has no site.
     */
    private void showAddress() {
        if (address != null) {
            String name = String.format(getString(R.string.order_recever_name), address.getName());
            tv_customer_name.setText(name);
            tv_customer_tel.setText(address.getPhoneNum());
            String detail = "";
            if (address.getSite() != null)
                detail = "(" + address.getSite().name + ")";
            detail = detail + address.getAddress();
            detail = String.format(getString(R.string.order_recever_address), detail);
            tv_customer_address.setText(detail);
        }
    }

    /**
     * The parameter is the goods total after any deduction; goods 20 with 3 deducted and a service
     * price of 5 shows 17.00 and sets needpaymoney to 22. The service price is shown without
     * two-decimal formatting.
     */
    private void caculatePayMoney(float totalmoney) {
        needpaymoney = totalmoney + serviceprice;
        String totalprice = getString(R.string.price_unit_doller) + HelperUtil.getTwoDecimal(totalmoney);
        tv_totalprice.setText(totalprice);
        String scprice = getString(R.string.price_unit_doller) + serviceprice;
        String yufei = String.format(getString(R.string.orderdish_post_servicemoney2), scprice);
        tv_serviceprice.setText(yufei);
    }

    /**
     * Holds the activity weakly so pending messages do not keep it in memory; it receives the
     * delivery-time picker result.
     */
    class MyHandler extends Handler {
        WeakReference<SubmitOrderActivity> mActivity;

        MyHandler(SubmitOrderActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SubmitOrderActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 1:
                    // msg.obj holds comma-separated column indexes, such as "1,2" for the second
                    // date and the third time. The parts are joined as date, "-", time and parsed
                    // with dateformat49, so that format must match dateformat31 plus "-" plus
                    // dateformat47.
                    String indexes = (String) msg.obj;
                    String[] posinfos = indexes.split(",");
                    String dateinfo = "";
                    for (int i = 0; i < posinfos.length; i++) {
                        String info = theActivity.selectdate.get(i).get(Integer.parseInt(posinfos[i]));
                        switch (i) {
                            case 0:
                                dateinfo += info + "-";
                                break;
                            case 1:
                                dateinfo += info;
                                break;
                        }
                    }
                    if (!dateinfo.equals("")) {
                        Date date = DateFormat.getDate(dateinfo, theActivity.getString(R.string.dateformat49));
                        // Accepts only times between now and two days from now; a past time or one
                        // beyond the window shows a toast and leaves tv_sendertime unchanged, so
                        // submit still sees no time.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                        Date maxdateDate = calendar.getTime();
                        if (new Date().after(date)) {
                            theActivity.showToast(theActivity.getString(R.string.book_time_past));
                        } else if (maxdateDate.before(date))
                            theActivity.showToast(theActivity.getString(R.string.book_time_distance));
                        else
                            theActivity.tv_sendertime.setText(dateinfo);
                    }
                    break;
            }
        }
    }

    /**
     * Sets paytype from the clicked id before the checks below, so paytype follows the last click
     * even when that box ends up unchecked.
     */
    class SelectOnItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rb_account:
                    paytype = 2;
                    break;
                case R.id.rb_alipay:
                    paytype = 1;
                    break;
                case R.id.rb_crash:
                    paytype = 0;
                    break;
                case R.id.rb_wechat:
                    paytype = 6;
                    break;
            }
            for (CheckBox radioButton : views) {
                if (radioButton.getId() == v.getId()) {
                    if (radioButton.getId() == R.id.rb_account) {
                        // With a balance of 15 and needpaymoney of 22, the account box is
                        // unchecked and a dialog offers cancel or recharge.
                        if (user.getMoney() < needpaymoney) {
                            radioButton.setChecked(false);
                            DialogUtil dialog = new DialogUtil(SubmitOrderActivity.this);
                            dialog.commonDialog2(2, null, getString(R.string.cancel),
                                    getString(R.string.recharge), null, getString(R.string.pay_promit_account_low),
                                    new DialogUtil.DialogCallBack() {
                                        @Override
                                        public void resulthandlerI(int id) {
                                            // id 2 is the value handled as the recharge choice; it
                                            // opens RechargeActivity.
                                            if (id == 2) {
                                                Intent intent = new Intent(SubmitOrderActivity.this, RechargeActivity.class);
                                                AnimationUtil.startAnimation(SubmitOrderActivity.this, intent,
                                                        R.anim.transalte_bottom_in, R.anim.keep);
                                            }
                                        }
                                    });
                        } else {
                            // A payment box can only stay checked once a delivery time has been
                            // chosen.
                            if (tv_sendertime.getText().toString().equals("")) {
                                showToast(getString(R.string.please_select_post_time));
                                radioButton.setChecked(false);
                            } else
                                radioButton.setChecked(true);
                        }
                    } else {
                        if (tv_sendertime.getText().toString().equals("")) {
                            showToast(getString(R.string.please_select_post_time));
                            radioButton.setChecked(false);
                        } else
                            radioButton.setChecked(true);
                    }
                } else {
                    radioButton.setChecked(false);
                }
            }
        }
    }

    //勾选积分抵扣时，换成对应的积分组合支付方式
    private void getPayType() {
        // Changes the paytype field itself, so this call must come after the click-based code is
        // set and before paytype is sent; 0, 1, 2 and 6 become 4, 3, 5 and 7.
        if (checkbox_jifen.isChecked()) {
            switch (paytype) {
                case 0:
                    paytype = 4;
                    break;
                case 1:
                    paytype = 3;
                    break;
                case 2:
                    paytype = 5;
                    break;
                case 6:
                    paytype = 7;
                    break;
            }
        }
    }

    /**
     * Sends each selected good as an indexed pair, so two goods give goodsInfos[0].goods_id,
     * goodsInfos[0].selectNums, goodsInfos[1].goods_id and goodsInfos[1].selectNums.
     */
    private RequestParams getOrderGoods2() {
        RequestParams params = new RequestParams();
        int i = 0;

        for (Goods goods : OrderDishActivity.selectgoods) {
            params.put("goodsInfos[" + i + "].goods_id", goods.id);
            params.put("goodsInfos[" + i + "].selectNums", goods.getNum());
            i++;
        }
        return params;
    }

    public void method_getAddRess() {
        // The same preferences file and "my_addresslist" key are handed to MHandler with the
        // request.
        final SharedPreferences use_share = getSharedPreferences("user_share", MODE_PRIVATE);
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = new RequestParams();
        params.add("openId", getCode());
        new MHandler(this, "Android/Address/select.do", params, true, use_share, "my_addresslist",
                false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                dialog.dismiss();
                switch (message.what) {
                    case 0:
                        Bundle bundle = message.getData();
                        String data = bundle.getString("data");
                        if (data != null) {
                            data = bundle.getString("data");
                            if (data != null && !data.equals("")) {
                                Gson gson = new Gson();
                                ArrayList<Address> addresses = gson.fromJson(data, new TypeToken<List<Address>>() {
                                }.getType());
                                // The first address in the list becomes the current one; an empty
                                // list shows the add-address prompt and clears address. A null or
                                // empty data string leaves the views and address as they were.
                                if (addresses != null && addresses.size() > 0) {
                                    tv_add_address.setVisibility(View.INVISIBLE);
                                    ll_showaddress.setVisibility(View.VISIBLE);
                                    address = addresses.get(0);
                                    showAddress();
                                } else {
                                    tv_add_address.setVisibility(View.VISIBLE);
                                    ll_showaddress.setVisibility(View.INVISIBLE);
                                    address = null;
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Direct save used for pay types 0, 2, 4 and 5; it requires a non-null address, which the
     * confirm handler has already checked.
     */
    private void method_submitorder() {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = getOrderGoods2();
        params.put("open_id", getCode());
        params.put("address_id", address.getId());
        params.put("business_id", OrderDishActivity.business.id);
        params.put("site_id", getSite().id);
        params.put("remarks", edit_remarks.getText().toString().trim());
        // Runs before payType is added, so the points-combination code is what gets sent.
        getPayType();
        params.put("payType", paytype + "");
        params.put("integration", edit_use_jifen.getText().toString().trim());
        // Appends seconds to the picked time, such as "…-11:00" becoming "…-11:00:00".
        params.put("deliveryTime", tv_sendertime.getText().toString().trim() + ":00");
        new MHandler(this, "Android/Orders/save.do", params, false, null, null,
                false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                dialog.dismiss();
                switch (message.what) {
                    case 0:
                        Bundle bundle = message.getData();
                        String msg = bundle.getString("msg");
                        if (msg != null && !msg.equals(""))
                            showToast(msg);
                        // On success it refreshes the user info (balance and points have changed),
                        // tells order screens to update through EventBus and closes this screen.
                        HttpMethodUtil.method_getUserInfo(SubmitOrderActivity.this);
                        EventBus.getDefault().post(new Order());
                        EventBus.getDefault().post("s", "tag_into_ordermanage");
                        finish();
                        break;
                }
            }
        }, true);
    }

    /**
     * Net-pay save used for pay types 1, 3, 6 and 7; the server returns the data the payment SDK
     * needs.
     */
    private void method_otherPayOrder() {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = getOrderGoods2();
        params.put("open_id", getCode());
        params.put("address_id", address.getId());
        params.put("business_id", OrderDishActivity.business.id);
        params.put("site_id", getSite().id);
        params.put("remarks", edit_remarks.getText().toString().trim());
        // The payType sent here depends only on the points checkbox ("1" or "3"), not on which
        // payment box was chosen; the wallet is chosen by netPayType below.
        if (!checkbox_jifen.isChecked())
            params.put("payType", "1");//未选择积分抵扣为现金支付
        else
            params.put("payType", "3");//选择积分抵扣订单支付方式为积分+现金支付
        // After this call paytype is 1 or 3 for alipay and 6 or 7 for wechat, which picks
        // netPayType 1 or 2 and the SDK branch in the callback.
        getPayType();
        params.put("integration", edit_use_jifen.getText().toString().trim());
        params.put("deliveryTime", tv_sendertime.getText().toString().trim() + ":00");
        if (paytype == 1 || paytype == 3)
            params.add("netPayType", "1");
        else
            params.add("netPayType", "2");
        new MHandler(this, "Android/Orders/saveForNetPay.do", params, false, null, null,
                true, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                dialog.dismiss();
                switch (message.what) {
                    case 0:
                        Bundle bundle = message.getData();
                        if (bundle != null) {
                            String data = bundle.getString("data");
                            if (data != null && !data.equals("")) {
                                // The screen stays open after handing off; it closes in
                                // rec_paycancel or rec_paySuc when the matching event is posted.
                                switch (paytype) {
                                    case 1:
                                    case 3:
                                        new Fiap(SubmitOrderActivity.this, false).pay(data);
                                        break;
                                    case 6:
                                    case 7:
                                        W_pay w_pay = new W_pay(SubmitOrderActivity.this, false);
                                        w_pay.genPayReq(data);
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }, true);
    }

    /**
     * Points that equal one unit of money, read from the server's "value" field; 0 turns deduction
     * off in the text watcher.
     */
    private int oneMoneyToJifen = 0;

    private void method_getJinfenDikou() {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        new MHandler(this, "Android/SystemConfig/getVantagesUse.do", null, false, null, null,
                false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                dialog.dismiss();
                switch (message.what) {
                    case 0:
                        Bundle bundle = message.getData();
                        String data = bundle.getString("data");
                        if (data != null) {
                            data = bundle.getString("data");
                            if (data != null && !data.equals("")) {
                                // If parsing fails or "value" is missing, the rate keeps its
                                // earlier value and the rule text is still shown with it.
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    if (jsonObject.has("value"))
                                        oneMoneyToJifen = jsonObject.getInt("value");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                tv_jifen_dikou.setText(String.format(getString(R.string.merchant_jifendikou_guize), oneMoneyToJifen));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Recomputes the deduction each time the points field changes, including changes made by
     * setText in this class.
     */
    class MyTextView_jifen implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = edit_use_jifen.getText().toString().trim();
            float inputjifen = 0;
            try {
                // Empty or non-numeric input leaves inputjifen at 0, which takes the no-deduction
                // branch below.
                inputjifen = Float.parseFloat(input);
            } catch (Exception e) {
            }
            if (oneMoneyToJifen > 0 && inputjifen > 0) {
                int myjifen = user.getVantages();
                // Setting "0" re-enters this watcher, which then takes the else branch and resets
                // the deduction and totals.
                if (inputjifen > myjifen) {
                    showToast("输入的积分不可大于自己拥有的");
                    edit_use_jifen.setText("0");
                } else {
                    // Money covered by the points; 250 points at a rate of 100 gives 2.50.
                    float dikou_money = inputjifen / oneMoneyToJifen;
                    tv_jifen_dikou_money.setText(String.format(getString(R.string.my_jifen_dikou), HelperUtil.getTwoDecimal(dikou_money)));
                    // The deduction is shown even when the checkbox is off, but only subtracted
                    // from the total when it is on; with a total of 2.00 and a deduction of 2.50
                    // the result is negative, so the input is reset and the full total is
                    // restored.
                    if (checkbox_jifen.isChecked()) {
                        float nowtotalmoney = totalmony - dikou_money;
                        if (nowtotalmoney < 0) {
                            showToast("支付金额不可以大于应付金额");
                            edit_use_jifen.setText("0");
                            tv_jifen_dikou_money.setText(String.format(getString(R.string.my_jifen_dikou), 0));
                            caculatePayMoney(totalmony);
                        } else {
                            caculatePayMoney(nowtotalmoney);
                        }
                    }
                }
            } else {
                tv_jifen_dikou_money.setText(String.format(getString(R.string.my_jifen_dikou), 0));
                caculatePayMoney(totalmony);
            }
        }
    }

    /**
     * Both payment outcome events do the same thing: they ask the order screens to refresh, switch
     * to order management and close this screen.
     */
    @Subscriber(tag = "tag_cancel_pay")
    private void rec_paycancel(String s) {
        EventBus.getDefault().post(new Order());
        EventBus.getDefault().post("s", "tag_into_ordermanage");
        finish();
    }

    @Subscriber(tag = "tag_fresh_orderdetail")
    private void rec_paySuc(String s) {
        EventBus.getDefault().post(new Order());
        EventBus.getDefault().post("s", "tag_into_ordermanage");
        finish();
    }
}
