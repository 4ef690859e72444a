/*
 * Shows the user's orders in a pull-to-refresh, load-more list, filtered by a set of order
 * statuses chosen by `type`. initWidget builds an adapter over `datas` and starts the first load.
 * method_getOrder requests page `currentPage` with those status filters, and its callback parses
 * the JSON into Order lists that showlistinfo either puts in place of the list or adds to its end.
 * OnRefresh resets the page to 1, OnLoadMore advances it, and a failed load steps it back. Each
 * row maps the order's status to a label and a button action (pay, cancel, confirm receipt,
 * review, delete).
 */
package com.galletor.yikouguo.view.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.view.BaseFragment;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simple.eventbus.Subscriber;

/**
 * Lint is silenced for the one-argument constructor; when the system re-creates the fragment it
 * uses the no-argument one, so `type` then stays 0 unless setType or method_notify changes it.
 */
@SuppressLint("ValidFragment")
public class Order_PartFragment extends BaseFragment implements
        RefreshListView.IOnRefreshListener, RefreshListView.IOnLoadMoreListener {
    private static final String TAG = "Order_PartFragment";
    private RefreshListView list_order;
    private Activity mActivity;
    private SharedPreferences user_share;
    private Gson gson;
    /**
     * Backing list the adapter was built on; it is changed in place and never reassigned, so the
     * adapter always sees the current rows.
     */
    private List<Order> datas = new ArrayList<Order>();
    private CommonAdapter<Order> adapter;
    public Order_PartFragment() {
    }

    private int type = 0;//0. all 1待收货 2已评价 3退菜中

    /**
     * Picks the status filter set that method_getOrder sends.
     */
    public Order_PartFragment(int type_id) {
        this.type = type_id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps `datas` and `currentPage` across configuration changes
        // instead of reloading from scratch.
        setRetainInstance(true);
        Logger.i(TAG, "oncreate");
        gson = new Gson();
        // mActivity is already set here because onAttach runs before onCreate.
        user_share = mActivity.getSharedPreferences("user_share",
                Activity.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fresh_listview, null);
        initWidget(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on every attach: a retained fragment is attached again to the re-created activity,
        // while onCreate does not run again.
        mActivity = activity;
    }

    /**
     * Wires the list's refresh and load-more callbacks to this fragment, builds the row adapter
     * and triggers the first page load.
     */
    private void initWidget(View view) {
        list_order = (RefreshListView) view.findViewById(R.id.listview_order);
        list_order.setOnRefreshListener(this);
        list_order.setOnLoadMoreListener(this);

        adapter = new CommonAdapter<Order>(mActivity, datas,
                R.layout.activity_order_item) {
            // Rows are recycled, so both buttons are made visible again here and each status case
            // below hides what it does not use.
            @Override
            public void convert(ViewHolder helper, final Order item) {
                final TextView tv_time = helper.getView(R.id.tv_deliverytime);
                TextView tv_status = helper.getView(R.id.tv_status);
                LinearLayout ll = helper.getView(R.id.ll_dishesshow);
                TextView tv_money = helper.getView(R.id.tv_money);
                Button btn2 = helper.getView(R.id.btn2);
                Button btn1 = helper.getView(R.id.btn1);
                btn1.setVisibility(View.VISIBLE);
                btn2.setVisibility(View.VISIBLE);
                // Creation and delivery times are formatted with the same pattern and stacked on
                // two lines of one TextView.
                String sendtime = DateFormat.getDateForSeconds(item.getCreateTime(), getString(R.string.dateformat42));
                sendtime = String.format(getString(R.string.create_time), sendtime);
                String deliverytime = DateFormat.getDateForSeconds(item.getDeliveryTime(), getString(R.string.dateformat42));
                String time = String.format(getString(R.string.delivery_time), deliverytime);
                tv_time.setText(sendtime + "\n" + time);
                String mony = getString(R.string.price_unit_doller)
                        + item.getPayAmount();
                tv_money.setText(mony);

                // Clearing first keeps goods views from a recycled row from piling up before
                // showGoods adds this order's items.
                ll.removeAllViews();
                HelperUtil.showGoods(mActivity, ll,
                        item.getOrdersGoods());
                // Status decides the label and btn2's text. For example, status 4 with payType 0
                // or 4 hides btn2, while any other payType offers confirm-arrival; statuses 7, 9
                // and 10 also hide btn1.
                switch (item.getStatus()) {
                    case 0:
                        tv_status.setText(R.string.pay_no);
                        btn2.setText(getString(R.string.order_to_pay));
                        break;
                    case 2:
                        tv_status.setText(R.string.wait_rec);
                        btn2.setText(getString(R.string.cancel_order));
                        break;
                    case 3:
                        tv_status.setText(R.string.prepare_ing);
                        btn2.setVisibility(View.GONE);
                        break;
                    case 4:
                        tv_status.setText(R.string.delivery_ing);
                        if(item.getPayType() == 0 || item.getPayType() == 4) {
                            btn2.setVisibility(View.GONE);
                        }else{
                            btn2.setText(R.string.order_sure_to_arrive);
                        }
                        break;
                    case 6:
                        tv_status.setText(R.string.new_order_finish1);
                        btn2.setText(R.string.assessment_now);
                        break;
                    case 7:
                        tv_status.setText(R.string.new_order_finish2);
                        btn2.setText(R.string.delete_order);
                        btn1.setVisibility(View.GONE);
                        break;
                    case 8:
                        tv_status.setText(R.string.tuikuang_ing);
                        btn2.setText(R.string.cancel_tuikuan);
                        btn2.setVisibility(View.GONE);
                        break;
                    case 9:
                        tv_status.setText(R.string.tuikuang_over);
                        btn2.setText(R.string.delete_order);
                        btn1.setVisibility(View.GONE);
                        break;
                    case 10:
                        tv_status.setText("订单已取消");
                        btn2.setText(R.string.delete_order);
                        btn1.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Year and month are taken from the creation time, month plus one because
                // Calendar.MONTH counts from zero (March gives "3"); they go with every pay,
                // status and delete request and with the review screen.
                long createtime = item.getCreateTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(createtime);
                final String order_year = "" + calendar.get(Calendar.YEAR);
                final String order_month = "" + (calendar.get(Calendar.MONTH) + 1);
                btn2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Status is read again at click time, so the action follows the order's
                        // current status rather than the one at binding.
                        switch (item.getStatus()) {
                            case 0:
                                HttpMethodUtil.method_pay_Now(mActivity, getCode(), item, order_year, order_month);
                                break;
                            case 2:
                            case 3:
                                // Cancelling asks for confirmation first; only pos 2 sends the
                                // request, and "10" is the status the list labels as cancelled.
                                new DialogUtil(mActivity).commonDialog2(
                                        2, null, getString(R.string.cancel),
                                        getString(R.string.sure), null, getString(R.string.area_you_sure_to_cancle_order),
                                        new DialogUtil.DialogCallBack() {

                                            @Override
                                            public void resulthandlerI(int pos) {
                                                if (pos == 2) {
                                                    HttpMethodUtil.method_ModifyOrderStatus(mActivity, "10", item.getId(), order_year, order_month);
                                                }
                                            }
                                        });
                                break;
                            case 4:
                                // Confirming receipt sends status "5" after the same confirmation
                                // dialog.
                                new DialogUtil(mActivity).commonDialog2(
                                        2, null, getString(R.string.cancel),
                                        getString(R.string.sure), null, getString(R.string.are_you_sure_to_rec_goods),
                                        new DialogUtil.DialogCallBack() {

                                            @Override
                                            public void resulthandlerI(int pos) {
                                                if (pos == 2) {
                                                    HttpMethodUtil.method_ModifyOrderStatus(mActivity, "5", item.getId(), order_year, order_month);
                                                }
                                            }
                                        });
                                break;
                            case 6:
                                // The review screen gets id, year, month and business name as
                                // data1 to data4; string concatenation turns a null name into the
                                // text "null".
                                Intent assementintent = new Intent(
                                        mActivity,
                                        Order_AssessmentActivity.class);
                                assementintent.putExtra("data1", item.getId());
                                assementintent.putExtra("data2", order_year);
                                assementintent.putExtra("data3", order_month);
                                assementintent.putExtra("data4",
                                        "" + item.getBusiness().name);
                                startActivity(assementintent);
                                break;
                            case 7:
                            case 9:
                            case 10:
                                // Finished, refunded or cancelled orders can be deleted, again
                                // only after pos 2 in the dialog.
                                new DialogUtil(mActivity).commonDialog2(
                                        2, null, getString(R.string.cancel),
                                        getString(R.string.sure), null, getString(R.string.area_you_sure_to_delete_order),
                                        new DialogUtil.DialogCallBack() {

                                            @Override
                                            public void resulthandlerI(int pos) {
                                                if (pos == 2) {
                                                    HttpMethodUtil.method_DeleteOrder(mActivity, item.getId(),order_year, order_month);
                                                }
                                            }
                                        });
                                break;

                            default:
                                break;
                        }
                    }
                });
                btn1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The whole Order is put into the intent, which needs Order to use one of
                        // the Serializable or Parcelable putExtra overloads.
                        Intent intent = new Intent(getActivity(), OrderFellowActivity.class);
                        intent.putExtra("data", item);
                        startActivity(intent);
                    }
                });
                helper.getConvertView().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(),
                                        OrderDetailActivity.class);
                                // The detail screen gets the order through the CommParam
                                // singleton's temporary slot, not through intent extras, so it has
                                // to read it from there.
                                CommParam.getInstance().setTempObjec(item);
                                startActivity(intent);
                            }
                        });
            }

        };
        list_order.setAdapter(adapter);
        // The first page loads as soon as the view is built, before any refresh gesture.
        method_getOrder();
    }

    /**
     * Page number is 1-based; page 1 replaces the list and is the only page cached.
     */
    private int currentPage = 1;// 当前页

    /**
     * Builds the request from the user code, the current year and month, the page and a fixed size
     * of 10 rows, adds status filters for `type`, and sends it.
     */
    private void method_getOrder() {
        final Dialog dialog = DialogUtil.loadingDialog(mActivity, null, false);
        RequestParams params = new RequestParams();
        params.add("open_id", getCode());
        Calendar calendar = Calendar.getInstance();
        params.add("year", "" + calendar.get(Calendar.YEAR));
        params.add("month", "" + (calendar.get(Calendar.MONTH) + 1));
        params.add("page", "" + currentPage);
        params.add("rows", "10");
        // The bracketed indices are only parameter names and need not start at 0 or be in order.
        // For example, type 1 sends status[1]=4 and status[2]=6, and type 3 sends only
        // status[0]=8.
        switch (type) {
            case 0:// 待付款 已完成 待收货 待退款....
                params.add("status[0]", "0");
                params.add("status[1]", "2");// 待收货
                params.add("status[8]", "3");// 准备中
                params.add("status[2]", "4");// 配送中
                params.add("status[3]", "6");// 已完成（未评论）
                params.add("status[4]", "7");// 已评论
                params.add("status[5]", "8");// 退菜中
                params.add("status[6]", "9");// 退菜完成
                params.add("status[7]", "10");// 订单已取消
                break;
            case 1:// 待收货
                params.add("status[1]", "4");// 配送中
                params.add("status[2]", "6");// 已完成（未评论）
                break;
            case 2:// 已评价 完成 取消
                params.add("status[0]", "9");// 退菜完成
                params.add("status[1]", "7");// 已评论
                params.add("status[2]", "10");// 订单已取消

                break;
            case 3:// 退菜中
                params.add("status[0]", "8");// 退菜中
                break;
            default:
                break;
        }

        // The response is cached in user_share under a per-type name only for the first page;
        // on any other page both are passed as null.
        SharedPreferences sp = null;
        String cachaname = null;
        if (currentPage == 1) {
            cachaname = "user_order_orderlist_part" + type;
            sp = user_share;
        }
        // Only sp and cachaname differ between pages; the other flags and the callback are the
        // same for every load.
        new MHandler(mActivity, "Android/Orders/select.do",
                params, true, sp, cachaname,
                true, false, new MHandler.DataCallBack() {

            @Override
            public void returnMessage(Message message) {
                // The refresh indicator and loading dialog are closed before the result is
                // checked, so success and failure both stop them.
                list_order.onRefreshComplete();
                if (null != dialog)
                    dialog.dismiss();
                switch (message.what) {

                    // what 0 is handled as success. The TypeToken is needed because Gson cannot
                    // recover List<Order> from an erased class.
                    case 0:
                        Bundle bundle = message.getData();// 消息大包
                        if (null != bundle) {
                            String data = bundle.getString("data");
                            if (null != data && !data.equals("")) {
                                List<Order> orders = gson.fromJson(data,
                                        new TypeToken<List<Order>>() {
                                        }.getType());
                                if (null != orders) {
                                    showlistinfo(orders, currentPage);
                                }
                            }
                            // If paging says there is no next page, or the bundle has no page
                            // entry at all, load-more is marked finished with true; when next is
                            // true it gets false.
                            if (bundle.containsKey("page")) {
                                String paging = bundle.getString("page");
                                PageInfo pageInfo = new Gson().fromJson(
                                        paging, PageInfo.class);
                                if (null != pageInfo) {
                                    if (!pageInfo.next) {
                                        list_order.onLoadMoreComplete(true);
                                    } else {
                                        list_order.onLoadMoreComplete(false);
                                    }
                                }
                            } else {
                                list_order.onLoadMoreComplete(true);
                            }
                        }
                        break;
                    // On failure the page counter is stepped back, but not below 1, so the next
                    // load-more asks for the same page again.
                    default:
                        if (currentPage > 1) {
                            currentPage--;
                        }
                        list_order.onLoadMoreComplete(false);
                        break;
                }
            }
        });

    }

    /**
     * Page 1 replaces all rows. Later pages are appended and the list jumps to the first new row.
     * For example, 10 rows plus 10 new rows gives position 20 minus 10, which is 10.
     */
    private void showlistinfo(final List<Order> temps, int page) {
        if (page > 1) {
            datas.addAll(temps);
            adapter.notifyDataSetChanged();
            if (datas.size() > 0) {
                // Posting defers the jump until the list has taken in the new rows from
                // notifyDataSetChanged.
                list_order.post(new Runnable() {

                    @Override
                    public void run() {
                        int positon = datas.size() - temps.size();
                        list_order.setSelection(positon);
                    }
                });

            }
        } else {
            datas.clear();
            datas.addAll(temps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds nothing beyond the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pull-to-refresh and every event subscriber below go through here: back to page 1, then
     * reload.
     */
    @Override
    public void OnRefresh() {
        currentPage = 1;
        method_getOrder();// 刷新列表
    }

    /**
     * Any post on this tag reloads the list; the string payload is ignored.
     */
    @Subscriber(tag = "tag_freshorder")
    private void rec_freshOrder(String s) {
        OnRefresh();
    }

    @Subscriber(tag = "login_suc")
    private void logfresh(String s) {
        Logger.i(TAG, "logfresh");
        // Reloads after login only when a user code is present, since the request sends it as
        // open_id.
        if (null != getCode()) {
            OnRefresh();
        }
    }

    /**
     * The page is advanced before the request; the failure branch in method_getOrder undoes it.
     */
    @Override
    public void OnLoadMore() {
        currentPage++;
        method_getOrder();

    }

    /**
     * Only changes the filter; unlike method_notify it does not reload, so the next refresh or
     * load applies it.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Untagged subscriber for an int event. It switches the filter type and reloads from the first
     * page.
     */
    @Subscriber
    private void method_notify(int type) {
        Logger.i(TAG, "method_notify");
        this.type = type;
        OnRefresh();
    }

    // 提交订单
    @Subscriber
    private void method_rec_submitorder(Order order) {
        // A submitted order is picked up by reloading from page 1, but only when a user code is
        // present.
        if (null != getCode()) {
            OnRefresh();
        }
    }
}
