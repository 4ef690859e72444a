package com.galletor.yikouguo.definewidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galletor.yikouguo.R;

/**
 * 圆形图片 (头像). Attributes of roundedimageview: border_thickness, and border_outside_color /
 * border_inside_color for an outer and an inner ring of that thickness each.
 */
public class RoundImageView extends ImageView {
	private int borderThickness = 0;
	private int outsideColor = 0;
	private int insideColor = 0;
	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
		int rings = (outsideColor != 0 ? 1 : 0) + (insideColor != 0 ? 1 : 0);
		clip.reset();
		clip.addCircle(cx, cy, r - borderThickness * rings, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderThickness > 0) {
			borderPaint.setStrokeWidth(borderThickness);
			float ring = r - borderThickness / 2f;
			if (outsideColor != 0) {
				borderPaint.setColor(outsideColor);
				canvas.drawCircle(cx, cy, ring, borderPaint);
				ring -= borderThickness;
			}
			if (insideColor != 0) {
				borderPaint.setColor(insideColor);
				canvas.drawCircle(cx, cy, ring, borderPaint);
			}
		}
	}
}
