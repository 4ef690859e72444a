package com.galletor.yikouguo.definewidget.scanpic;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择：a grid of the device's pictures, several of which can be checked, at most totalNum.
 * "Complete" writes the checked paths into CheckImgBean's list and returns RESULT_OK; back
 * leaves the list as it was and returns RESULT_CANCELED.
 */
public class CheckImgActivity extends Activity implements View.OnClickListener {

	/** 最多可选的图片数，由调用方在启动前设置 */
	public static int totalNum = 3;

	/** 设备上的全部图片路径 */
	private List<String> mImgs = new ArrayList<String>();
	/** 当前选中的图片路径 */
	private List<String> mSelected;
	private TextView tv_total;
	private CommonAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_img);
		mSelected = new ArrayList<String>(CheckImgBean.getImgBean().getListImg());

		findViewById(R.id.check_img_top_back).setOnClickListener(this);
		findViewById(R.id.check_img_top_complete).setOnClickListener(this);
		tv_total = (TextView) findViewById(R.id.id_total_preview);

		GridView gridView = (GridView) findViewById(R.id.id_gridView);
		adapter = new CommonAdapter<String>(this, mImgs, R.layout.check_img_grid_item) {
			@Override
			public void convert(ViewHolder helper, String path) {
				ImageView img = helper.getView(R.id.id_item_image);
				ImageView select = helper.getView(R.id.id_item_select);
				ImageLoader.getInstance().displayImage("file://" + path, img,
						InitAppliction.getInstance().getOptions());
				select.setImageResource(mSelected.contains(path) ? R.mipmap.pictures_selected
						: R.mipmap.picture_unselected);
			}
		};
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mImgs.get(position);
				if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() >= totalNum) {
					Toast.makeText(CheckImgActivity.this, getTotalText(), Toast.LENGTH_SHORT).show();
					return;
				} else {
					mSelected.add(path);
				}
				adapter.notifyDataSetChanged();
				tv_total.setText(getTotalText());
			}
		});

		loadImages();
		tv_total.setText(getTotalText());
	}

	/** 查询设备上的图片，最新的在前 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor == null)
			return;
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null)
					mImgs.add(path);
			}
		} finally {
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	private String getTotalText() {
		return getString(R.string.total_pic_select, mSelected.size(), totalNum);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_img_top_complete:
			List<String> listImg = CheckImgBean.getImgBean().getListImg();
			listImg.clear();
			listImg.addAll(mSelected);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.check_img_top_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
