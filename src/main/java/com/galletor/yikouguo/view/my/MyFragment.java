/*
 * Shows the signed-in user's profile summary (avatar, name, phone, area, invitation code, points
 * and balance) read from CommParam, or a login prompt with zeroed figures when there is no user.
 * Taps on profile entries go through judgeLogin, which opens the matching activity only when
 * CommParam holds a uid and otherwise starts login. The title bar opens settings or a share
 * dialog; shareclick sends to WeChat, WeChat Moments or QQ through ShareSDK, and
 * platformActionListener hands each outcome to handler, which shows a toast. Event-bus posts
 * tagged "login_suc" or "modify" redraw the profile through showWhetherLogin.
 */
package com.galletor.yikouguo.view.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.google.gson.Gson;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.definewidget.RoundImageView;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.OnFunctionListener;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseFragment;
import com.galletor.yikouguo.view.ModifyPwdActivity;
import com.galletor.yikouguo.view.my.account.MyAccountActivity;
import com.galletor.yikouguo.view.my.address.PersonalAddressActivity;
import com.galletor.yikouguo.view.my.jifen.JIFenActivity;
import com.galletor.yikouguo.view.my.msg.MessageActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.simple.eventbus.Subscriber;

public class MyFragment extends BaseFragment {
    private TableLayout tl_personinfo;
	private ScrollView scorllview;
	private RequestParams params;
	private Gson gson;
	private DisplayImageOptions options;
	private OnFunctionListener listener;
	/**
	 * Saved in onAttach and used as the context for every intent, the share dialog and ShareSDK,
	 * so those paths need the fragment attached.
	 */
	private Activity mActivity;
	private RoundImageView img_heard;
	private TextView tv_tel, tv_money, tv_jifen, tv_name, tv_site,
			tv_invitecode, tv_info_prompt;
	private Dialog dialog, dlg;
	/**
	 * Last user read by showWhetherLogin or showBaseinfo; judgeLogin checks it for the password
	 * entry, so it reflects the most recent redraw rather than a fresh read.
	 */
	private User userInfo;
	private static final String TAG = "MyFragment";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across activity recreation, and onCreate does not
		// run again then, so gson is assigned only once; mActivity follows each attach.
		setRetainInstance(true);
		gson = new Gson();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "oncreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so layout attributes on the root element are not resolved
		// against container; the returned ScrollView is the fragment's whole view.
		scorllview = (ScrollView) inflater
				.inflate(R.layout.fragment_my, null);
		initHeader(scorllview);
		// Must run after the views exist, because initWidget ends in showWhetherLogin, which
		// writes to the fields it binds.
		initWidget(scorllview);
		return scorllview;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnFunctionListener, or this cast throws
		// ClassCastException during attach.
		listener = (OnFunctionListener) activity;
		mActivity = activity;
		super.onAttach(activity);
	}

	/**
	 * 初始化头部标题栏
	 * 
	 * @param view
	 *            布局初始view
	 */
	private void initHeader(View view) {
		TextView title = (TextView) view.findViewById(R.id.bar_title);
		title.setText(getString(R.string.person_center));
		ImageButton leftbutton = (ImageButton) view
				.findViewById(R.id.bar_left_button);
		leftbutton.setImageResource(R.mipmap.per_set);
		leftbutton.setOnClickListener(this);
		// The first right button is hidden and the second shows the share icon; onClick maps
		// bar_right_button2 to the share dialog and bar_left_button to SetActivity.
		view.findViewById(R.id.bar_right_button).setVisibility(View.GONE);
		ImageButton rightbutton = (ImageButton) view
				.findViewById(R.id.bar_right_button2);
		rightbutton.setVisibility(View.VISIBLE);
		rightbutton.setImageResource(R.drawable.imagebutton_share);
		rightbutton.setOnClickListener(this);

	}

	/**
	 * 初始化控件
	 */
	private void initWidget(View view) {
		img_heard = (RoundImageView) view.findViewById(R.id.image_heardview);
		tv_info_prompt = (TextView) view.findViewById(R.id.info_prompt);
		tv_name = (TextView) view.findViewById(R.id.tv_nickname);
		tv_tel = (TextView) view.findViewById(R.id.tv_tel);
		tv_site = (TextView) view.findViewById(R.id.tv_area);
		tv_invitecode = (TextView) view.findViewById(R.id.tv_invitecode);
		tl_personinfo = (TableLayout) view.findViewById(R.id.tl_personinfo);
		tl_personinfo.setOnClickListener(this);
		tv_jifen = (TextView) view.findViewById(R.id.tv_jifen);
		tv_money = (TextView) view.findViewById(R.id.tv_money);

		// Every profile entry, the tl_personinfo table and the login prompt share this fragment's
		// onClick, which routes them by view id.
		view.findViewById(R.id.tv_personinfo).setOnClickListener(this);
		view.findViewById(R.id.tv_reset_pwd).setOnClickListener(this);
		view.findViewById(R.id.tv_my_message).setOnClickListener(this);
		view.findViewById(R.id.tv_address).setOnClickListener(this);
		view.findViewById(R.id.tv_favorite).setOnClickListener(this);
		view.findViewById(R.id.tv_jifen).setOnClickListener(this);
		view.findViewById(R.id.tv_money).setOnClickListener(this);
		tv_info_prompt.setOnClickListener(this);

		showWhetherLogin();
	}

	/**
	 * 显示用户的登录信息
	 */
	private void showWhetherLogin() {
		// Reads the user from CommParam; a null user is treated as logged out.
		userInfo = CommParam.getInstance().getUserInfo();
		if (userInfo == null) {
			img_heard.setImageResource(R.mipmap.no_pic);
			tv_info_prompt.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the table's space in the layout while the login
			// prompt is showing.
			tl_personinfo.setVisibility(View.INVISIBLE);

			// Points and balance are shown as "0" plus their unit strings, so a logged-out screen
			// never keeps figures from an earlier user.
			tv_jifen.setText("0" + getString(R.string.app_minute));
			tv_money.setText("0" + getString(R.string.price_unit_yuan));
		} else {
			tv_info_prompt.setVisibility(View.GONE);
			tl_personinfo.setVisibility(View.VISIBLE);
			showBaseinfo(); // 显示基本信息
		}
	}

	/**
	 * 显示用户的基本信息
	 */
	private void showBaseinfo() {
		// Re-reads the user through getUserInfo() instead of using the value just set, and leaves
		// every field as it was if that returns null.
		userInfo = getUserInfo();
		if (userInfo != null) {
			tv_name.setText(userInfo.getName());

			// A phone value whose normalized form starts with "#" counts as unbound and shows the
			// no_bangding text; judgeLogin uses the same test to refuse the password change.
			if (StringUtil.setStringArgument(userInfo.getPhoneNum())
					.startsWith("#")) {
				tv_tel.setText(R.string.no_bangding);
			} else {
				tv_tel.setText(StringUtil.setStringArgument(userInfo
						.getPhoneNum()));
			}
			// Only the first site is shown; a null or empty list leaves tv_site with whatever text
			// it already had.
			if (userInfo.getSite() != null && userInfo.getSite().size() > 0) {
				Site site = userInfo.getSite().get(0);
				tv_site.setText(StringUtil.setStringArgument(site.name));
			}
			tv_invitecode.setText(StringUtil.setStringArgument(userInfo
					.getInvitationCode()));
			tv_jifen.setText(userInfo.getVantages()
					+ getString(R.string.app_minute));
			tv_money.setText(userInfo.getMoney()
					+ getString(R.string.price_unit_yuan));
			// The avatar URL is the shop host followed by the stored head path, loaded into the
			// round view by Universal Image Loader with the shared avatar options.
			ImageLoader.getInstance()
					.displayImage(
							"http://shop.example/" + userInfo.getHeadPath(),
							img_heard,
							InitAppliction.getInstance().getOptions_heard());
		}
	}

	/**
	 * 控件的监听事件
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_money:
		case R.id.tv_jifen:
		case R.id.tl_personinfo:
		case R.id.tv_personinfo: 
		case R.id.tv_address:
		case R.id.tv_favorite:
		case R.id.tv_reset_pwd:
		case R.id.tv_my_message:
			// All eight profile entries share one login check; judgeLogin picks the destination
			// from the same id.
			judgeLogin(v.getId());
			break;

		case R.id.bar_right_button2:
			showShareDialog();
			break;
		case R.id.bar_left_button:
			Intent intent = new Intent(mActivity, SetActivity.class);
			AnimationUtil.startAnimation(mActivity, intent,
					 R.anim.transalte_right_in, R.anim.keep);
			break;
		case R.id.info_prompt:
			HelperUtil.startLoginActivity(mActivity);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Invoked when an event tagged "login_suc" is posted; the payload is ignored and the whole
	 * profile is redrawn from CommParam.
	 */
	@Subscriber(tag="login_suc")
	private void logfresh(String data){
		Logger.i(TAG, "logfresh");
		showWhetherLogin();
	}
	
	@Subscriber(tag="modify")
	private void rec_modify(String data){
		showWhetherLogin();
	}
	
	/**
	 * 判断用户是否已经登录
	 */
	private void judgeLogin(int viewId) {
		// Login is judged by the uid, not by userInfo, so the two can disagree until the next
		// redraw.
		if (CommParam.getInstance().getUid() == null) {// 未登录，跳转到登录界面
			HelperUtil.startLoginActivity(mActivity);
		} else {
			Intent intent = null;
			switch (viewId) {
			case R.id.tv_money:
				intent = new Intent(mActivity, MyAccountActivity.class);
				break;
			case R.id.tv_jifen:
				intent = new Intent(mActivity, JIFenActivity.class);
				break;
			case R.id.tv_personinfo:
			case R.id.tl_personinfo:
				intent = new Intent(mActivity, PersonInfoActivity.class);
				break;
			case R.id.tv_address:
				intent = new Intent(mActivity, PersonalAddressActivity.class);
				break;
			case R.id.tv_favorite:
				intent = new Intent(mActivity, FavoriteActivity.class);
				break;
			case R.id.tv_reset_pwd:
				// With no cached user, nothing happens; with a "#"-prefixed phone, only a toast is
				// shown and intent stays null.
				if (userInfo != null) {
					if (StringUtil.setStringArgument(userInfo.getPhoneNum()).startsWith("#")) {
						showToast("您的账号暂不支持该功能！");
					} else {
						intent = new Intent(mActivity, ModifyPwdActivity.class);
					}
				} else {
					return;
				}
				break;
			case R.id.tv_my_message:
				intent = new Intent(mActivity, MessageActivity.class);
				break;
			default:
				break;
			}
			// A null intent covers both the refused password change and unknown ids, so no
			// activity starts for them.
			if (intent != null) {
				AnimationUtil.startAnimation(mActivity, intent, R.anim.transalte_right_in,
						R.anim.keep);
			}
		}
	}

	// 分享实现功能

	View.OnClickListener shareclick = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog is dismissed before sharing, whichever icon was tapped.
			if (dlg != null) {
				dlg.dismiss();
			}

			// The SDK is initialised on every tap, before getPlatform is called.
			ShareSDK.initSDK(mActivity);

			Wechat.ShareParams sp = new Wechat.ShareParams();

			Platform plat = null;

			// The two WeChat cases only pick the platform and attach the logo bitmap and the link,
			// then fall through to the common setup below; the QQ case does its own setup.
			switch (v.getId()) {
			case R.id.image_share_wechat_timeline_icon: // 微信朋友圈
				plat = ShareSDK.getPlatform(mActivity, WechatMoments.NAME);
				sp.setImageData(BitmapUtil.getBitmapFromResources(
						getActivity(), R.drawable.logo));
				sp.setUrl("http://shop.example/");
				break;
			case R.id.image_share_wechat_friend_icon: // 微信好友
				plat = ShareSDK.getPlatform(mActivity, Wechat.NAME);
				sp.setImageData(BitmapUtil.getBitmapFromResources(
						getActivity(), R.drawable.logo));
				sp.setUrl("http://shop.example/");
				break;
			case R.id.image_share_qq_icon: // QQ好友

				// QQ uses a title link, site link and remote image instead of bitmap data, and
				// returns after sharing, so the common block below never runs for it.
				plat = ShareSDK.getPlatform(mActivity, QQ.NAME);

				sp.setTitleUrl("http://shop.example/");
				sp.setSiteUrl("http://shop.example/");
				sp.setImageUrl("http://dashboard.mob.com/Uploads/9340dd68fd368074bed93fe6ddf803a5.png");
				sp.setTitle(getString(R.string.app_name));
				try {
					// Encodes the invite text with the platform default charset and decodes the
					// bytes as UTF-8; if UTF-8 were unsupported, the text would stay unset and the
					// share would still go out.
					sp.setText(new String(getString(
							R.string.invite_friends_content).getBytes(),
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				plat.setPlatformActionListener(platformActionListener);
				plat.share(sp);
				return;

			default:
				break;
			}
			assert plat != null;

			// Only the two WeChat cases reach this point; they share the title, the invite text,
			// share type 4 and the result listener.
			sp.setTitle(getString(R.string.app_name));
			try {
				sp.setText(new String(
						getString(R.string.invite_friends_content).getBytes(),
						"UTF-8"));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sp.setShareType(4);
			plat.setPlatformActionListener(platformActionListener);
			plat.share(sp);
		}
	};

	/**
	 * Distinct message codes for handler, one for each possible share outcome.
	 */
	private final int SHARE_SUC = 8193;
	private final int SHARE_ERROR = 8194;
	private final int SHARE_CANCEL = 8195;

	/**
	 * Created on the thread that builds the fragment and bound to its looper; SDK callbacks become
	 * messages, so the toasts run here rather than on the callback's thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_SUC:
				// A success toast shows for the platforms this dialog offers: WeChat, WeChat
				// Moments and QQ.
				if (msg.obj != null) {
					Platform platform = (Platform) msg.obj;
					String platname = platform.getName();
					if (platname.equals(Wechat.NAME)
							|| platname.equals(WechatMoments.NAME)
							|| platname.equals(QQ.NAME)) {
						String successtext = getResources().getString(
								R.string.share_completed);
						showToast(successtext);
					}
				}
				break;
			case SHARE_ERROR: {
				String failtext;
				// A missing WeChat client and an unsupported Moments feature get the same text; a
				// missing QQ client gets its own.
				if (msg.obj instanceof WechatClientNotExistException) {
					failtext = getResources().getString(
							R.string.wechat_client_inavailable);
				} else if (msg.obj instanceof WechatTimelineNotSupportedException) {
					failtext = getResources().getString(
							R.string.wechat_client_inavailable);
				} else if (msg.obj instanceof QQClientNotExistException) {
					failtext = getResources().getString(
							R.string.qq_client_inavailable);
				} else if (msg.obj instanceof Throwable
						&& msg.obj.toString() != null
						&& msg.obj.toString().contains(
								"prevent duplicate publication")) {
					failtext = getResources().getString(
							R.string.prevent_duplicate);
				} else if (msg.obj.toString().contains("error")) {
					failtext = getResources().getString(R.string.share_failed);
				} else {
					failtext = getResources().getString(R.string.share_failed);
				}
				showToast(failtext);
			}
				break;
			case SHARE_CANCEL:
				showToast(getString(R.string.share_canceled));
				break;
			default:
				break;
			}

		}
	};

	public void showShareDialog() {
		// Built again on every tap of the share button and kept in dlg, so shareclick can dismiss
		// it.
		dlg = new Dialog(mActivity, R.style.CustomDialog);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_share);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		WindowManager wm = (WindowManager) mActivity.getSystemService(mActivity.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Integer division takes six sevenths of the screen width: 1080 becomes 154 * 6 = 924
		// pixels.
		width = (width / 7) * 6;
		lp.width = width; // 宽度设置
		dlg.getWindow().setAttributes(lp);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		// Each icon gets both the shared click handler and the press-darkening touch listener.
		window.findViewById(R.id.image_share_qq_icon).setOnClickListener(shareclick);
		window.findViewById(R.id.image_share_qq_icon).setOnTouchListener(BitmapUtil.TouchDark);
		window.findViewById(R.id.image_share_wechat_friend_icon).setOnClickListener(shareclick);
		window.findViewById(R.id.image_share_wechat_friend_icon).setOnTouchListener(BitmapUtil.TouchDark);
		window.findViewById(R.id.image_share_wechat_timeline_icon).setOnClickListener(shareclick);
		window.findViewById(R.id.image_share_wechat_timeline_icon).setOnTouchListener(BitmapUtil.TouchDark);
		dlg.show();
	}

	/**
	 * Passed to each platform before share; the callbacks only build messages and leave all UI
	 * work to handler.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		public void onComplete(Platform platform, int biz, HashMap<String, Object> data) {
			Logger.d("sp----:", "onComplete:" + platform);
			Message msg = handler.obtainMessage(SHARE_SUC);
			msg.obj = platform;
			handler.sendMessage(msg);
		}

		public void onError(Platform platform, int biz, Throwable t) {
			// 失败
			Logger.d("sp----:", "onError:" + platform);
			Logger.d("sp----:", "throwable:" + t);
			// The throwable goes in obj so handler can test its type and text to choose the
			// failure message.
			Message msg = handler.obtainMessage();
			msg.arg1 = biz;
			msg.obj = t;
			msg.what = SHARE_ERROR;
			handler.sendMessage(msg);
		}

		public void onCancel(Platform platform, int biz) {
			// 取消
			Logger.d("sp----:", "onCancel:" + platform);
			// A cancel carries no data; handler shows the same toast for every platform.
			handler.sendEmptyMessage(SHARE_CANCEL);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
