/*
 * Resets a password. The phone number, a verification code and a new password typed twice are
 * checked, then sent to the server. The phone field is filled in and locked from the stored user,
 * and the reset only goes ahead when the entered number matches that user. Requesting a code
 * checks the phone format and calls HttpMethodUtil, and a later "time_limit" bus event locks the
 * code button for a 60-second countdown. On a success reply the new password is saved through
 * SharedUtil.commitAESInfo and the screen closes with a slide animation.
 */
package com.galletor.yikouguo.view;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.ForbidCNTextWatcher;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.MyCount;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.Validator;
import com.loopj.android.http.RequestParams;

import org.simple.eventbus.Subscriber;

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ForgetPWDActivity";
    private EditText edit_verifycode, edit_phonenum, edit_newpwd, edit_newpwd_repeat;
    private User userInfo;
    private String tel;
    private MyCount myCount;
    private TextView tv_getverifycode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initHeaderBar() {
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.reset_pwd);
        findViewById(R.id.bar_left_button).setOnClickListener(this);
        findViewById(R.id.bar_right_button).setVisibility(View.GONE);
    }

    @Override
    public void initWidget() {
        setContentLayout(R.layout.activity_modifypwd);
        edit_verifycode = (EditText) findViewById(R.id.edit_verifycode);
        edit_phonenum = (EditText) findViewById(R.id.edit_phoneNum);
        edit_newpwd = (EditText) findViewById(R.id.edit_new_pwd);
        edit_newpwd.addTextChangedListener(new ForbidCNTextWatcher(this, edit_newpwd));
        edit_newpwd_repeat = (EditText) findViewById(R.id.edit_new_pwd_repeat);
        // Both password fields get the same kind of text watcher, each bound to its own field.
        edit_newpwd_repeat.addTextChangedListener(new ForbidCNTextWatcher(this, edit_newpwd_repeat));
        tv_getverifycode = (TextView) findViewById(R.id.btn_getverifycode);
        tv_getverifycode.setOnClickListener(this);
        findViewById(R.id.btn_resetpwd).setOnClickListener(this);
        userInfo = getUserInfo();
        // With no stored user the phone field stays editable, but a reset click then always fails
        // the phone match in onClick.
        if (userInfo != null) {
            edit_phonenum.setText(userInfo.getPhoneNum());
            edit_phonenum.setEnabled(false);
        }
    }

    /**
     * Checks the fields in the order phone, new password, code, repeated password and stops at the
     * first that fails the null check. Then the two trimmed passwords must be equal and the new
     * one must be 6 to 16 non-whitespace characters. Example: "abc12" typed twice passes the
     * equality test but fails the length rule, so false is returned.
     */
    private boolean checkALL() {
        if (!Validator.checkIsNull(this, edit_phonenum, getString(R.string.phonenum))) {
            if (!Validator.checkIsNull(this, edit_newpwd, getString(R.string.new_pwd))) {
                if (!Validator.checkIsNull(this, edit_verifycode, getString(R.string.verifycode))) {
                    if (!Validator.checkIsNull(this, edit_newpwd_repeat, getString(R.string.sure_pwd))) {
                        String pwd = edit_newpwd.getText()
                                .toString()
                                .trim();
                        String pwd_repeat = edit_newpwd_repeat.getText()
                                .toString()
                                .trim();
                        if (pwd.equals(pwd_repeat)) {
                            if (Validator.checkIsCorrect(this, edit_newpwd, "^[^\\s]{6,16}$", getString(R.string.new_pwd))) {
                                return true;
                            }
                        } else {
                            // Mismatched passwords show a toast here, while the other failures
                            // leave any message to Validator.
                            showToast(getString(R.string.new_pwd_different));
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_button:
                finish();
                break;
            case R.id.btn_getverifycode:
                if (checkALL_step1()) {
                    tel = edit_phonenum.getText()
                            .toString()
                            .trim();
                    // The button's tag is sent along with the request; the countdown's onFinish
                    // sets it to 1.
                    HttpMethodUtil.method_getverifyCode(this, tel, v.getTag());
                }
                break;
            case R.id.btn_resetpwd:
                if (checkALL()) {
                    tel = edit_phonenum.getText()
                            .toString()
                            .trim();
                    if (userInfo != null && tel.equals(userInfo.getPhoneNum())) {
                        method_modifyPWD();
                    } else {
                        showToast(getString(R.string.phome_diff));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The phone must be non-empty and match the pattern of a 13, 14, 15, 17 or 18 prefix followed
     * by nine digits. For example 13812345678 passes.
     */
    private boolean checkALL_step1() {
        if (!Validator.checkIsNull(this, edit_phonenum, getString(R.string.phonenum))) {
            if (Validator.checkIsCorrect(this, edit_phonenum, "^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$",
                    getString(R.string.phonenum))) {
                return true;
            }
        }
        return false;
    }

    // 修改密码
    private void method_modifyPWD() {
        // The loading dialog is dismissed first in the reply callback, whatever the reply code.
        final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
        RequestParams params = new RequestParams();
        String pwd = edit_newpwd.getText()
                .toString()
                .trim();
        if (userInfo != null) {
            params.put("phoneNum", userInfo.getPhoneNum());
        }
        params.put("phoneCode", edit_verifycode.getText()
                .toString()
                .trim());
        params.put("openId", getCode());
        params.put("newPass", pwd);
        // Only reply code 0 is handled: a msg that is non-empty and not the text "null" is
        // toasted, the password is stored and the screen closes. Other codes only dismiss the
        // dialog.
        new MHandler(this, "Android/User/updatePass.do", params, false, null, null, true, false, new MHandler.DataCallBack() {
                    @Override
                    public void returnMessage(Message message) {
                        dialog.dismiss();
                        switch (message.what) {
                            case 0:
                                Bundle b = message.getData();
                                if (b != null) {
                                    String msg = b.getString("msg");
                                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                                        showToast(msg);
                                    }
                                }
                                // 存储本地password
                                SharedPreferences use_share = getSharedPreferences("user_share", MODE_PRIVATE);
                                // The password is read from the field again instead of from pwd,
                                // which holds the same trimmed text.
                                SharedUtil.commitAESInfo(use_share, "current_pwd",
                                        edit_newpwd.getText()
                                                .toString()
                                                .trim());
                                finish();
                                break;
                        }
                    }
                }, true);
    }

    @Subscriber(tag = "time_limit")
    private void timeCountDown(String msg) {
        // The button stops taking clicks and turns grey before the countdown starts.
        tv_getverifycode.setClickable(false);
        tv_getverifycode.setTextColor(Color.GRAY);
        tv_getverifycode.setBackgroundResource(android.R.color.transparent);
        // Counts down 60000 ms in 1000 ms ticks on tv_getverifycode. After the parent's finish
        // handling, onFinish restores the theme text colour and sets tag 1.
        myCount = new MyCount(this, 60000, 1000, tv_getverifycode) {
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the countdown from ticking against this screen's view after it is
        // destroyed.
        if (myCount != null) {
            myCount.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        // The slide-out transition plays on every close, including back and the left header
        // button.
        super.finish();
        AnimationUtil.finishAnimation(this, R.anim.transalte_left_in, R.anim.transalte_out_right);
    }
}
