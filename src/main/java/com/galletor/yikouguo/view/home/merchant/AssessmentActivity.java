/*
 * Shows a paged list of customer comments for one business, whose id arrives as the "data" intent
 * extra. initHeaderBar creates the Gson parser and image loader, which the row adapter and the
 * response callback later use. initWidget builds the adapter over the shared datas list and starts
 * the first request. Pull-to-refresh resets currentPage to 1, and load-more raises it; both then
 * call method_getCommentList. Its callback passes each parsed page to showlistinfo, which replaces
 * or extends datas, and reads the page info to decide whether load-more stays open.
 */
package com.galletor.yikouguo.view.home.merchant;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.definewidget.RoundImageView;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.adapter.CommonAdapter;
import com.galletor.yikouguo.view.adapter.ViewHolder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AssessmentActivity extends BaseActivity implements RefreshListView.IOnLoadMoreListener, RefreshListView.IOnRefreshListener
{

    private RefreshListView list_assessment;// 评论列表
    /**
     * The adapter is built over this same list object, so showlistinfo changes it in place and
     * then notifies the adapter rather than swapping in a new list.
     */
    private List<Business_Comment> datas = new ArrayList<Business_Comment>();
    private CommonAdapter adapter;
    /**
     * A 1-based page number sent as "page". OnLoadMore raises it before the request, and a failed
     * response lowers it again.
     */
    private int currentPage = 1;
    private ImageLoader imageLoader;
    /**
     * Stays null when the intent has no usable extra; method_getCommentList then sends nothing.
     */
    private String businessid;
    private Gson gson;

    @Override
    public void initHeaderBar()
    {
        super.initHeaderBar();
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.comment_list);
        findViewById(R.id.bar_left_button).setOnClickListener(this);
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);
        gson = new Gson();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void initWidget()
    {
        setContentLayout(R.layout.fresh_listview);
        list_assessment = (RefreshListView) findViewById(R.id.listview_order);
        adapter = new CommonAdapter<Business_Comment>(this, datas, R.layout.activity_merchant_assessment)
        {
            @Override
            public void convert(ViewHolder helper, final Business_Comment item)
            {
                RoundImageView img_assement_heard = (RoundImageView) helper.getView(R.id.img_assement_heard);
                TextView tv_assement_name = (TextView) helper.getView(R.id.tv_assement_name);
                TextView tv_assement_time = (TextView) helper.getView(R.id.tv_assement_time);
                TextView tv_assement_content = (TextView) helper.getView(R.id.tv_assement_content);
                RatingBar ratingBar_service = (RatingBar) helper.getView(R.id.ratingBar_serviceComment);
                final LinearLayout ll_commentpices = (LinearLayout) helper.getView(R.id.ll_dishes);
                // Rows are recycled, so a comment without a user clears the avatar (null URL) and
                // blanks the name; otherwise a reused row would keep the previous comment's
                // author.
                if (item.user != null)
                {
                    User user = item.user;
                    imageLoader.displayImage("http://app.example/" + user.getHeadPath()
                            , img_assement_heard, InitAppliction.getInstance().getOptions());
                    tv_assement_name.setText(StringUtil.setStringArgument(user.getName()));
                } else
                {
                    imageLoader.displayImage(null, img_assement_heard, InitAppliction.getInstance().getOptions());
                    tv_assement_name.setText("");
                }
                // createTime is formatted with the dateformat44 pattern string resource.
                String commenttime = DateFormat.getDateForSeconds(item.createTime,
                        getString(R.string.dateformat44));
                tv_assement_time.setText(commenttime);
                tv_assement_content.setText(StringUtil.setStringArgument(item.comment));
                // The integer score fills the stars, and disabling the bar makes it display-only.
                ratingBar_service.setRating(item.favourableComment);
                ratingBar_service.setEnabled(false);
                if (item.comment_Images != null && item.comment_Images.size() > 0)
                {
                    // Earlier thumbnails are removed first because the row may be recycled;
                    // without this, images from a previous comment would pile up in the strip.
                    ll_commentpices.removeAllViews();
                    ll_commentpices.setVisibility(View.VISIBLE);
                    for (Comment_Images images : item.comment_Images)
                    {
                        // Each thumbnail is built 75dp square and loaded from the fixed URL prefix
                        // plus the image path. no_pic is passed for every placeholder state, along
                        // with an 80dp size.
                        ImageView img = HelperUtil.createImageview(AssessmentActivity.this,
                                SystemUtil.dip2px(AssessmentActivity.this,75),
                                SystemUtil.dip2px(AssessmentActivity.this,75));
                        String url = "http://app.example/" + images.path;
                        img.setTag(url);
                        ImageLoader
                                .getInstance()
                                .loadImage(
                                        url,
                                        InitAppliction.getInstance().getOptions(),
                                        new BitmapUtil.ImageLoadingListener_ClickShowImg(img,
                                                R.mipmap.no_pic,
                                                R.mipmap.no_pic,
                                                R.mipmap.no_pic,
                                                SystemUtil.dip2px(AssessmentActivity.this,80)
                                        ));
                        ll_commentpices.addView(img);
                    }
                }else
                {
                    // Hidden when the comment has no images, so a recycled row shows no stale
                    // strip.
                    ll_commentpices.setVisibility(View.GONE);
                }
            }
        };
        list_assessment.setOnRefreshListener(this);
        list_assessment.setOnLoadMoreListener(this);
        list_assessment.setAdapter(adapter);
        // The first load runs only when the extra exists and is non-null; otherwise the list stays
        // empty and refresh sends nothing.
        if (getIntent().hasExtra("data"))
        {
            businessid = getIntent().getStringExtra("data");
            if (businessid != null)
                method_getCommentList();
        }
    }

    @Override
    public void OnLoadMore()
    {
        // The page is raised before the request goes out. If the request fails, the callback steps
        // it back, so the next load-more asks for the same page again.
        currentPage++;
        method_getCommentList();
    }

    @Override
    public void OnRefresh()
    {
        currentPage = 1;
        method_getCommentList();
    }

    private void method_getCommentList()
    {
        if (businessid != null)
        {
            // A blocking loading dialog is shown for each request and dismissed at the start of
            // its callback.
            final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
            RequestParams params = new RequestParams();
            params.add("business_id", businessid);
            // Ten comments are asked for per page.
            params.add("rows", "10");
            params.add("page", currentPage + "");
            new MHandler(this, "Android/Business/selectBusiness_Comment.do", params, false, null, null,
                    false, false, new MHandler.DataCallBack()
            {
                @Override
                public void returnMessage(Message message)
                {
                    // The refresh indicator is ended for every response, success or failure,
                    // before the result is examined.
                    list_assessment.onRefreshComplete();
                    if (dialog != null)
                        dialog.dismiss();
                    // A what value of 0 is handled as success. Every other value takes the default
                    // branch.
                    switch (message.what)
                    {
                        case 0:
                            Bundle bundle = message.getData();
                            if (bundle != null)
                            {
                                String data = bundle.getString("data");
                                // Empty or missing data leaves the current rows untouched, though
                                // the page info below is still applied.
                                if (data != null && !data.equals(""))
                                {
                                    List<Business_Comment> temps = gson.fromJson(data, new TypeToken<List<Business_Comment>>()
                                    {
                                    }.getType());
                                    if (temps != null)
                                        showlistinfo(temps, currentPage);
                                }
                                // A false next flag, or a response without page info, closes
                                // load-more by passing true. A true next flag keeps it open.
                                if (bundle.containsKey("page"))// 表示分页
                                {
                                    String paging = bundle.getString("page");
                                    PageInfo pageInfo = new Gson().fromJson(paging, PageInfo.class);
                                    if (pageInfo != null)
                                    {
                                        if (pageInfo.next)
                                            list_assessment.onLoadMoreComplete(false);// 还有下一页
                                        else
                                            list_assessment.onLoadMoreComplete(true);// 没有数据了
                                    }
                                } else
                                    list_assessment.onLoadMoreComplete(true);// 没有数据了
                            }
                            break;
                        default:
                            // On failure the page is rolled back, but never below 1, and load-more
                            // is reopened for a retry. For example, a failed request for page 3
                            // sets currentPage back to 2, so the next load-more asks for page 3
                            // again.
                            if (currentPage > 1)
                                currentPage -= 1;
                            list_assessment.onLoadMoreComplete(false);// 还有下一页
                            break;
                    }
                }
            });
        }
    }

    /**
     * page is currentPage as read when the response arrives. Page 1 replaces the rows, and any
     * higher page appends them.
     */
    private void showlistinfo(final List<Business_Comment> temps, int page)
    {
        if (page > 1)
        {
            datas.addAll(temps);
            adapter.notifyDataSetChanged();
            // After appending, the list jumps to the first new row. For example, 10 existing rows
            // plus 10 new ones gives 20 rows and selection 10. The jump is posted so it runs after
            // the list has taken in the new data.
            if (datas.size() > 0)
                list_assessment.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        list_assessment.setSelection(datas.size() - temps.size());
                    }
                });
        } else
        {
            datas.clear();
            datas.addAll(temps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the back button, registered in initHeaderBar, is handled; it closes the screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bar_left_button:
                AssessmentActivity.this.finish();
                break;
        }
    }
}
