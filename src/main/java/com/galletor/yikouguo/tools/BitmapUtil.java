/*
 * Static bitmap helpers: decode from file or resource, downsample by powers of two, re-encode as
 * JPEG to fit a size budget, and launch the system crop screen. TouchDark dims a view's drawable
 * while it is pressed. ImageLoadingListener_ClickShowImg fills one ImageView from the loader's
 * callbacks, using its tag to ignore results for an address it no longer shows, and after a
 * successful load lets a tap open the full image in a dialog.
 */
package com.galletor.yikouguo.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 图片工具
 */
public class BitmapUtil {

	/**
	 * 按下时变暗，抬起恢复；返回 false，点击事件照常触发
	 */
	public static View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// An ImageView tints its image, any other view tints its background, and a view with
			// neither is left alone.
			Drawable drawable = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
			if (drawable != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// SRC_ATOP blends black at alpha 90 of 255 over the drawable's opaque pixels
					// only.
					drawable.setColorFilter(Color.argb(90, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				// CANCEL also restores the drawable, so a press that turns into a scroll does not
				// stay dark.
				case MotionEvent.ACTION_CANCEL:
					drawable.clearColorFilter();
					v.invalidate();
					break;
				default:
					break;
				}
			}
			return false;
		}
	};

	public static Bitmap getBitmapFromPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap getBitmapFromResources(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * 按 480x800 采样读取图片，失败返回 null
	 */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while halving again keeps both sides at least 480x800. For 2000x3000,
		// sample 2 gives 1000x1500 and sample 4 would give 750 < 800, so 2 is used. An unreadable
		// file leaves both sides 0, so sample stays 1.
		while (options.outWidth / (sample * 2) >= 480 && options.outHeight / (sample * 2) >= 800) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 压缩到 100KB 以内（JPEG 质量递减）
	 */
	public static Bitmap compressImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality falls by 10 from 100 and stops at 10 even if the data is still too big. Integer
		// division lets sizes up to 101*1024-1 bytes count as 100 and pass.
		while (baos.size() / 1024 > 100 && quality > 10) {
			// reset drops the previous encoding so size measures only the new attempt.
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
		// If the JPEG bytes cannot be decoded, the original bitmap is returned.
		return bitmap != null ? bitmap : image;
	}

	/**
	 * 系统裁剪（1:1），结果 Bitmap 在返回 Intent 的 extras "data" 中
	 */
	public static void startPhotoZoom(Activity activity, Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// The crop result is returned as a 200x200 bitmap.
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * loadImage 的回调：图片按 size 缩放后放进 ImageView（tag 仍是这个地址时），点击看大图
	 */
	public static class ImageLoadingListener_ClickShowImg implements ImageLoadingListener {
		private ImageView imageView;
		private int loadingRes;
		private int failRes;
		private int emptyRes;
		private int size;

		public ImageLoadingListener_ClickShowImg(ImageView imageView, int loadingRes, int failRes,
				int emptyRes, int size) {
			this.imageView = imageView;
			this.loadingRes = loadingRes;
			this.failRes = failRes;
			this.emptyRes = emptyRes;
			this.size = size;
		}

		/**
		 * A null tag accepts every address. Otherwise a tag holding another address means the view
		 * now shows a different image, and this callback is ignored.
		 */
		private boolean isMine(String imageUri) {
			Object tag = imageView.getTag();
			return tag == null || tag.equals(imageUri);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (isMine(imageUri)) {
				imageView.setImageResource(loadingRes);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (isMine(imageUri)) {
				imageView.setImageResource(failRes);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
			if (!isMine(imageUri)) {
				return;
			}
			if (loadedImage == null) {
				imageView.setImageResource(emptyRes);
				return;
			}
			// The longer side is scaled to size. For 800x600 and size 200, scale is 0.25, giving
			// 200x150. Math.max keeps very thin images at least one pixel wide.
			float scale = (float) size / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
			imageView.setImageBitmap(Bitmap.createScaledBitmap(loadedImage,
					Math.max(1, Math.round(loadedImage.getWidth() * scale)),
					Math.max(1, Math.round(loadedImage.getHeight() * scale)), true));
			// The dialog shows the full loaded bitmap, not the scaled copy, and a tap on it
			// dismisses it.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(v.getContext(),
							android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					ImageView big = new ImageView(v.getContext());
					big.setScaleType(ImageView.ScaleType.FIT_CENTER);
					big.setImageBitmap(loadedImage);
					big.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setContentView(big);
					dialog.show();
				}
			});
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (isMine(imageUri)) {
				imageView.setImageResource(emptyRes);
			}
		}
	}
}
