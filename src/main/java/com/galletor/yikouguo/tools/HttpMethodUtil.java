/*
 * Static helpers that hand an endpoint path under Android/ and RequestParams to MHandler and
 * process results in its DataCallBack only when msg.what is 0. Results leave through EventBus tags
 * (tag_category, tag_collect, time_limit, tag_freshorder), local DAO tables, the user_share
 * preferences, or a payment class picked by the order's pay type. The verification-code, order and
 * payment calls show a DialogUtil loading dialog and dismiss it first in the callback, whatever
 * the outcome. Category and collection lists are parsed and stored on a new Thread, which also
 * makes their EventBus posts. Image upload skips MHandler and runs its own AsyncTask.
 */
package com.galletor.yikouguo.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.dao.BusinessType;
import com.galletor.yikouguo.dao.BusinessTypeDaoImpl;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.pojo.ResultInfo;
import com.galletor.yikouguo.pojo.ResultSate;
import com.galletor.yikouguo.view.my.account.pay.Fiap;
import com.galletor.yikouguo.view.my.account.pay.W_pay;
import com.galletor.yikouguo.view.order.Order;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

public class HttpMethodUtil {
	private static final String TAG="HttpMethodUtil";
	//获取分类
	public static void method_getcategory(final Context context,
			final SharedPreferences base_share){
		
		
		// Sends no params; a non-empty data string is parsed as a BusinessType JSON array that
		// replaces the local category table.
		new MHandler(context, "Android/BusinessType/select.do", null, true, null,null,
				false, false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message msg) {
						switch (msg.what) {
						case 0:
							Bundle bundle=msg.getData();
							String datas=bundle.getString("data");
							if(datas==null)
								break;
							final String data=bundle.getString("data");
							// Missing or empty data leaves the stored categories as they were and
							// posts nothing.
							if(data==null||data.equals(""))
								break;
				new Thread(new Runnable() {
								
								@Override
								public void run() {
									Gson gson=new Gson();
									// Gson returns null for a JSON null, hence the check; an empty
									// array still clears the table and posts an empty list.
									ArrayList<BusinessType> categories=gson.fromJson(data, new TypeToken<List<BusinessType>>() { }.getType());
									if(categories==null)
										return;
									BusinessTypeDaoImpl dataDao=new BusinessTypeDaoImpl(context);
									// Clearing t_category before inserting keeps the table equal
									// to this response instead of piling up rows from earlier
									// calls.
									DBUtil.clearData(context, dataDao, "t_category", null);
									for(BusinessType category:categories){
										dataDao.insert(category);
									}
									// Posted only after every insert, so a tag_category subscriber
									// that reads the table sees the whole list.
									EventBus.getDefault().post(categories, "tag_category");
								}
							}).start();
							
							break;

						default:
							break;
						}
					}
				});
		
		
	}
	//获取收藏的商家
			public static void method_CollectBusiness(final Context context,String openid){
				// Only calls MHandler when find() gives null or an empty list; once any collected
				// business is stored locally the method does nothing.
				final BusinessDaoImpl businessDao=new BusinessDaoImpl(context);
				List<Business> collect_business=businessDao.find();
				if(collect_business==null||collect_business.size()<=0){
					RequestParams params=new RequestParams();
					params.add("open_id",openid);
				new MHandler(context, "Android/CollectionBusiness/selectBusiness.do", params, false, null,null,
						false, false, new MHandler.DataCallBack() {
							@Override
							public void returnMessage(Message msg) {
								switch (msg.what) {
								case 0:
									final String datas=msg.getData().getString("data");
									if(datas==null)
										break;
						new Thread(new Runnable() {
								
								@Override
								public void run() {
									if(datas==null||datas.equals(""))
										return;
									Gson gson=new Gson();
									ArrayList<Business> businesses=gson.fromJson(datas, new TypeToken<List<Business>>() { }.getType());
									if(businesses==null)
										return;
									for(Business business:businesses){
										// Each row is stamped with the current user's id, so
										// CommParam must hold user info before this thread runs.
										business.setUid(CommParam.getInstance().getUserInfo().getId());
										businessDao.insert(business);
									}
									// Listeners on tag_collect get the parsed list after all
									// inserts.
									EventBus.getDefault().post(businesses, "tag_collect");
								}
							}).start();
									
									break;

								default:
									break;
								}
							}
						});
				}
			}
	
	//上传图片
		@SuppressWarnings("unchecked")
		public static void method_updateImage(final Activity mActivity,final String methodurl,
				final Map<String, String> textparams,
				final Map<String, File> files,final Handler handler){
			// Uploads the files with the text fields off the UI thread, then on success deletes
			// the local copies and notifies the caller's handler.
			final AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
				Dialog pgdDialog;
				@Override
				protected String doInBackground(String... params) {
					// Stays empty when the upload throws, which makes onPostExecute return without
					// deleting files or showing anything.
					String result = "";
					try {
						// Full endpoint is a fixed base address followed by methodurl.
						String url="http://shop.example/"+methodurl;
						UploadImage upload=new UploadImage();
						result = upload.upload(url, textparams, files);
						Logger.i(TAG, "result:"+result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(result==null||result.equals(""))
						return;
					Gson gson=new Gson();
					ResultInfo resultInfo=gson.fromJson(result, ResultInfo.class);
					if(resultInfo==null)
						return;
					ResultSate state=resultInfo.getState();
					// Code 0 deletes every uploaded file from disk and sends empty message 16 to
					// the handler; any other code toasts the state message.
					if(state.getCode()==0){
						for(Map.Entry<String, File> entry:files.entrySet()){
							File imagfile=entry.getValue();
							String srcpath=imagfile.getAbsolutePath();
							FileUtil.deleteLocalFile(srcpath);
						}
						handler.sendEmptyMessage(16);
					}else{
						String infos=state.getMsg();
						// The literal text "null" is treated like a missing message and replaced
						// by R.string.handlefail.
						if(infos==null||infos.equals("")||infos.equals("null"))
							infos=mActivity.getString(R.string.handlefail);
					Toast.makeText(mActivity, infos, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			};
			// The execute argument is never read; doInBackground uses the captured finals.
			task.execute("");
		}
		//获取验证码
		public static void method_getverifyCode(final Activity context,String tel,Object obj){
			final Dialog dialog=DialogUtil.loadingDialog(context, null, false);
			RequestParams params=new RequestParams();
			params.add("phoneNum", tel);
			String method="Android/PhoneCode/send.do";
			if(obj!=null)
				method="Android/PhoneCode/send.do";
			new MHandler(context, method, params, false, null,null,
					true, false, new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message msg) {
							// Dismissed before the switch, so the dialog closes on every outcome,
							// not only on success.
							dialog.dismiss();
							switch (msg.what) {
							case 0:
								// Only success posts "suc" to time_limit; failures post nothing.
								EventBus.getDefault().post("suc", "time_limit");
								break;

							default:
								break;
							}
						}
					});
		}
		//获取用户信息
		public static void method_getUserInfo(final Context context){
			RequestParams params=new RequestParams();
			SharedPreferences user_share=context.getSharedPreferences("user_share", Context.MODE_PRIVATE);
			// open_id comes from CommParam's uid rather than a parameter, unlike method_pay_Now
			// which takes it as an argument.
			params.add("open_id", CommParam.getInstance().getUid());
			// Lets the loopj client resend the request body if it retries.
			params.setHttpEntityIsRepeatable(true);
			new MHandler(context, "Android/User/get.do", params, false, user_share,"user_detail",
					false, false,new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message msg) {
							switch (msg.what) {
							case 0:
								Bundle bundle=msg.getData();
								if(bundle!=null){
									String data=bundle.getString("data");
									// A non-empty data JSON string is saved into user_share
									// through HelperUtil, passing an empty string as the middle
									// argument.
									if(!data.equals(""))
										HelperUtil.saveUserInfo(context.getSharedPreferences("user_share", Context.MODE_PRIVATE), "", data);
								}
								break;

							default:
								break;
							}
						}
					});
		}
		//修改订单状态
		public static void method_ModifyOrderStatus(final Activity context,final String status,final String orderid,
				String year,String month){
			final Dialog dialog=DialogUtil.loadingDialog(context, null, false);
					RequestParams params=new RequestParams();
			params.add("open_id", CommParam.getInstance().getUid());
			params.add("status", status);
			params.add("orders_id",orderid);
			params.add("year", year);
			params.add("month", month);
			params.setHttpEntityIsRepeatable(true);
			new MHandler(context, "Android/Orders/updateStatus.do", params, false, null,null,
					true, false,new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message msg) {
							dialog.dismiss();
							switch (msg.what) {
							case 0:
								Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
								// Delete, refund and status change all post "suc" to
								// tag_freshorder, so a single tag_freshorder subscriber hears all
								// three.
								EventBus.getDefault().post("suc","tag_freshorder");
								// Only status "10" also triggers method_getUserInfo, which
								// refreshes user_share after the order change.
								if(status.equals("10"))
									method_getUserInfo(context);
								break;

							default:
								break;
							}
						}
					});
		}

		//删除订单
		public static void method_DeleteOrder(final Activity context,final String orderid,
				String year,String month){
			final Dialog dialog=DialogUtil.loadingDialog(context, null, false);
					RequestParams params=new RequestParams();
			params.add("open_id", CommParam.getInstance().getUid());
			params.add("orders_id",orderid);
			params.add("year", year);
			params.add("month", month);
			params.setHttpEntityIsRepeatable(true);
			new MHandler(context, "Android/Orders/deleteOrder.do", params, false, null,null,
					true, false,new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message msg) {
							dialog.dismiss();
							switch (msg.what) {
							case 0:
								Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
								EventBus.getDefault().post("suc", "tag_freshorder");
								break;

							default:
								break;
							}
						}
					});
		}
		
		//申请退款
		public static void method_tuikuan(final Activity context,final String orderid,
				String year,String month,String remarks){
			final Dialog dialog=DialogUtil.loadingDialog(context, null, false);
					RequestParams params=new RequestParams();
			params.add("open_id", CommParam.getInstance().getUid());
			params.add("orders_id",orderid);
			params.add("year", year);
			params.add("month", month);
			params.add("remarks", remarks);
			params.setHttpEntityIsRepeatable(true);
			// The only MHandler call here with an extra trailing true argument.
			new MHandler(context, "Android/Orders/returnMoney.do", params, false, null,null,
					true, false,new MHandler.DataCallBack() {
						@Override
						public void returnMessage(Message msg) {
							dialog.dismiss();
							switch (msg.what) {
							case 0:
								EventBus.getDefault().post("suc", "tag_freshorder");
									Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
							}
						}
					},true);
		}
		//显示申请退款对话框
			public static void showTuiKuanDialog(final Activity context,final String orderid,
								final String year,final String month){
				// Shows a refund form 6/7 of the screen wide that back and outside touches cannot
				// dismiss; only its two buttons close it.
				final Dialog dlg = new Dialog(context, R.style.CustomDialog);
				Window window = dlg.getWindow();
				window.setContentView(R.layout.dialog_tuikuan);
				WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				int width = wm.getDefaultDisplay().getWidth();
				// Division comes first: a 1080-pixel screen gives 1080/7=154, times 6 = 924,
				// slightly under a true 6/7 of 925.
				width=width/7*6;
				lp.width = width;
				dlg.getWindow().setAttributes(lp);
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				final EditText  edit_reason=(EditText) window.findViewById(R.id.edit_reason);
				window.findViewById(R.id.button1).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// button1 just closes the dialog without sending anything.
								dlg.dismiss();
							}
						});
				window.findViewById(R.id.button2).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog closes before validation, so an empty reason shows a
								// toast and the user must reopen the form.
								dlg.dismiss();
								String reasons=edit_reason.getText().toString().trim();
								// Trimmed first, so a reason of only spaces counts as empty.
								if(reasons.equals(""))
									Toast.makeText(context, R.string.shenqingtuikuan_promt_empty, Toast.LENGTH_SHORT).show();
								else
									method_tuikuan(context, orderid, year, month,reasons);
								
							}
				});
				dlg.show();
					
					
			}
			//获取支付信息并发起支付
			public static void method_pay_Now(final Activity context,String open_id,final Order order,String year,String month){
				// Fetches pay data for the order, then hands it to the payment class matching
				// order.getNetPayType().
				final Dialog dialog=DialogUtil.loadingDialog(context, null, false);
				RequestParams params=new RequestParams();
				params.add("open_id", open_id);
				// Order id comes from the Order object while open_id, year and month are passed
				// separately.
				params.add("orders_id",order.getId());
				params.add("year", year);
				params.add("month", month);
				new MHandler(context, "Android/Orders/getPayOrderInfo.do", params, false, null,null,
						true, false,new MHandler.DataCallBack() {
							@Override
							public void returnMessage(Message msg) {
								dialog.dismiss();
								switch (msg.what) {
								case 0:
									final Bundle bundle=msg.getData();
									if(bundle!=null){
										String datas=bundle.getString("data");
										if(datas==null||datas.equals(""))
											return;
										// Type 1 passes the data string to Fiap.pay, type 2 to
										// W_pay.genPayReq; any other type does nothing after the
										// dialog closes.
										switch (order.getNetPayType()) {
										case 1://支付宝
											Fiap f=new Fiap(context,true);
											f.pay(datas);
											break;
										case 2://微信
											W_pay w_pay=new W_pay(context,false);
											w_pay.genPayReq(datas);
											break;
										default:
											break;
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
