/*
 * Shows one merchant's detail screen: its info, dishes, newest comment and a favourite star that
 * the user can toggle. onCreate takes the merchant id from the "data" extra or from the shared
 * CommParam temp slot, and initWidget then binds views and starts three MHandler requests whose
 * callbacks fill the views as responses arrive. Favourite state is kept twice, on the server
 * through save/delete requests and locally in the t_ad_collect table through BusinessDaoImpl;
 * iscollect and the star icon mirror both. Event-bus subscribers recheck the favourite after login
 * or favourite sync, and close the screen when an Order is posted.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.definewidget.scrollview_util.GridView_inScrollView;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.LoginActivity;
import com.galletor.yikouguo.view.order.Order;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

public class MerchantDetailActivity extends BaseActivity {

    private ImageLoader imageLoader;

    /**
     * Merchant shown and later handed to ordering and to the local favourite table; it is null
     * until set from the temp slot or by the detail response.
     */
    private Business business;
    private TextView mc_name;
    private TextView mc_price;
    private TextView mc_address;
    private TextView mc_time;
    private RatingBar mc_point;
    private TextView mc_discount;
    private ImageView img_mc;
    private ImageView img_discount;
    /**
     * Id sent with every request; it stays null if neither the extra nor the temp object supplied
     * it.
     */
    private String businessid;

    private LinearLayout ll_commentpices;
    private GridView_inScrollView gv_dishes;


    private CommonAdapter<Goods> likesadapter;
    /**
     * List instance owned by likesadapter, so it must be changed in place and never reassigned.
     */
    private List<Goods> likegoods = new ArrayList<Goods>();

    private RelativeLayout rl_assementarea;
    private TextView tv_goods_assement_num;


    private ImageView img_assement_heard;
    private TextView tv_assement_name;
    private TextView tv_assement_time;
    private TextView tv_assement_content;
    private RatingBar ratingBar_service;

    private TextView tv_mearchant_des_content;
    private TextView tv_nocoment;

    private BusinessDaoImpl businessDao_collect;
    /**
     * Local row matching this merchant and user; its nid is what a later unfavourite deletes by.
     */
    private Business business_collect;

    /**
     * True when a local favourite row exists; it picks between the save and delete endpoints.
     */
    private boolean iscollect = false;
    private ImageButton rightbutton;

    /**
     * The id is read before super.onCreate so it is ready for whatever the base class runs next.
     */
    protected void onCreate(Bundle savedInstanceState) {
        imageLoader = ImageLoader.getInstance();

        // With the extra, business stays null until the detail response arrives, so the first
        // showInfo call draws nothing.
        if (getIntent().hasExtra("data")) {
            businessid = getIntent().getStringExtra("data");
        } else {
            business = (Business) CommParam.getInstance().getTempObjec();
            if (business != null) {
                businessid = business.id;
            }
            // The temp slot is cleared right after reading, so one handed-over object is used by
            // one screen only.
            CommParam.getInstance().setTempObjec(null);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initHeaderBar() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(getString(R.string.mearchant_detail));
        findViewById(R.id.bar_left_button).setOnClickListener(this);
        // The stock right button is hidden and bar_right_button2 serves as the favourite star; its
        // clicks go to onClick.
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);

        rightbutton = (ImageButton) findViewById(R.id.bar_right_button2);
        rightbutton.setVisibility(View.VISIBLE);
        rightbutton.setOnTouchListener(BitmapUtil.TouchDark);
        rightbutton.setOnClickListener(this);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Every findViewById below needs this layout set first.
        setContentLayout(R.layout.activity_merchant_detail);
        mc_name = (TextView) findViewById(R.id.tv_marchantname);
        mc_price = (TextView) findViewById(R.id.tv_merchantprice_person);
        mc_address = (TextView) findViewById(R.id.tv_mearchantaddrees);
        mc_time = (TextView) findViewById(R.id.tv_mearchanttime);

        mc_point = (RatingBar) findViewById(R.id.ratingBar_service);
        // Display only, so the user cannot change the merchant rating.
        mc_point.setEnabled(false);
        mc_discount = (TextView) findViewById(R.id.tv_merchantdiscount);
        img_mc = (ImageView) findViewById(R.id.img_merchantImg);
        img_discount = (ImageView) findViewById(R.id.img_discount);


        tv_goods_assement_num = (TextView) findViewById(R.id.tv_goods_assement_num);

        rl_assementarea = (RelativeLayout) findViewById(R.id.rl_assementarea);

        img_assement_heard = (ImageView) findViewById(R.id.img_assement_heard);
        tv_assement_name = (TextView) findViewById(R.id.tv_assement_name);
        tv_assement_time = (TextView) findViewById(R.id.tv_assement_time);
        tv_assement_content = (TextView) findViewById(R.id.tv_assement_content);
        // A two-line preview; the full list opens from the comment area.
        tv_assement_content.setMaxLines(2);
        ratingBar_service = (RatingBar) findViewById(R.id.ratingBar_serviceComment);
        rl_assementarea.setOnClickListener(this);
        // Hidden until the top-comment request returns a comment.
        rl_assementarea.setVisibility(View.GONE);

        tv_goods_assement_num.setOnClickListener(this);

        ll_commentpices = (LinearLayout) findViewById(R.id.ll_dishes);


        gv_dishes = (GridView_inScrollView) findViewById(R.id.gv_dishes);
        // Each cell shows a dish name and image; the adapter reads likegoods directly.
        likesadapter = new CommonAdapter<Goods>(this, likegoods, R.layout.activity_merchant_likedish_item) {

            @Override
            public void convert(ViewHolder helper, Goods item) {
                TextView tv_name = helper.getView(R.id.tv_dishname);
                tv_name.setText(StringUtil.setStringArgument(item.name));

                ImageView img_dish = helper.getView(R.id.img_dishimg);

                // Image URLs are a fixed host prefix plus the item's icoPath; showInfo and
                // showComment build theirs the same way.
                imageLoader.displayImage("http://img.example/" + item.icoPath, img_dish, InitAppliction.getInstance().getOptions());
            }

        };
        gv_dishes.setAdapter(likesadapter);

        findViewById(R.id.btn_order).setOnClickListener(this);

        tv_mearchant_des_content = (TextView) findViewById(R.id.tv_mearchant_des_content);
        findViewById(R.id.tv_merchant_des).setOnClickListener(this);

        tv_nocoment = (TextView) findViewById(R.id.tv_nocomment);


        // IsCollect sets the star icon, so it relies on rightbutton having been bound by
        // initHeaderBar.
        IsCollect();

        // Draws the handed-over merchant at once; the detail request below redraws it with server
        // data.
        showInfo();

        // The three requests complete in any order, and each callback updates only its own views.
        method_merchantDetail();
        method_merchantLikeGoods();

        method_getTopComment();
    }

    /**
     * Only runs for a logged-in user: from initWidget, and again after the star sent a signed-out
     * user to log in, on "login_suc" and once that user's favourites are stored.
     */
    private void IsCollect() {
        if (CommParam.getInstance().getUserInfo() != null) {
            businessDao_collect = new BusinessDaoImpl(this);
            // Matches on both merchant id and current user id, so another user's favourites on the
            // same device don't count.
            List<Business> collect_business = businessDao_collect.rawQuery("select * from t_ad_collect where id=? and uid=?", new String[]{businessid, getUserInfo().getId()});
            // Any matching row means favourited; the first is kept for its nid.
            if (collect_business.size() > 0) {
                business_collect = collect_business.get(0);
                iscollect = true;
                rightbutton.setImageResource(R.mipmap.my_collection_cl);
            } else {
                iscollect = false;
                rightbutton.setImageResource(R.mipmap.my_collection);


            }
        }
    }

    // 显示商家信息
    private void showInfo() {
        if (business != null) {
            mc_name.setText(StringUtil.setStringArgument(business.name));
            // Appending "" turns the consumption level into text for the formatted price string.
            String price = business.consumptionLevel + "";
            String showprice = String.format(getString(R.string.merchant_consume_price), price);
            mc_price.setText(showprice);

            mc_address.setText(StringUtil.setStringArgument(business.address));
            String time = String.format(getString(R.string.merchant_businesstimeT), business.deliveryStartTime + "", business.deliveryEndTime + "");
            mc_time.setText(time);

            //好评5分制
            mc_point = (RatingBar) findViewById(R.id.ratingBar_service);
            mc_point.setEnabled(false);
            // The percentage is divided by 20 to fit a five-star bar, e.g. 80 gives 4 stars.
            mc_point.setRating(business.favourableComment / 20);
            imageLoader.displayImage("http://img.example/" + business.icoPath, img_mc, InitAppliction.getInstance().getOptions());

            // A discount of 85 gives 8.5, shown with the discount suffix; 100 or more gives 10 or
            // above and the text is hidden.
            float discount = (float) business.discount / 10;
            if (discount < 10) {
                img_discount.setVisibility(View.VISIBLE);
                String showdiscount = StringUtil.getOneDecimalFromString(discount);
                mc_discount.setText(showdiscount + getString(R.string.discount));
                mc_discount.setVisibility(View.VISIBLE);
            } else {
                mc_discount.setVisibility(View.GONE);
            }


            // The same percentage is shown as text with "%" appended.
            String favourablecomment = String.format(getString(R.string.consume_assement), business.favourableComment + "%");
            tv_goods_assement_num.setText(favourablecomment);


            tv_mearchant_des_content.setText(business.introduce);

        }
    }

    // 商家最新评论
    private void showComment(Business_Comment comment) {
        // With no user the avatar and name keep what they had before.
        if (comment.user != null) {
            User user = comment.user;

            ImageLoader.getInstance().displayImage("http://img.example/" + user.getHeadPath(), img_assement_heard, InitAppliction.getInstance().getOptions());
            tv_assement_name.setText(StringUtil.setStringArgument(user.getName()));
        }
        String commenttime = DateFormat.getDateForSeconds(comment.createTime, getString(R.string.dateformat44));
        tv_assement_time.setText(commenttime);

        tv_assement_content.setText(StringUtil.setStringArgument(comment.comment));

        // Used as is, unlike the merchant rating in showInfo, which is divided by 20.
        ratingBar_service.setRating(comment.favourableComment);
        ratingBar_service.setEnabled(false);

        if (comment.comment_Images != null && comment.comment_Images.size() > 0) {
            // Old images are removed first so repeated calls don't stack them.
            ll_commentpices.removeAllViews();
            ll_commentpices.setVisibility(View.VISIBLE);
            for (Comment_Images images : comment.comment_Images) {
                // Each image is a 55dp square converted to pixels for this screen.
                ImageView view = HelperUtil.createImageview(this, SystemUtil.dip2px(this, 55), SystemUtil.dip2px(this, 55));
                String url = "http://img.example/" + images.path;
                // The URL is stored on the view as its tag; nothing in this class reads it.
                view.setTag(url);
                ImageLoader.getInstance().displayImage(url, view, InitAppliction.getInstance().getOptions());
                ll_commentpices.addView(view);

            }
        } else {
            ll_commentpices.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        // Cases that need a new screen set intent, which is started once at the end with the
        // slide-in animation; cases that return skip that.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.bar_right_button2:
                // A signed-out tap only opens login; the "login_suc" subscriber later rechecks the
                // favourite.
                if (CommParam.getInstance().getUid() == null) {
                    HelperUtil.startLoginActivity(this);
                    return;
                } else {
                    method_collect_handle();
                }
                break;
            case R.id.rl_assementarea:
            case R.id.tv_goods_assement_num:// 查看全部评价
                intent = new Intent(this, AssessmentActivity.class);
                intent.putExtra("data", businessid);
                break;
            case R.id.btn_order:// 下单去  订餐

                // Ordering needs both the uid and the user info; missing either opens login with
                // istomain false.
                if (CommParam.getInstance().getUid() == null || CommParam.getInstance().getUserInfo() == null) {
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("istomain", false);
                } else {
                    intent = new Intent(this, OrderDishActivity.class);
                    // The merchant goes through the same temp slot that onCreate reads; it may
                    // still be null if no merchant data has been loaded yet.
                    CommParam.getInstance().setTempObjec(business);
                }

                break;
            case R.id.tv_merchant_des:
                // The intro text toggles between shown and hidden on each tap.
                if (tv_mearchant_des_content.isShown()) {
                    tv_mearchant_des_content.setVisibility(View.GONE);
                } else {
                    tv_mearchant_des_content.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bar_left_button:
                finish();
                return;
            default:
                break;
        }
        if (null != intent) {
            AnimationUtil.startAnimation(this, intent, R.anim.transalte_right_in,
                    R.anim.keep);
        }
    }


    // 1->商家详情
    private void method_merchantDetail() {
        RequestParams params = new RequestParams();
        // Concatenating with "" sends the text "null" when no id was found.
        params.add("business_id", "" + businessid);
        new MHandler(this, "Android/Business/get.do", params, false, null, null, true, false,
                new MHandler.DataCallBack() {
                    @Override
                    public void returnMessage(Message message) {

                        // Only code 0 is handled; other codes leave the screen as it was.
                        switch (message.what) {
                            case 0:

                                Bundle bundle = message.getData();
                                if (bundle != null) {

                                    String data = bundle.getString("data");
                                    // An empty body or "0" counts as no merchant, and the old data
                                    // stays.
                                    if (data != null && !data.equals("") && !data.equals("0")) {

                                        Gson gson = new Gson();
                                        Business mybusiness = gson.fromJson(data, Business.class);
                                        if (mybusiness != null) {
                                            // Replacing business also changes what ordering and
                                            // the favourite callback use later.
                                            business = mybusiness;
                                            showInfo();
                                        }
                                    }
                                }

                                break;
                        }
                    }
                });

    }

    // 2->菜肴详情
    private void method_merchantLikeGoods() {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = new RequestParams();
        params.add("business_id", "" + businessid);

        new MHandler(this, "Android/Business/selectLikeGoods.do", params, false, null, null, true, false,
                new MHandler.DataCallBack() {
                    @Override
                    public void returnMessage(Message message) {
                        // The loading dialog closes on every result, before the code is checked.
                        dialog.dismiss();
                        switch (message.what) {
                            case 0:

                                Bundle bundle = message.getData();
                                if (bundle != null) {

                                    String data = bundle.getString("data");
                                    if (data != null && !data.equals("") && !data.equals("0")) {

                                        Gson gson = new Gson();
                                        ArrayList<Goods> goodses = gson.fromJson(data, new TypeToken<List<Goods>>() {
                                        }.getType());
                                        if (goodses != null) {
                                            // The shared list is cleared and refilled in place so
                                            // the adapter sees the new dishes.
                                            likegoods.clear();
                                            likegoods.addAll(goodses);
                                            likesadapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

    }

    // 收藏
    private void method_collect_handle() {
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = new RequestParams();
        // The server identifies the user by uid as open_id.
        params.add("open_id", CommParam.getInstance().getUid());
        params.add("business_id", "" + businessid);
        String methodname = "Android/CollectionBusiness/save.do";
        // The endpoint follows the current state: save when not yet favourited, delete when it is.
        if (iscollect) {
            methodname = "Android/CollectionBusiness/delete.do";
        }


        new MHandler(this, methodname, params, false, null, null, true, false,
                new MHandler.DataCallBack() {
                    @Override
                    public void returnMessage(Message message) {
                        dialog.dismiss();
                        switch (message.what) {
                            case 0:

                                Bundle bundle = message.getData();
                                // Any server message is shown before the local state changes.
                                if (bundle.containsKey("msg")) {
                                    String msg = bundle.getString("msg");
                                    showToast(msg);
                                }
                                // On save the merchant is stored locally with the user id, and the
                                // row id from the insert becomes its nid so a later delete can
                                // find it.
                                if (!iscollect) {
                                    business.setUid(getUserInfo().getId());
                                    long id = businessDao_collect.insert(business);
                                    business.setNid((int) id);

                                    business_collect = business;
                                    rightbutton.setImageResource(R.mipmap.my_collection_cl);
                                    iscollect = true;
                                } else {
                                    // On delete the local row is removed by the nid stored when it
                                    // was saved or loaded in IsCollect.
                                    businessDao_collect.delete(business_collect.getNid());
                                    rightbutton.setImageResource(R.mipmap.my_collection);
                                    iscollect = false;
                                    business_collect = null;
                                }
                                break;
                        }
                    }
                });
    }

    // 第一条数据
    private void method_getTopComment() {
        // Without an id no request is made, and the comment area stays hidden.
        if (businessid != null) {

            RequestParams params = new RequestParams();
            params.add("business_id", "" + businessid);
            new MHandler(this, "Android/Business/selectBusiness_CommentTop.do", params, false, null, null, false, false,
                    new MHandler.DataCallBack() {
                        @Override
                        public void returnMessage(Message message) {
                            switch (message.what) {
                                case 0:
                                    String data = message.getData().getString("data");
                                    // Unlike the other requests, "0" is not treated as empty here.
                                    if (data != null && !data.equals("")) {
                                        Gson gson = new Gson();
                                        Business_Comment comment = gson.fromJson(data, Business_Comment.class);
                                        // A null result from Gson changes nothing on screen.
                                        if (comment != null) {
                                            rl_assementarea.setVisibility(View.VISIBLE);
                                            tv_nocoment.setVisibility(View.GONE);
                                            showComment(comment);
                                        }
                                    } else {
                                        rl_assementarea.setVisibility(View.GONE);
                                        tv_nocoment.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                // Any failure code shows the no-comment text in place of the
                                // comment area.
                                default:
                                    rl_assementarea.setVisibility(View.GONE);
                                    tv_nocoment.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    });

        }
    }


    /**
     * The event bus finds these private methods by their annotation; the posted string is ignored.
     */
    @Subscriber(tag = "login_suc")
    private void rec_login(String s) {
        IsCollect();
    }

    /**
     * The posted list is ignored; the local table is queried again.
     */
    @Subscriber(tag = "tag_collect")
    private void rec_collect(List<Business> collected) {
        IsCollect();
    }

    /**
     * Untagged, so any posted Order closes this screen once an order has been placed.
     */
    @Subscriber
    private void rec_sendorder(Order order) {

        finish();
    }
}
