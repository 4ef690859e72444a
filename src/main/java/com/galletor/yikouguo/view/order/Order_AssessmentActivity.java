/*
 * Lets the user rate and review an order, attach up to three pictures, and submit everything as
 * one multipart request. Order id, year, month and merchant name come from intent extras data1 to
 * data4. Pictures arrive in onActivityResult either from the camera, tracked in files, or from the
 * gallery picker. The picker's selection lives in the shared CheckImgBean list and is mirrored in
 * frompic_files and frompic_view. add_showPIC shrinks each image, writes a small copy and inserts
 * a thumbnail, and tapping a thumbnail offers to delete it. Submitting checks the text, uploads
 * the rating, text and all files, then posts a refresh event and closes.
 */
package com.galletor.yikouguo.view.order;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.scanpic.CheckImgActivity;
import com.galletor.yikouguo.definewidget.scanpic.CheckImgBean;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.FileUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * 订单评论
 */
public class Order_AssessmentActivity extends BaseActivity{
	private String TAG="Order_AssessmentActivity";
	private TextView tv_name, tv_maxnum;
	private RatingBar ratingBar;
	private EditText edit_content;
	private LinearLayout ll_addpic;
	private ImageView img_addpic;
	private String orderid,ordermonth,orderyear;
	private File tempFile;
	private String picname;
	/**
	 * Small copies of camera shots; together with frompic_files they count against PIC_TOTALNUM.
	 */
	private List<File> files = new ArrayList<File>();
	private List<File> frompic_files = new ArrayList<File>();
	/**
	 * Thumbnails of gallery picks, kept so setData can remove them before rebuilding from the
	 * current selection.
	 */
	private List<ImageView> frompic_view = new ArrayList<ImageView>();
	/**
	 * Decides whether an IMAGE_REQUEST_CODE result is read as a content Uri or rebuilt from
	 * CheckImgBean; every add-picture tap sets it to false.
	 */
	private boolean is_use_systescan=true;
	private int PIC_TOTALNUM = 3;

	public void initHeaderBar() {
		TextView title = (TextView) this.findViewById(R.id.bar_title);
		title.setText(this.getString(R.string.assessment));
		this.findViewById(R.id.bar_left_button).setOnClickListener(this);
		Button rightbutton = (Button) this.findViewById(R.id.bar_right_button);
		rightbutton.setText(R.string.submit);
		rightbutton.setOnClickListener(this);

	}

	@Override
	public void initWidget() {
		this.setContentLayout(R.layout.activity_order_assessment);
		tv_name = (TextView) this.findViewById(R.id.tv_merchant_name);
		tv_maxnum = (TextView) this.findViewById(R.id.current_charnum);
		// The character counter starts at 0 and is updated by the watcher below.
		tv_maxnum.setText(String.format(getString(R.string.maxinputchar), 0));
		ratingBar = (RatingBar) findViewById(R.id.ratingBar_service);
		edit_content = (EditText) findViewById(R.id.edit_assessmentContent);
		edit_content.addTextChangedListener(watcher);
		ll_addpic= (LinearLayout) findViewById(R.id.ll_addpic);
		img_addpic=(ImageView) findViewById(R.id.image_addpic);
		img_addpic.setOnClickListener(this);
		
		Intent recintent = this.getIntent();
		if(recintent.hasExtra("data1"))
		orderid = recintent.getStringExtra("data1");
		if(recintent.hasExtra("data2"))
		orderyear = recintent.getStringExtra("data2");
		if(recintent.hasExtra("data3"))
		ordermonth=recintent.getStringExtra("data3");
		if (recintent.hasExtra("data4")) {
			String name = recintent.getStringExtra("data4");
			tv_name.setText(name);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_addpic:
			 // The current time in milliseconds makes each camera shot's file name distinct.
			 picname=System.currentTimeMillis() + "picture.jpg";
			 Logger.i(TAG,"picname:"+picname);
			 is_use_systescan=false;
			 // Static slot count for the gallery picker; one camera photo already attached leaves
			 // 2.
			 CheckImgActivity.totalNum = PIC_TOTALNUM-files.size();
			DialogUtil.getpicDialog(Order_AssessmentActivity.this, picname,is_use_systescan);
			break;
		case R.id.bar_left_button:
			finish();
			break;
		case R.id.bar_right_button:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
			if (edit_content.getText() == null) {
				return;
			}
			// Trimmed text must be non-empty and at least 10 characters long; "  good  " trims to
			// 4 characters and gets the comment_require toast.
			String content = edit_content.getText().toString().trim();
			if (content.equals("")) {
				showToast(getString(R.string.inputwarn));
				return;
			}

			if (content.length() < 10) {
				showToast(getString(R.string.comment_require));
				return;
			}

			method_commentOrder();
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		Logger.i(TAG,"onActivityResult");
		String path = null;
		// Cancelled results are ignored entirely.
		if (resultcode != RESULT_CANCELED) {
			switch (requestcode) {
			case FinalVarible.IMAGE_REQUEST_CODE:
				// After an add-picture tap this flag is false, so gallery results rebuild the
				// thumbnails through setData and return early.
				if (is_use_systescan) {
					Uri uri = data.getData();
					path = FileUtil.getMediaPath(this, uri);
				}else
				{
					setData();
					return;
				}
				break;
			case FinalVarible.CAMERA_REQUEST_CODE:
				if (SystemUtil.hasSdcard(this)) {
					if (picname != null) {
						// A new camera shot is refused once camera and gallery pictures together
						// already reach the limit of 3.
						if(files.size()+frompic_files.size()>=PIC_TOTALNUM)
						{
							showToast(getString(R.string.take_pic_prompt));
							return;
						}
							tempFile = new File(FileUtil.getTakepicPath(),
									picname);
							path=tempFile.getPath();
					}
				} else {
					showToast(getString(R.string.nosdcartosavePic));
				}
				break;
			}
			// The path stays null when there is no SD card or no picname, and then nothing is
			// added.
			if (path != null) {
				add_showPIC(path,picname);
			}
		}
	}
	
	private void add_showPIC(String path,String picname)
	{	
		Bitmap bitmap;
		File smallFile;
		// A null picname marks a gallery image: its small copy is named after the source file, and
		// it is skipped if files already holds that SD path.
		if(picname==null)
		{
			bitmap = BitmapUtil.getSmallBitmap(path);
			String filename = path.substring(path.lastIndexOf("/") + 1, path.length());			 
			try {
				File file=new FileUtil().CreateSDFile("/YIkouGuo/pic/"+filename);
				if(files.contains(file))
					return ;
			} catch (IOException e) {
				e.printStackTrace();
			}
			smallFile = new FileUtil().writeBitmapToSD(filename, bitmap);
		}
		else
		{
		// A camera image's small copy is written under the generated picname.
		bitmap = BitmapUtil.getSmallBitmap(path);
		smallFile = new FileUtil().writeBitmapToSD(picname, bitmap);
		}

		if (bitmap != null) {
			final ImageView imageView = HelperUtil.createImageview(Order_AssessmentActivity.this,
					SystemUtil.dip2px(Order_AssessmentActivity.this, 65.0F), SystemUtil
					.dip2px(Order_AssessmentActivity.this, 65.0F));
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				DialogUtil dialog = new DialogUtil(Order_AssessmentActivity.this);
				dialog.commonDialog2(
						2,
						Order_AssessmentActivity.this.getString(R.string.prompt),
						Order_AssessmentActivity.this.getString(R.string.cancel),
						Order_AssessmentActivity.this.getString(R.string.sure),
						null, Order_AssessmentActivity.this.getString(R.string.areayousuerTodeletePIC), new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int resultCode) {
								// On result code 2 the thumbnail is removed and its small file
								// deleted. The file is then dropped from the list it came from;
								// gallery files are also taken out of the shared CheckImgBean
								// selection.
								if(resultCode == 2){
									ll_addpic.removeView(v);
									File file=(File) v.getTag();
									file.delete();
									// This picname is the add_showPIC parameter captured for this
									// thumbnail, not the field, so it still tells camera and
									// gallery images apart later.
									if(picname==null)
									{
										handleData(file);
										frompic_files.remove(file);
									}
									else
									{
										files.remove(file);
									}
								}
								
							}
						});
				}
			});
			if(picname!=null)
			{
			files.add(smallFile);
			}
			else
			{
				frompic_files.add(smallFile);
				frompic_view.add(imageView);
			}
			// Deletes the full-size camera file once its small copy exists.
			if (tempFile != null) {
				tempFile.delete();
			} 
			imageView.setTag(smallFile);
			// Inserting at childCount - 1 keeps the add-picture button as the last child.
			ll_addpic.addView(imageView, ll_addpic.getChildCount() - 1);
		}
	}
	/**
	 * 当移除从图片库选择的图片，处理CheckImgBean图片文件的位置
	 * @param file
	 */
	private void handleData(File file) {
		// Matches by file name only, because the small copy lives in a different directory from
		// the selected source. If nothing matches, removing the local path leaves the list
		// unchanged.
		String path = file.getAbsolutePath();
		String filename = path.substring(path.lastIndexOf("/") + 1, path.length());
		String urlpath = path;
		for (String img_url : CheckImgBean.getImgBean().getListImg()) {
			String name = img_url.substring(img_url.lastIndexOf("/") + 1, img_url.length());
			if(name.equals(filename))
			{
				urlpath = img_url;
				break;
			}
		}
		CheckImgBean.getImgBean().getListImg().remove(urlpath);
	}

	/**
	 * 从图片库选择已有的图片
	 */
	private void setData() {
		// An empty selection keeps the current gallery thumbnails as they are.
		if(CheckImgBean.getImgBean().getListImg().size()>0)
		{
		// Old gallery copies and thumbnails are cleared before the whole current selection is
		// re-added, so no picture is shown twice.
		frompic_files.clear();
		for(ImageView imageView:frompic_view)
		{
		ll_addpic.removeView(imageView);
		}
		for(String img_url:CheckImgBean.getImgBean().getListImg())
		{
			add_showPIC(img_url, null);
		}
		}
	}
	/**
	 * Caps the review text at 100 characters and keeps the counter label in step with its length.
	 */
	TextWatcher watcher = new TextWatcher() {
		String beforString;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforString = edit_content.getText().toString();
			// Warns when the text is already over 100 characters before a change.
			if (beforString.length() > 100) {
				showToast(getString(R.string.outofline));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			String content = edit_content.getText().toString();
			int totalnum = content.length();
			// Over 100 characters the text is cut to its first 100. setText then runs the watcher
			// again at length 100, which updates the counter, and the cursor is moved to the end.
			if (totalnum > 100) {
				content = content.substring(0, 100);
				edit_content.setText(content);
				StringUtil.moveToLast(edit_content);
			} else {
				tv_maxnum.setText(String.format(getString(R.string.maxinputchar),
						totalnum));
			}
		}
	};

	/**
	 * 订单评论
	 */
	private void method_commentOrder() {
		final Dialog dialog = DialogUtil
				.loadingDialog(Order_AssessmentActivity.this, null, false);

		RequestParams params = new RequestParams();
		params.put("open_id", this.getCode());
		// The star rating is truncated to an int, so 3.5 stars is sent as 3.
		params.put("favourableComment", (int) ratingBar.getRating());
		params.put("comment", edit_content.getText().toString().trim());
		params.put("orders_id", orderid);
		params.put("year", orderyear);
		params.put("month", ordermonth);
		// Files are sent as files0, files1 and so on, camera shots first and then gallery picks. A
		// file that throws FileNotFoundException is skipped without using up an index.
		int i = 0;
		for (File file : files) {
			try {
				params.put("files" + i, file);
				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		for (File file : frompic_files) {
			try {
				params.put("files" + i, file);
				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		new MHandler(Order_AssessmentActivity.this, "Android/Orders/submitComment.do",
				params, false, null, null, true, false,
				new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						switch (message.what) {
						case 0:
							// On success the server message is shown, "suc" is posted under
							// tag_freshorder for subscribers that refresh order lists, and the
							// screen closes.
							String msg = message.getData().getString("msg");
							Toast.makeText(Order_AssessmentActivity.this, msg,
									Toast.LENGTH_SHORT).show();
							EventBus.getDefault().post("suc", "tag_freshorder");
							finish();
							break;
						}

					}
				}, true);
	}
}
