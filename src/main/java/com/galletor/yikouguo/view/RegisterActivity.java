/*
 * Drives a phone-number registration screen shown as a single pager page. Requesting a
 * verification code validates the phone field and records the number in tel. Registering
 * re-validates every field, requires the phone field to still equal tel, clears the stored user
 * preferences, then posts the form; on success it stores the returned openId and user info, starts
 * the message service and finishes with RESULT_OK. The sex and area pickers send the chosen index
 * back through MyHandler, which looks it up in selectdate or allsites. An event-bus "time_limit"
 * event starts a countdown on the code button.
 */
package com.galletor.yikouguo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.dao.SiteDaoImpl;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.MyCount;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.Validator;
import com.galletor.yikouguo.view.adapter.AllViewPagerAdapter;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * Acts as click listener for the header button, code button, pickers, rules link and register
 * button.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    private TextView text_title;
    private TextView text_lefTextView;

    private ViewPager viewPager;
    /**
     * Pages handed to the pager adapter; only the page-1 view is ever added.
     */
    private List<View> views = new ArrayList<>();
    /**
     * Back and left-button handling act only while this index is 0.
     */
    private int currentindex = 0;

    // page1
    private EditText edit_phonenum;
    private EditText edit_verifycode;
    private TextView text_smscode_prompt;
    private TextView tv_getverifycode;
    /**
     * Opened in initpage1 and cleared before each register submission; on success it receives the
     * encrypted openId and the user info.
     */
    private SharedPreferences user_share;
    /**
     * Created anew by each time_limit event and cancelled in onDestroy so no tick touches a
     * destroyed view.
     */
    private MyCount myCount;

    private EditText edit_invitecode;
    private EditText edit_nickname;
    private EditText edit_pwd;
    private EditText edit_pwd2;
    private TextView tv_sex;
    private TextView tv_area;
    private CheckBox check_xieyi;
    /**
     * Picker columns, rebuilt before each picker is shown; MyHandler reads column 0 with the
     * picked index, so it must hold the list last shown.
     */
    private List<List<String>> selectdate;
    /**
     * Set by MyHandler case 2; while null, site_id is left out of the register request.
     */
    private Site current_site;

    /**
     * Null until a code is requested, so pressing register first always fails the equality check
     * in onClick and shows phome_diff.
     */
    private String tel;
    /**
     * Picker index kept as a string, e.g. "1" for the second entry of R.array.sexs, and sent as-is
     * in the sex parameter.
     */
    private String sexid;
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Kept in the same order as the names built in structArea, so a picker index maps straight to
     * a Site.
     */
    private List<Site> allsites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initHeaderBar() {
        text_title = (TextView) findViewById(R.id.bar_title);
        text_title.setText(R.string.register);
        findViewById(R.id.bar_left_button).setOnClickListener(this);
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);
    }

    @Override
    public void initWidget() {
        // The content layout must be set before the pager can be found in it.
        setContentLayout(R.layout.activity_register);

        viewPager = (ViewPager) findViewById(R.id.viewpager_register);

        // step1
        View step1_view = LayoutInflater.from(this).inflate(R.layout.activity_register_page1, null);
        // Binds every form widget on the page and attaches this activity as click listener.
        initpage1(step1_view);
        views.add(step1_view);

        AllViewPagerAdapter adapter = new AllViewPagerAdapter(this, views);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentindex);
    }

    private void initpage1(View view) {
        edit_phonenum = (EditText) view.findViewById(R.id.edit_phoneNum);
        edit_verifycode = (EditText) view.findViewById(R.id.edit_verifycode);
        tv_getverifycode = (TextView) view.findViewById(R.id.btn_getverifycode);
        tv_getverifycode.setOnClickListener(this);

        user_share = getSharedPreferences("user_share", Context.MODE_PRIVATE);

        edit_pwd = (EditText) view.findViewById(R.id.edit_pwd);
        edit_pwd2 = (EditText) view.findViewById(R.id.edit_pwd_repeat);
        edit_invitecode = (EditText) view.findViewById(R.id.edit_invitecode);
        edit_nickname = (EditText) view.findViewById(R.id.edit_nickname);
        tv_sex = (TextView) view.findViewById(R.id.edit_sex);
        tv_area = (TextView) view.findViewById(R.id.edit_area);
        tv_area.setOnClickListener(this);
        tv_sex.setOnClickListener(this);
        check_xieyi = (CheckBox) view.findViewById(R.id.checkbox_agrrensug);

        view.findViewById(R.id.btn_register).setOnClickListener(this);
        view.findViewById(R.id.tv_rules).setOnClickListener(this);
    }

    /**
     * Checks only the phone field: it must be non-empty and match the pattern of 11-digit numbers
     * starting 13, 14, 15, 17 or 18, such as 13812345678.
     */
    private boolean checkALL_step1() {
        if (Validator.checkIsNull(this, edit_phonenum, getString(R.string.phonenum)) ||
                !Validator.checkIsCorrect(this, edit_phonenum, "^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$", getString(R.string.phonenum))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks run in order and stop at the first failure; Validator reports empty or malformed
     * fields itself, later checks show a toast. The password must be 6 to 16 non-whitespace
     * characters, so "abc123" passes and "abc 123" fails; both password fields are compared after
     * trimming.
     */
    private boolean checkALL_step2() {
        if (Validator.checkIsNull(this, edit_phonenum, getString(R.string.phonenum)) ||
                Validator.checkIsNull(this, edit_pwd, getString(R.string.pwd)) ||
                Validator.checkIsNull(this, edit_pwd2, getString(R.string.pwdrepeat)) ||
                Validator.checkIsNull(this, edit_verifycode, getString(R.string.verifycode)) ||
                Validator.checkIsNull(this, edit_nickname, getString(R.string.nickname)) ||
                !Validator.checkIsCorrect(this, edit_phonenum, "^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$", getString(R.string.phonenum)) ||
                !Validator.checkIsCorrect(this, edit_pwd, "^[^\\s]{6,16}$", getString(R.string.pwd))) {
            return false;
        } else if (!edit_pwd.getText().toString().trim().equals(edit_pwd2.getText().toString().trim())) {
            showToast(getString(R.string.pwddifferent));
            return false;
        } else if (tv_sex.getText().toString().trim().equals("")) {
            showToast(getString(R.string.please_select_sex));
            return false;
        } else if (tv_area.getText().toString().trim().equals("")) {
            showToast(getString(R.string.please_select_area));
            return false;
        } else if (!check_xieyi.isChecked()) {
            showToast(getString(R.string.xieyi_prompt));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 提交注册
     */
    private void method_step3() {
        // Non-cancelable loading dialog; the callback dismisses it first, whatever the result.
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);

        RequestParams params = new RequestParams();
        // tel is the number the code was sent to; register went ahead only if the field still holds it.
        params.put("phoneNum", tel);
        params.put("phoneCode", edit_verifycode.getText().toString().trim());

        String pwd = edit_pwd.getText().toString().trim();
        params.put("password", pwd);
        params.put("name", edit_nickname.getText().toString().trim());
        params.put("sex", sexid);
        if (current_site != null) {
            params.put("site_id", current_site.id);
        }

        params.put("invitationCode", edit_invitecode.getText().toString().trim());
        // The form has no fields for a file or birthday, so these are sent as fixed values.
        params.put("file", "");
        params.put("birthday", "1990/01/01");

        // The callback gets a Message whose what 0 carries the response JSON string under "data".
        new MHandler(this, "Android/User/save.do", params, false, null, null,
                true, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message msg) {
                dialog.dismiss();
                // Only what 0 is handled; any other result just dismisses the dialog and leaves
                // the form open.
                switch (msg.what) {
                    case 0:
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String datainfo = bundle.getString("data");

                            try {
                                JSONObject jsonObject = new JSONObject(datainfo);
                                // The openId becomes the uid in CommParam and is saved encrypted
                                // in user_share.
                                if (jsonObject.has("openId")) {
                                    String openId = jsonObject.getString("openId");
                                    CommParam.getInstance().setUid(openId);
                                    // save openId
                                    SharedUtil.commitAESInfo(user_share, "openId", openId);
                                }
                                if (jsonObject.has("user")) {
                                    String userinfo = jsonObject.get("user").toString();
                                    if (userinfo != null && !userinfo.equals("")) {
                                        // The password is re-read from the field and stored
                                        // together with the returned user JSON.
                                        HelperUtil.saveUserInfo(user_share, edit_pwd.getText().toString().trim(), userinfo);
                                    }
                                }
                                // start msg service
                                HelperUtil.startMsgService(RegisterActivity.this);
                            } catch (JSONException e) {
                                // A malformed response is only printed; the code below still sets
                                // RESULT_OK and finishes.
                                e.printStackTrace();
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                if (checkALL_step2()) {
                    // Stops registration when the number was edited after the code was sent to
                    // tel.
                    if (!edit_phonenum.getText().toString().trim().equals(tel)) {
                        showToast(getString(R.string.phome_diff));
                    } else {
                        // Clears stored user data before the request, so it is gone even if
                        // registration fails.
                        SharedUtil.clearInfo(user_share);
                        method_step3();
                    }
                }
                break;
            case R.id.btn_getverifycode:
                if (checkALL_step1()) {
                    // tel is captured only after the phone number passes checkALL_step1.
                    tel = edit_phonenum.getText().toString().trim();
                    // The button's tag is passed through; the countdown's onFinish sets it to 1.
                    HttpMethodUtil.method_getverifyCode(this, tel, v.getTag());
                }
                break;
            case R.id.edit_area:
                method_area();
                break;
            case R.id.edit_sex:
                // One picker column of sexes; the 1 passed below pairs with case 1 in MyHandler.
                selectdate = new ArrayList<>();
                List<String> sexs = Arrays.asList(getResources().getStringArray(R.array.sexs));
                selectdate.add(sexs);
                DialogUtil.showPickerDialog(this, selectdate, myHandler, 1, 0);
                break;
            case R.id.tv_rules:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("data", getString(R.string.register_xieyi));
                intent.putExtra("loading_url", "http://app-site.example/");
                AnimationUtil.startAnimation(this, intent, R.anim.transalte_right_in, R.anim.keep);
                break;
            case R.id.bar_left_button:
                // Only on page 0 does the left button open the login screen before closing; the
                // back key closes without it.
                if (currentindex == 0) {
                    // 返回到登录页面
                    HelperUtil.startLoginActivity(this);
                    finish();
                }
                break;
        }
    }

    // get area
    private void method_area() {
        // Uses the sites cached in the local table when any exist, otherwise fetches them and
        // refills the table.
        final SiteDaoImpl siteDao = new SiteDaoImpl(this);
        List<Site> sites = siteDao.find();
        if (sites != null && sites.size() > 0) {
            allsites.clear();
            allsites.addAll(sites);
            structArea(sites);
        } else {
            new MHandler(this, "Android/Site/select/3/All.do", null, false, null, null,
                    false, false, new MHandler.DataCallBack() {
                @Override
                public void returnMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            String data = msg.getData().getString("data");
                            if (data != null && !data.equals("")) {
                                ArrayList<Site> sites = new Gson().fromJson(data, new TypeToken<List<Site>>(){}.getType());
                                if (sites != null && sites.size() > 0) {
                                    allsites.clear();
                                    allsites.addAll(sites);
                                    structArea(sites);

                                    // Empties the site table before inserting the fetched list, so
                                    // it mirrors the server copy.
                                    DBUtil.clearData(RegisterActivity.this, siteDao, "t_site", null);
                                    for (Site site : sites) {
                                        siteDao.insert(site);
                                    }

                                    // The first fetched site becomes the current site and is saved
                                    // as JSON under "location" in base_share.
                                    CommParam.getInstance().setCurrent_site(sites.get(0));
                                    // 保存当前站点信息
                                    SharedPreferences base_share = getSharedPreferences("base_share", Context.MODE_PRIVATE);
                                    String site_json = new Gson().toJson(CommParam.getInstance().getCurrent_site());
                                    SharedUtil.commitInfo(base_share, "location", site_json);
                                }
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Builds one column of site names in list order and shows it; the 2 pairs with case 2 in
     * MyHandler, which indexes allsites, so allsites must already hold the same list.
     */
    private void structArea(List<Site> sites) {
        selectdate = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Site site : sites) {
            names.add(site.name);
        }
        selectdate.add(names);
        DialogUtil.showPickerDialog(this, selectdate, myHandler, 2, 0);
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored on any page but the first.
        if (currentindex == 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myCount != null) {
            myCount.cancel();
        }
    }

    /**
     * Event-bus subscriber for "time_limit": greys out and disables the code button, then counts
     * 60000 ms in 1000 ms ticks, 60 ticks in all; on finish it restores the theme colour and sets
     * the tag to 1.
     */
    @Subscriber(tag = "time_limit")
    private void timeCountDown(String tag){
        tv_getverifycode.setClickable(false);
        tv_getverifycode.setTextColor(Color.GRAY);
        tv_getverifycode.setBackgroundResource(android.R.color.transparent);
        myCount = new MyCount(this, 60000, 1000, tv_getverifycode){
            @Override
            public void onFinish() {
                super.onFinish();
                tv_getverifycode.setTextColor(getResources().getColor(R.color.themecolor_text));
                tv_getverifycode.setTag(1);
            }
        };
        myCount.start();
    }

    @Override
    public void finish() {
        // Every finish, including after a successful registration, plays the slide-out animation.
        super.finish();
        AnimationUtil.finishAnimation(this, R.anim.transalte_left_in, R.anim.transalte_out_right);
    }

    /**
     * Static and holding only a weak reference, so pending picker messages do not keep the
     * activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<RegisterActivity> mActivity;

        MyHandler(RegisterActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 1:
                    // msg.obj is the picked index as a string; a non-numeric or out-of-range
                    // value, such as "5" for a two-entry list, is caught and leaves the fields
                    // unchanged.
                    String sex_id = (String) msg.obj;
                    try {
                        String sex = theActivity.selectdate.get(0).get(Integer.parseInt(sex_id));
                        theActivity.tv_sex.setText(sex);
                        theActivity.sexid = sex_id;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    String site_pos = (String) msg.obj;
                    try {
                        // The index refers to allsites, which structArea's names list mirrors.
                        Site site = theActivity.allsites.get(Integer.parseInt(site_pos));
                        theActivity.current_site = site;
                        theActivity.tv_area.setText(site.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
