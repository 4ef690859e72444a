/*
 * Hosts three tab screens (home, orders, mine) as fragments in one container, switching them by
 * hiding every existing fragment and then showing or first adding the chosen one. The static value
 * holds the current tab index, and tab taps, login results, bus events and re-creation all route
 * through setTabSelection with it. Tapping the orders tab with no logged-in user opens login and
 * parks the wanted tab in login_tab, which a later User event or activity result turns into the
 * selection. It also tracks screen on/off, warns when there is no network, and loads the saved
 * site into the shared parameters.
 */
package com.galletor.yikouguo.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.OnFunctionListener;
import com.galletor.yikouguo.tools.ScreenObservice;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.home.HomeFragment;
import com.galletor.yikouguo.view.my.MyFragment;
import com.galletor.yikouguo.view.my.account.pay.Fiap;
import com.galletor.yikouguo.view.order.OrderFragment;
import com.loopj.android.http.RequestParams;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class MainActivity extends Activity implements OnFunctionListener {
    private static final String TAG = "MainActivity";
    // 0:home;1:order;2:mine;
    public static int value = 0;

    /**
     * Each tab fragment is created on its first selection and afterwards only hidden and shown, so
     * its views and state stay alive while switching.
     */
    private Fragment homefragment;
    private Fragment myfragment;
    private Fragment orderfragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private RadioButton tab1, tab3, tab4;
    /**
     * Tab index to open once login succeeds; -1 means none, and only a value above zero is acted
     * on.
     */
    private int login_tab = -1;
    private DialogUtil dc;
    private ScreenObservice screenObservice;
    /**
     * Set true when the screen turns off and back to false when it turns on.
     */
    private boolean islock = false;
    private boolean isneedlog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab1);
        // Registration lets the @Subscriber methods below receive bus events; onDestroy removes it
        // again.
        EventBus.getDefault()
                .register(this);
        tab1 = (RadioButton) findViewById(R.id.radio1);
        tab3 = (RadioButton) findViewById(R.id.radio3);
        tab4 = (RadioButton) findViewById(R.id.radio4);
        tab1.setOnClickListener(new TabClickListener());
        tab3.setOnClickListener(new TabClickListener());
        tab4.setOnClickListener(new TabClickListener());
        dc = new DialogUtil(this);
        fragmentManager = getFragmentManager();
        // A re-created screen takes back the tabs that the manager restored, so none is added twice,
        // and shows the tab it showed.
        homefragment = fragmentManager.findFragmentByTag("home");
        orderfragment = fragmentManager.findFragmentByTag("order");
        myfragment = fragmentManager.findFragmentByTag("my");
        // A fresh start always opens home (0); after re-creation the static value, which lives as
        // long as the process, picks the tab to show.
        setTabSelection(savedInstanceState == null ? 0 : value);

        // 屏幕锁屏广播
        screenObservice = new ScreenObservice(this);
        screenObservice.requestScreenStateUpdate(new ScreenObservice.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                if (islock) {
                    islock = false;
                }

            }

            @Override
            public void onScreenOff() {
                islock = true;
            }
        });

        // 检查wifi网络
        if (!SystemUtil.isNetworkConnected(this)) {
            new DialogUtil(this).commonDialog2(2, null, getString(R.string.sure), getString(R.string.open_wifi),
                    null, getString(R.string.no_wifi_prompt), new DialogUtil.DialogCallBack() {
                @Override
                public void resulthandlerI(int id) {
                    // Only choice 2 opens the wifi settings; any other id does nothing here.
                    if (id == 2) {
                        SystemUtil.open_wifi(MainActivity.this);
                    }
                }
            });
        }
        getSite();
    }

    /**
     * Posts empty parameters to a fixed test endpoint and, when the reply bundle carries a
     * non-empty data string, hands that string to Fiap to start a payment.
     */
    public void testPay() {
        RequestParams params = new RequestParams();
        new MHandler(this, "http://203.0.113.10/test.jsp", params, false, null, null, true, true,
                new MHandler.DataCallBack() {
                    @Override
                    public void returnMessage(Message message) {
                        Bundle b = message.getData();
                        if (b != null) {
                            String data = b.getString("data");
                            if (data != null && !data.equals("")) {
                                new Fiap(MainActivity.this, true).pay(data);
                            }
                        }
                    }
                });
    }

    /**
     * Each tab id sets value and selects it; ids not listed fall through and are ignored.
     */
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.radio1:
                    value = 0;
                    setTabSelection(value);
                    break;
                case R.id.radio3:
                    if (CommParam.getInstance()
                            .getUserInfo() == null) {
                        int oldvalue = value;
                        HelperUtil.startLoginActivity(MainActivity.this);
                        // Tapping has already checked the orders button, so re-selecting the old
                        // tab checks its button again and keeps its fragment showing while login
                        // opens.
                        setTabSelection(oldvalue);
                        // 跳转到订单tab
                        login_tab = 1;
                    } else {
                        value = 1;
                        setTabSelection(value);
                    }
                    break;
                case R.id.radio4:
                    value = 2;
                    // Choosing the mine tab also drops any pending post-login jump to orders.
                    login_tab = -1;
                    setTabSelection(value);
                    break;
            }
        }

    }

    @SuppressWarnings("ResourceType")
    private void setTabSelection(int index) {
        Logger.i(TAG, "setTabSelection");
        transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                tab1.setChecked(true);
                if (homefragment == null) {
                    homefragment = new HomeFragment();
                    // The tag is what findFragmentByTag in onCreate looks up after re-creation.
                    transaction.add(android.R.id.tabcontent, homefragment, "home");
                } else {
                    transaction.show(homefragment);
                }
                break;
            case 1:
                tab3.setChecked(true);
                if (orderfragment == null) {
                    orderfragment = new OrderFragment();
                    transaction.add(android.R.id.tabcontent, orderfragment, "order");
                } else {
                    transaction.show(orderfragment);
                    // The refresh event is posted only when the fragment is shown again, not when
                    // it is first added.
                    EventBus.getDefault()
                            .post("s", "tag_freshorder");
                }
                break;
            case 2:
                tab4.setChecked(true);
                if (myfragment == null) {
                    myfragment = new MyFragment();
                    transaction.add(android.R.id.tabcontent, myfragment, "my");
                } else {
                    transaction.show(myfragment);
                }
                break;
            default:
                break;
        }
        // commitAllowingStateLoss does not throw when this runs after the state was saved, but
        // such a change can be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (homefragment != null) {
            transaction.hide(homefragment);
        }
        if (orderfragment != null) {
            transaction.hide(orderfragment);
        }
        if (myfragment != null) {
            transaction.hide(myfragment);
        }
    }

    @Override
    protected void onResume() {
        Logger.i(TAG, "onResume");
        super.onResume();
    }

    /**
     * Any "exit" event on the bus closes this screen.
     */
    @Subscriber(tag = "exit")
    private void csuicideMyself(String msg) {
        Logger.i(TAG, "csuicideMyself");
        finish();
    }

    /**
     * Reads the site saved as JSON under "location" in base_share and, if it parses to a non-null
     * Site, makes it the current site; an empty string skips parsing and bad JSON is only printed.
     */
    public void getSite() {
        SharedPreferences sp = getSharedPreferences("base_share", Activity.MODE_PRIVATE);
        final String detail = sp.getString("location", "");
        if (!detail.equals("")) {
            try {
                Site m_site = new Gson().fromJson(detail, Site.class);
                if (m_site != null) {
                    CommParam.getInstance()
                            .setCurrent_site(m_site);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed and an exit dialog is shown instead of closing; other keys return
        // false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dc.showInfoExit();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the screen listener and the bus subscription registered in onCreate.
        screenObservice.stopScreenStateUpdate();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Subscriber
    private void log_suc(User s) {
        Logger.i(TAG, "log_suc");
        if (login_tab > 0) {
            value = login_tab;
            setTabSelection(value);
            login_tab = -1;
        }
    }

    // 跳转到订单管理页面
    @Subscriber(tag = "tag_into_ordermanage")
    private void rec_submitorderSuc(String s) {
        // Switches straight to the orders tab without any login check.
        value = 1;
        setTabSelection(value);
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        if (resultcode != RESULT_CANCELED) {
            switch (requestcode) {
                case 16:
                    // Request code 16 with a non-cancelled result also applies the pending tab,
                    // but leaves login_tab set, unlike log_suc.
                    if (login_tab > 0) {
                        value = login_tab;
                        setTabSelection(value);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void processMessage(Message message) {
        // Message 16 re-applies the current tab; other codes are ignored.
        switch (message.what) {
            case 16:
                setTabSelection(value);
                break;
        }
    }

}
