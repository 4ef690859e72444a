/*
 * A form for adding or editing one delivery address: name, phone, detail text and a delivery site
 * picked from a list. Site names come from the local table read by SiteDaoImpl, or from the server
 * when that table is empty, and in that case the fetched sites also refill the table. The picker
 * reports the chosen index through MyHandler with what 2, which sets current_site from allsites.
 * Saving validates the fields, posts them to save.do (with the id when editing), and after the
 * confirmation dialog posts tag_fresh_address so the list screen reloads.
 */
package com.galletor.yikouguo.view.my.address;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.Validator;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class PersonalAddress_AddActivity extends BaseActivity {

	private EditText edit_name,edit_tel,edit_detailaddress;
	private TextView tv_area;
	/**
	 * Non-null when opened with a "data" extra; a save then sends its id, and the area may stay
	 * unchanged.
	 */
	private Address address_modify = null;
	// 地址数据
		private List<List<String>> selectdate;
		private List<Site> allsites = new ArrayList<Site>();
		private Site current_site;
		private MyHandler myHandler = new MyHandler(this);
			@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

	}
	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		((TextView) (findViewById(R.id.bar_title)))
				.setText(R.string.address_manage);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);

	}

	@Override
	public void initWidget() {
		super.initWidget();

		setContentLayout(R.layout.activity_my_address_add);
		findViewById(R.id.save_btn).setOnClickListener(this);
		tv_area = (TextView)findViewById(R.id.tv_area);
		tv_area.setOnClickListener(this);
		edit_name = (EditText) findViewById(R.id.name_edit);
		edit_tel = (EditText) findViewById(R.id.tel_edit);
		edit_detailaddress = (EditText) findViewById(R.id.addr_edit);
		if(getIntent().hasExtra("data")) {
			address_modify = (Address)getIntent().getSerializableExtra("data");
			if(address_modify != null) {
				edit_name.setText(address_modify.getName());
				edit_tel.setText(address_modify.getPhoneNum());
				tv_area.setText(address_modify.getSiteName());
				edit_detailaddress.setText(address_modify.getAddress());
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_area:
			method_area();
			break;
		case R.id.save_btn: {
			if (checkAll()) {
				method_addAddress();
			}
			break;
		}
		case R.id.bar_left_button:
			finish();
			break;
		}
	}

	private boolean checkAll() {
		// The fields are checked in the order name, phone, detail; the && chain stops at the first
		// one that fails checkIsNull.
		if (!Validator.checkIsNull(
				this,
				edit_name,
				this.getString(R.string.order_recever_name2))
				&& !Validator.checkIsNull(this, edit_tel,
						this.getString(R.string.contact_tel))
				 && !Validator.checkIsNull(this, edit_detailaddress,
							this.getString(R.string.detail_addr)))

				 {
					// A site is required only for a new address; an edit may keep the site it
					// already has.
					if(current_site == null && address_modify == null) {
						showToast(this.getString(R.string.please_select_delivery_area));
					}else
					if (Validator.checkIsCorrect(
							this,
							edit_tel,
							"^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$",
							this.getString(R.string.phonenum))) {
						return true;
					}
				}
		return false;
	}
	
 /**
  * 将从数据库读取出来的小区信息装换成能用于picker的数据结构
  */
	private void structArea(List<Site> sites) {
 		selectdate = new ArrayList<List<String>>();
 		List<String> names = new ArrayList<String>();
 		for(Site site:sites) {
 			names.add(site.name);
 		}
 		selectdate.add(names);
		 // Request code 2 is the what value that MyHandler treats as a site choice.
		 DialogUtil.showPickerDialog(PersonalAddress_AddActivity.this, selectdate, myHandler,
				 2, 0);
	}
	
	//获取小区地址
	private void method_area() {
		 
		 final SiteDaoImpl siteDao = new SiteDaoImpl(this);
		 List<Site> sites = siteDao.find();
		 // The local table is used when it has rows; the server is asked only when it is empty or
		 // null.
		 if(sites!=null&&sites.size()>0) {
			 allsites.clear();
			 allsites.addAll(sites);
			 structArea(sites);
		 }
		 else{
			 new MHandler(this, "Android/Site/select/3/All.do",
						null, false, null, null, false, false,
						new MHandler.DataCallBack() {
							@Override
							public void returnMessage(
									Message message) {
								switch (message.what) {
								case 0: {
									String data = message
											.getData().getString(
													"data");
									if (data != null
											&& !data.equals("")) {
										ArrayList<Site> sites = new Gson()
												.fromJson(
														data,
														new TypeToken<List<Site>>() {}
																.getType());
										if (sites != null && sites.size()>0) {
											
											// allsites is filled before the picker opens, so the
											// index it returns maps to the same list.
											allsites.clear();
											allsites.addAll(sites);
											structArea(sites);
											// 清空数据
											DBUtil.clearData(PersonalAddress_AddActivity.this, siteDao, "t_site",null);
											// 插入数据
											for (Site site : sites) {
												siteDao.insert(site);
											}
											// The first fetched site also becomes the current site
											// in CommParam, and is stored as JSON under "location"
											// in base_share.
											CommParam.getInstance().setCurrent_site(sites.get(0));
											//刷新定位信息
											SharedPreferences base_share = getSharedPreferences("base_share", MODE_PRIVATE);
											SharedUtil.commitInfo(base_share,"location", new Gson().toJson(CommParam.getInstance().getCurrent_site()));
										
										} 
									}
									break;
								}
								default: {
								}
								}
							}
						});
		 }
	}
	/**
	 * 增加地址
	 */
	private void method_addAddress() {
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.put("openId", getCode());
		params.put("name", edit_name.getText().toString().trim());
		params.put("phoneNum", edit_tel.getText().toString().trim());
		// site_id is sent only when a site was picked on this screen; otherwise no site_id is
		// sent.
		if(current_site != null) {//如果非导入，说明地址有变化
			params.put("site_id", current_site.id);
		}
		params.put("address", edit_detailaddress.getText().toString().trim());
		String method = "Android/Address/save.do";
		if(address_modify != null) {
			// The id is added only when editing, so the request names the existing address.
			params.add("id", address_modify.getId());
		}
		new MHandler(this, method, params, false, null, null, true,
				false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						switch (message.what) {
						case 0: {
						new DialogUtil(PersonalAddress_AddActivity.this).commonDialog2(1, null, getString(R.string.sure), null, null,
								getString(R.string.add_address_suc), new DialogUtil.DialogCallBack() {								
								@Override
								public void resulthandlerI(int id) {
									//刷新地址列表界面
									EventBus.getDefault().post(
											"suc",
											"tag_fresh_address");
									// Runs after the confirmation dialog's callback, once the list
									// screen has been told to refresh.
									finish();
								}
							});
							
							break;
						}
						default: {
						}
						}
					}
				},true);
	}
	/**
	 * Static and holding a weak reference, so a pending picker message does not keep the activity
	 * alive.
	 */
	static class MyHandler extends Handler { 
		 
		 WeakReference<PersonalAddress_AddActivity> mActivity; 
		 
		 MyHandler(PersonalAddress_AddActivity activity) { 
		 
		  mActivity = new WeakReference<PersonalAddress_AddActivity>(activity); 
		 
		 } 
		 
		 @Override 
		 public void handleMessage(Message msg) {
	
		  PersonalAddress_AddActivity theActivity = mActivity.get(); 
		  switch (msg.what) {
		  
		//如果选择了小区
		  case 2:
			  // The picker sends the index as a string; a value that is not a number or falls
			  // outside allsites is caught, and current_site stays unchanged.
			  String site_pos = (String)msg.obj;
			  try {
				  theActivity.current_site = theActivity.allsites.get(Integer.parseInt(site_pos));
				  theActivity.tv_area.setText(theActivity.current_site.name);
			  }catch(Exception e) {
				  e.printStackTrace();
			  }
			  
			break;
			  
		  default: 
		 
		    break; 
		 
		  } 
       } 
      }
	
}
