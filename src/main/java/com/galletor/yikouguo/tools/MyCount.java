package com.galletor.yikouguo.tools;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.galletor.yikouguo.R;

/**
 * 获取验证码按钮倒计时: shows the seconds left on the button, then gives it back its text and
 * makes it clickable again.
 */
public class MyCount extends CountDownTimer {

	private Context context;
	private TextView tv;

	public MyCount(Context context, long millisInFuture, long countDownInterval, TextView tv) {
		super(millisInFuture, countDownInterval);
		this.context = context;
		this.tv = tv;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		tv.setText(String.format(context.getString(R.string.repeat_getverifycode2),
				millisUntilFinished / 1000));
	}

	@Override
	public void onFinish() {
		tv.setText(R.string.repeat_getverifycode);
		tv.setClickable(true);
	}
}
