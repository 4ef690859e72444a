/*
 * Shows the signed-in user's profile (avatar, name, sex, birthday, area and phone), lets the user
 * edit it, and posts the changes to the server. initWidget binds the views, then showInfo fills
 * them from getUserInfo. Clicks open pickers whose results come back either through MyHandler
 * (birthday as FRESH_TIME, area index as what 2) or through onActivityResult for the pick, shoot
 * and crop chain of the avatar. Area choices come from the local site table, or from a network
 * fetch that also refills that table when it is empty. Saving runs check_all and then
 * method_SubmitInfo, which reads sexid, current_site and heardfile as those earlier steps left
 * them.
 */
package com.galletor.yikouguo.view.my;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.dao.SiteDaoImpl;
import com.galletor.yikouguo.definewidget.RoundImageView;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.FileUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.LocalImgGet;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.tools.Validator;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersonInfoActivity extends BaseActivity {
	private final String TAG = "PersonInfoActivity";
	private DisplayImageOptions options;
	private RoundImageView img_heard;
	private EditText edit_name;
	private RadioButton rb_man, rb_woman;
	/**
	 * 0 is man, 1 is woman and 2 is other, matching the radio listener. It starts at 2 so a user
	 * with no stored choice still sends a valid value.
	 */
	private int sexid = 2;
	private TextView tv_age, tv_area;
	private EditText edit_tel;
	private User userInfo;
	/**
	 * The camera capture that gets cropped; setImageToView deletes it once the crop result is
	 * saved.
	 */
	private File tempFile;
	/**
	 * The compressed avatar written by setImageToView; method_SubmitInfo uploads it only if it is
	 * set and still on disk.
	 */
	private File heardfile;
	private String picname;
	Bitmap recBitmap;
	/**
	 * Receives both picker results; it holds the activity only weakly so queued messages do not
	 * keep a finished screen alive.
	 */
	private MyHandler myHandler = new MyHandler(this);
	private List<List<String>> selectdate;
	/**
	 * The area picker returns a position, so this list must hold the sites in the same order as
	 * the names given to structArea.
	 */
	private List<Site> allsites = new ArrayList<Site>();
	private Site current_site;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(R.string.person_info);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void initWidget() {
		setContentLayout(R.layout.activity_my_personinfo);
		findViewById(R.id.btn_save).setOnClickListener(this);
		img_heard = (RoundImageView) findViewById(R.id.img_heardpic);
		edit_name = (EditText) findViewById(R.id.edit_truename);
		tv_age = (TextView) findViewById(R.id.edit_age);
		tv_area = (TextView) findViewById(R.id.edit_area);
		edit_tel = (EditText) findViewById(R.id.edit_tel);

		img_heard.setOnClickListener(this);
		tv_age.setOnClickListener(this);
		tv_area.setOnClickListener(this);
		findViewById(R.id.ll_heardpic).setOnClickListener(this);

		// Each radio change rewrites sexid at once, so the value sent on save is always the last
		// one checked.
		RadioGroup rb_sex = (RadioGroup) findViewById(R.id.rg_sex);
		rb_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_man:
					sexid = 0;
					break;
				case R.id.rb_women:
					sexid = 1;
					break;
				case R.id.rb_other:
					sexid = 2;
					break;

				default:
					break;
				}
			}
		});
		// These are looked up after the listener is set, so showInfo checking one of them also
		// passes through the listener and sets the same sexid.
		rb_man = (RadioButton) findViewById(R.id.rb_man);
		rb_woman = (RadioButton) findViewById(R.id.rb_women);

		showInfo();
	}

	private void showInfo() {
		userInfo = getUserInfo();
		if (userInfo != null) {
			HelperUtil.showHeardImg(userInfo.getHeadPath(), img_heard);
			edit_name.setText(StringUtil.setStringArgument(userInfo.getName()));
			tv_age.setText(StringUtil.setStringArgument(userInfo.getBirthday()));
			// Only the first site of the user is shown and kept as current_site; with no sites the
			// area field stays as the layout left it.
			if (userInfo.getSite() != null && userInfo.getSite().size() > 0) {
				current_site = userInfo.getSite().get(0);
				tv_area.setText(StringUtil.setStringArgument(current_site.name));
			}
			String tel = StringUtil.setStringArgument(userInfo.getPhoneNum());
			// A number containing "#" shows only a hint. Both branches disable the field, so the
			// phone can be seen here but never edited.
			if (tel.contains("#")) {
				edit_tel.setHint("第三方账号不可绑定手机号");
				edit_tel.setEnabled(false);
			} else {
				edit_tel.setText(tel);
				edit_tel.setEnabled(false);
			}
			// A stored value other than 0 or 1 checks no radio button, but sexid still keeps that
			// value for the save.
			sexid = userInfo.getSex();
			switch (sexid) {
			case 0:
				rb_man.setChecked(true);
				break;
			case 1:
				rb_woman.setChecked(true);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_heardpic:
		case R.id.img_heardpic:
			picname = "face.png";
			DialogUtil.getpicDialog(this, picname, true);
			break;
		case R.id.edit_age:
			Date date = null;
			// An empty birthday opens the picker on today; otherwise the shown text is parsed with
			// dateformat41 to set the starting date.
			if (tv_age.getText().toString().trim().equals("")) {
				date = new Date();
			} else {
				String dateinfo = tv_age.getText().toString().trim();
				date = DateFormat.getDate(dateinfo,getString(R.string.dateformat41));
			}
			DialogUtil.showTimePickerDialog(date, this, myHandler);
			break;
		case R.id.edit_area:
			method_area();
			break;
		case R.id.btn_save:
			if (check_all()) {
				method_SubmitInfo();
			}
			break;
		case R.id.bar_left_button:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Cached sites are used first. Only when the table is empty is the full list fetched; a fetch
	 * then fills allsites, opens the picker, replaces the t_site rows, makes the first site the
	 * global current site and saves it as JSON under "location" in base_share.
	 */
	private void method_area() {
		final SiteDaoImpl siteDao = new SiteDaoImpl(this);
		List<Site> sites = siteDao.find();
		if (sites != null && sites.size() > 0) {
			allsites.clear();
			allsites.addAll(sites);
			structArea(sites);
		} else {
			new MHandler(this, "Android/Site/select/3/All.do", null, false,
					null, null, false, false, new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message message) {
							switch (message.what) {
							case 0:
								String data = message.getData()
										.getString("data");
								if (data != null && !data.equals("")) {
									ArrayList<Site> sites = new Gson()
											.fromJson(
													data,
													new TypeToken<List<Site>>() {
													}.getType());
									if (sites != null && sites.size() > 0) {
										allsites.clear();
										allsites.addAll(sites);
										structArea(sites);
										DBUtil.clearData(PersonInfoActivity.this,siteDao, "t_site", null);
										for (Site site : sites) {
											siteDao.insert(site);
										}
										// 设置当前站点
										CommParam.getInstance().setCurrent_site(sites.get(0));
										SharedPreferences base_share  = getSharedPreferences("base_share", MODE_PRIVATE);
										SharedUtil.commitInfo(base_share, "location",
												new Gson().toJson(CommParam
														.getInstance()
														.getCurrent_site()));
									}
								}
								break;

							default:
								break;
							}
						}
					});
		}
	}

	/**
	 * The picker takes a list of columns; here there is one column of site names in allsites
	 * order, so the chosen position indexes allsites directly.
	 */
	private void structArea(List<Site> sites) {
		selectdate = new ArrayList<List<String>>();
		List<String> names = new ArrayList<String>();
		for (Site site : sites) {
			names.add(site.name);
		}
		selectdate.add(names);
		DialogUtil.showPickerDialog(PersonInfoActivity.this, selectdate,
				myHandler, 2, 0);
	}

	static class MyHandler extends Handler {
		WeakReference<PersonInfoActivity> mActivity;

		MyHandler(PersonInfoActivity activity) {
			mActivity = new WeakReference<PersonInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PersonInfoActivity theActivity = mActivity.get();
			switch (msg.what) {
			// Dashes become slashes before parsing with dateformat31; for example "1990-05-01" is
			// shown as "1990/05/01". A date after now is refused with a toast and the field keeps
			// its old text.
			case FinalVarible.FRESH_TIME:
				String birthday = (String) msg.obj;
				birthday = birthday.replace("-", "/");
				if (birthday != null) {
					Date date = DateFormat
							.getDate(
									birthday,
									theActivity
											.getString(R.string.dateformat31));

					if (date.after(new Date())) {
						theActivity
								.showToast(theActivity
										.getString(R.string.birthdary_time_lat));
					} else {
						theActivity.tv_age.setText(birthday);
					}
				}

				break;
			// The position arrives as a string. A non-number or out-of-range index is caught and
			// printed, leaving current_site and the field unchanged.
			case 2:
				String site_pos = (String) msg.obj;
				try {
					theActivity.current_site = theActivity.allsites
							.get(Integer.parseInt(site_pos));
					theActivity.tv_area
							.setText(theActivity.current_site.name);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An empty phone passes, so the phone is optional. Otherwise Validator checks the field
	 * against the mobile pattern; for example "13812345678" (13 followed by nine digits) matches.
	 */
	private boolean check_all() {
		boolean result = false;
		if (edit_tel.getText().toString().trim().equals("")||Validator.checkIsCorrect(this, edit_tel,
				"^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$",
				getString(R.string.tel_num))){
			result = true;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		Logger.i(TAG, "onActivityResult");
		// A cancelled picker, camera or crop leaves the avatar as it was.
		if (resultcode == RESULT_CANCELED) {
			return;
		}
		switch (requestcode) {
		case FinalVarible.IMAGE_REQUEST_CODE:
			// A gallery pick is resolved to a file path and sent to the crop step, which reports
			// back under RESULT_REQUEST_CODE.
			Uri uri = data.getData();
			String path = LocalImgGet.getPath(this, uri);
			File file = new File(path);
			Logger.i(TAG, "path:" + path);
			BitmapUtil.startPhotoZoom(this, Uri.fromFile(file), FinalVarible.RESULT_REQUEST_CODE);
			break;
		case FinalVarible.CAMERA_REQUEST_CODE:
			// The camera photo is expected as face.png in the take-picture folder. Without an SD
			// card the user gets a toast and no crop is started.
			if (SystemUtil.hasSdcard(this)) {
				tempFile = new File(FileUtil.getTakepicPath(), "face.png");
				BitmapUtil.startPhotoZoom(this, Uri.fromFile(tempFile), FinalVarible.RESULT_REQUEST_CODE);
			} else {
				showToast(getString(R.string.nosdcartosavePic));
			}
			break;
		case FinalVarible.RESULT_REQUEST_CODE:
			setImageToView(data);
			break;
		default:
			break;
		}
	}

	/**
	 * @param data
	 * @desc 从Intent中获取图片，并显示
	 */
	private void setImageToView(Intent data) {
		// The cropped bitmap comes in the "data" extra. It is compressed, shown, and written out
		// as face.png, which becomes the upload file; a missing extras bundle leaves everything
		// unchanged.
		Bundle extras = data.getExtras();
		if (extras != null) {
			recBitmap = extras.getParcelable("data");
			recBitmap = BitmapUtil.compressImage(recBitmap);
			img_heard.setImageBitmap(recBitmap);
			heardfile = new FileUtil().writeBitmapToSD("face.png", recBitmap);
			// 删除临时文件
			if ((tempFile != null) && (tempFile.exists())) {
				tempFile.delete();
				tempFile = null;
			}
		}
	}

	private void method_SubmitInfo() {
		// The loading dialog is dismissed in the callback whatever the result, so a failed save
		// still lets the user retry.
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.put("openId", getCode());
		params.put("name", edit_name.getText().toString().trim());
		// sexid is always 0, 1 or 2 here (from the radios, the default or the stored sex), so sex
		// is always sent.
		if (sexid >= 0) {
			params.put("sex", sexid + "");
		}
		// 第三方账号（以#开头）和没有手机号的账号不传递手机号
		if (userInfo.getPhoneNum() != null && !userInfo.getPhoneNum().startsWith("#")) {
			params.put("phone", edit_tel.getText().toString().trim());
		}
		params.put("birthday", tv_age.getText().toString().trim());
		if (current_site != null) {
			// site_id is sent only after an area is known, either from the profile or from the
			// picker.
			params.put("site_id", current_site.id);
		}
		if (heardfile != null && heardfile.exists()) {
			try {
				// If the file cannot be opened, the exception is printed and the profile is sent
				// without an avatar.
				params.put("file", heardfile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		new MHandler(PersonInfoActivity.this, "Android/User/update.do", params,
				false, null, null, true, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						switch (message.what) {
						// On success the cached user info is refreshed from the server before the
						// screen closes, so other screens see the new profile.
						case 0:
							HttpMethodUtil
									.method_getUserInfo(PersonInfoActivity.this);
							finish();
							break;
						default:
							break;
						}
					}
				}, true);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Back and the header back button both end here, so every exit plays the slide-out-right
	 * animation.
	 */
	@Override
	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}
}
