/*
 * Shows the launch screen and then moves on to the main activity. The screen is either a one-page
 * guide with dot indicators and an open button, or a single splash image. initWidget builds the
 * views through initADData, which also starts background work: an advert image saved as
 * welcome.jpg, operating categories, and the site list when the local table is empty. On the
 * splash path a GETDATA message reaches MyHandler, which runs checkUserInfo once; that starts an
 * auto-login and posts MyThread one second later. The flags isjump and isfinish are shared by the
 * login callback and MyThread, so the main activity opens only once both the login answer (or the
 * lack of a saved name) and the delay have happened.
 */
package com.galletor.yikouguo.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.AD;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.dao.SiteDaoImpl;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.FileUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.adapter.AllViewPagerAdapter;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private ViewPager viewPager;
    private Button btn_open;
    /**
     * Guide pages for the guide branch; its length also fixes the last page index (ids.length - 1)
     * that onPageSelected compares against, which is 0 for this single entry.
     */
    private int[] ids = {R.drawable.logo};
    /**
     * Image used when the splash branch finds no saved welcome.jpg.
     */
    private int[] ids2 = {R.mipmap.ic_launcher};
    /**
     * Pages handed to AllViewPagerAdapter; initImage makes one dot per entry, so this list must be
     * filled before initImage runs.
     */
    private List<View> guides = new ArrayList<>();
    private LinearLayout circlelayout; // 圆点布局
    private ImageView[] circleimageViews; // 圆点图片组
    /**
     * Previously selected page, read by onPageSelected to detect leaving the last page.
     */
    private int curPos = 0; // 初始位置为0
    /**
     * handleMessage switches on these values together with GETDATA. They must stay distinct, because
     * any other value reaches the default case, which opens the main activity.
     */
    private static final int TO_THE_END = 4368; // 显示
    private static final int LEAVE_FROM_END = 4369; // 隐藏

    /**
     * Created with the activity, so it exists before initADData sends GETDATA from onCreate.
     */
    private MyHandler handler = new MyHandler(this);
    private SharedPreferences base_share, use_share;
    /**
     * Cleared after the first GETDATA so checkUserInfo, and with it the auto-login, runs once.
     */
    boolean isfirst = true;
    /**
     * Set by MyThread when the one-second delay ends.
     */
    boolean isfinish = false;
    /**
     * Set when the login callback returns or when no user name is saved; whichever of isjump and
     * isfinish is set last opens the main activity.
     */
    boolean isjump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        initWidget();
    }

    private void initWidget() {
        btn_open = (Button) findViewById(R.id.btn_open);
        btn_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing "1" sends the next launch down the guide branch of initADData instead of
                // the splash branch.
                SharedUtil.commitInfo(base_share, "is_first", "1");
                HelperUtil.startMainActivity(WelcomeActivity.this);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.contentPager);
        circlelayout = (LinearLayout) findViewById(R.id.circle_images);
        // initADData may fill circleimageViews through initImage; the splash branch leaves it
        // null, which the listener's guard turns into a no-op.
        initADData();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guard: the array is null on the splash branch, and a position past the dots
                // would index beyond it.
                if (circleimageViews != null && circleimageViews.length > position) {
                    for (int i = 0; i < circleimageViews.length; i++) {
                        if (position != i) {
                            circleimageViews[i].setBackgroundResource(R.drawable.circle_lightwhite);
                        } else { // 高亮设置
                            circleimageViews[position].setBackgroundResource(R.drawable.circle_white);
                            // 判断是否滑动到末尾 若到则显示按钮
                        }
                        // Example with ids of length 1: landing on page 0 sends TO_THE_END to show
                        // btn_open; moving away while curPos is 0 sends LEAVE_FROM_END after 100
                        // ms to hide it.
                        if (position == ids.length - 1)
                            handler.sendEmptyMessage(TO_THE_END);
                        else if (curPos == ids.length - 1) // 只显示 一次
                            handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
                        // Updated after the check above, which needs the page being left.
                        curPos = position;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * A non-empty "is_first" value (set to "1" by btn_open) selects the guide pages with dots, and
     * leaves navigation to btn_open. An empty value shows one full-screen image and sends message
     * GETDATA, which starts the timed auto-login flow.
     */
    private void initADData() {
        // Loaded here because initADData is the first reader; the click listener and the
        // method_area callback later use this same instance.
        if (base_share == null)
            base_share = getSharedPreferences("base_share", MODE_PRIVATE);
        if (!base_share.getString("is_first", "").equals("")) {
            for (int id : ids) {
                ImageView iv = new ImageView(this);//创建一个imageview
                iv.setBackgroundResource(id);//设置资源
                // WRAP_CONTENT with CENTER shows the logo at its own size in the middle of the
                // page.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                guides.add(iv);//加入数组
            }
            AllViewPagerAdapter adapter = new AllViewPagerAdapter(WelcomeActivity.this, guides);
            viewPager.setAdapter(adapter);
            initImage();
        } else {
            FileUtil fileUtil = new FileUtil();
            File welcomeFile = null;
            try {
                // Only the exists() check below decides whether a saved advert image is shown.
                welcomeFile = fileUtil.CreateSDFile("/YIkouGuo/pic/welcome.jpg");
                if (welcomeFile.exists()) {
                    Bitmap bitmap = BitmapUtil.getBitmapFromPath(welcomeFile.getPath());
                    ImageView iv = new ImageView(WelcomeActivity.this);//创建一个imageview
                    iv.setImageBitmap(bitmap);//设置资源
                    // MATCH_PARENT with CENTER_CROP fills the screen, cropping the picture while
                    // keeping its aspect ratio.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(params);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    guides.add(iv);//加入数组
                    AllViewPagerAdapter adapter = new AllViewPagerAdapter(WelcomeActivity.this, guides);
                    viewPager.setAdapter(adapter);
                    // Message GETDATA runs checkUserInfo only once, because MyHandler clears isfirst
                    // after the first one.
                    handler.sendEmptyMessage(FinalVarible.GETDATA);//第一次安装，直接进入应用
                } else {
                    // Clearing welcomeFile sends a missing welcome.jpg, or a failure to create it, to
                    // the launcher-icon fallback below.
                    welcomeFile = null;
                }

            } catch (IOException e) {
                // Falls through to the launcher-icon fallback below.
                e.printStackTrace();
                welcomeFile = null;
            }
            // Reached when no saved image was shown; GETDATA is sent here as well, so both splash
            // outcomes continue to the login check.
            if (welcomeFile == null) {
                for (int id : ids2) {
                    ImageView iv = new ImageView(this);//创建一个imageview
                    iv.setImageResource(id);//设置资源
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iv.setLayoutParams(params);
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    guides.add(iv);//加入数组
                }
                AllViewPagerAdapter adapter = new AllViewPagerAdapter(WelcomeActivity.this, guides);
                viewPager.setAdapter(adapter);
                handler.sendEmptyMessage(FinalVarible.GETDATA);//第一次安装，直接进入应用
            }
        }
        // These calls run on both branches; method_area only issues a request when the site table
        // is empty.
        method_getAd();//获取广告数据

        HttpMethodUtil.method_getcategory(this, base_share);//运营分类

        method_area();

    }
    public void method_getAd() {

        // Requests the advert pictures; only message 0 is handled and other codes are ignored.
        new MHandler(this, "Android/Pic/select/1/All.do", null, false, null, null, false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(final Message message) {
                switch (message.what) {
                    case 0:
                        // Parsing and loadImageSync run on a new thread, since the synchronous
                        // image load blocks until the download ends.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = message.getData();
                                String datas = bundle.getString("data");
                                if (datas != null) {
                                    ArrayList<AD> ades = new Gson().fromJson(datas, new TypeToken<List<AD>>() {
                                    }.getType());
                                    if (ades != null && ades.size() > 0) {
                                        // Only the first advert is used; its linkUrl is appended
                                        // to the image host to form the download address.
                                        String linkUrl = ades.get(0).getLinkUrl();
                                        ImageLoader imageLoader = ImageLoader.getInstance();
                                        Bitmap bitmap = imageLoader.loadImageSync("http://images.example/" + linkUrl);
                                        FileUtil file_util = new FileUtil();
                                        // Saved under the name welcome.jpg, the name the splash
                                        // branch of initADData looks for on a later launch.
                                        file_util.writeBitmapToSD("welcome.jpg", bitmap);
                                    }
                                }
                            }
                        }).start();
                        break;
                }
            }
        });
    }
    private void method_area() {
        final SiteDaoImpl siteDao = new SiteDaoImpl(this);
        List<Site> sites = siteDao.find();
        // Sites are fetched only when the local table is empty; clearData empties t_site first so
        // the inserts start from a blank table.
        if (sites == null || sites.size() <= 0) {
            DBUtil.clearData(this, siteDao, "t_site", null);
            new MHandler(this, "Android/Site/select/3/All.do", null, false, null, null, false, false, new MHandler.DataCallBack() {
                @Override
                public void returnMessage(Message message) {
                    switch (message.what) {
                        case 0:
                            Bundle bundle = message.getData();
                            String datas = bundle.getString("data");
                            if (datas != null) {
                                String data = bundle.getString("data");
                                if (data != null && !data.equals("")) {
                                    ArrayList<Site> sites = new Gson().fromJson(data, new TypeToken<List<Site>>() {
                                    }.getType());
                                    if (sites != null && sites.size() > 0) {
                                        for (Site site : sites) {
                                            // Copies index into indexs on each site before it is
                                            // stored.
                                            site.indexs = site.index;
                                            siteDao.insert(site);
                                        }
                                        // The first site in the reply becomes the current site,
                                        // and its JSON is kept under "location" in base_share.
                                        CommParam.getInstance().setCurrent_site(sites.get(0));
                                        SharedUtil.commitInfo(base_share, "location", new Gson().toJson(CommParam.getInstance().getCurrent_site()));
                                    }
                                }
                            }
                            break;
                    }
                }
            });
        }
    }
    public void initImage() {
        // Rebuilt from guides on each call; removeAllViews keeps repeated calls from stacking
        // extra dots.
        circleimageViews = new ImageView[guides.size()];
        circlelayout.removeAllViews();
        for (int i = 0; i < guides.size(); i++) {
            ImageView imageView = new ImageView(WelcomeActivity.this);
            // Dots are 15 dp square with 5 dp side margins, converted to pixels for the screen
            // density.
            int dotSize = SystemUtil.dip2px(WelcomeActivity.this, 15.0F);
            int dotMargin = SystemUtil.dip2px(WelcomeActivity.this, 5.0F);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            layoutParams.setMargins(dotMargin, 0, dotMargin, 0);
            imageView.setLayoutParams(layoutParams);
            circleimageViews[i] = imageView;
            // Dot 0 starts highlighted to match the first page.
            if (i == 0) {
                circleimageViews[i].setBackgroundResource(R.drawable.circle_white); // 默认选中第0页（即选中第一个点）
            } else {
                circleimageViews[i].setBackgroundResource(R.drawable.circle_lightwhite);
            }
            circlelayout.addView(circleimageViews[i]);
        }
    }
    private void checkUserInfo() {
        // The stored name and password are both read through getAESInfo.
        use_share = this.getSharedPreferences("user_share", MODE_PRIVATE);
        String name = SharedUtil.getAESInfo(use_share, "current_username");
        // Created before either branch posts it, so onDestroy and the login callback remove the
        // same instance that was posted.
        myThread = new MyThread();
        if (!name.equals("")) {
            String pwd = SharedUtil.getAESInfo(use_share, "current_pwd");
            method_autologin(name, pwd, use_share);
            handler.postDelayed(myThread, 1000);
        } else {
            // With no saved name there is nothing to wait for, so MyThread opens the main activity
            // as soon as its delay ends.
            isjump = true;
            handler.postDelayed(myThread, 1000);
        }
    }
    private void method_autologin(final String name, final String pwd, final SharedPreferences user_share) {
        Logger.i(TAG, "method_autologin");
        // Credentials are sent as the form fields phoneNum and password.
        RequestParams params = new RequestParams();
        params.add("phoneNum", name);
        params.add("password", pwd);
        new MHandler(this, "Android/Login/normal.do", params, false, user_share, "user_detail", true, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                switch (message.what) {
                    case 0:
                        Bundle bundle = message.getData();
                        if (bundle != null) {
                            String datainfo = bundle.getString("data");
                            try {
                                JSONObject jsonObject = new JSONObject(datainfo);
                                // openId is stored encrypted, set as the uid in CommParam and used
                                // to fetch business data.
                                if (jsonObject.has("openId")) {
                                    String openId = jsonObject.getString("openId");
                                    SharedUtil.commitAESInfo(user_share, "openId", openId);
                                    CommParam.getInstance().setUid(openId);
                                    //方法数据分装
                                    HttpMethodUtil.method_CollectBusiness(WelcomeActivity.this, openId);

                                }
                                if (jsonObject.has("user")) {
                                    // The user object is kept as text together with pwd through
                                    // saveUserInfo.
                                    String userinfo = jsonObject.get("user").toString();
                                    if (userinfo != null && !userinfo.equals("")) {

                                        HelperUtil.saveUserInfo(user_share, pwd, userinfo);
                                    }
                                }
                                // The message service starts only after the JSON parsed; a
                                // JSONException skips it.
                                HelperUtil.startMsgService(WelcomeActivity.this);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                // Runs for every reply code, so a failed login still lets the splash continue.
                // Example: a reply at 300 ms finds isfinish false and leaves the jump to MyThread
                // at 1000 ms; a reply at 2500 ms finds isfinish true and opens the main activity
                // itself.
                WelcomeActivity.this.isjump = true;
                if (WelcomeActivity.this.isfinish) {
                    WelcomeActivity.this.handler.removeCallbacks(myThread);
                    HelperUtil.startMainActivity(WelcomeActivity.this);
                }
            }
        },true);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the splash delay must not open the main screen afterwards.
        handler.removeCallbacks(myThread);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition animation is applied right after super.finish, on every finish of this
        // screen.
        AnimationUtil.finishAnimation(this, R.anim.transalte_bottom_in, R.anim.transalte_top_out);
    }
    private MyThread myThread;
    /**
     * Posted to handler rather than started as a thread, so run executes on the handler's looper
     * thread.
     */
    class MyThread implements Runnable { // thread
        @Override
        public void run() {
            // Marks the delay as over even while login is pending, so the later login callback can
            // do the jump.
            WelcomeActivity.this.isfinish = true;

            if (WelcomeActivity.this.isjump) {
                HelperUtil.startMainActivity(WelcomeActivity.this);
            }
        }
    }

    /**
     * Static with a weak reference so queued messages and delayed posts do not hold the activity
     * itself.
     */
    static class MyHandler extends Handler {
        WeakReference<WelcomeActivity> mActivity;

        MyHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<WelcomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity theActivity = mActivity.get();
            switch (msg.what) {
                case FinalVarible.GETDATA://第一次加载数据
                    // isfirst stops a second GETDATA from starting another login.
                    if (theActivity.isfirst) {
                        Logger.i(TAG, "getdata_handler");
                        theActivity.checkUserInfo();
                        theActivity.isfirst = false;
                    }
                    break;
                case TO_THE_END: //显示
                    theActivity.btn_open.setVisibility(View.VISIBLE);
                    break;
                case LEAVE_FROM_END: //隐藏
                    theActivity.btn_open.setVisibility(View.GONE);
                    break;
                default:
                    HelperUtil.startMainActivity(theActivity);
                    break;
            }
        }
    }
}
