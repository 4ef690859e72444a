/*
 * Builds the app's dialogs and reports choices back to callers. Instance methods use the stored
 * context: commonDialog2 sends the pressed button's number to a DialogCallBack, and showInfoExit
 * builds on it to post an EventBus event. The static pickers send their result as a Handler
 * message. getpicDialog reports through startActivityForResult. The wheel, date and picture sheets
 * all go through showAtBottom, which sets the content, anchors the window at the bottom and shows
 * it.
 */
package com.galletor.yikouguo.tools;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.EventBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.definewidget.scanpic.CheckImgActivity;

/**
 * 对话框工具：加载框、按钮提示框、退出确认、滚轮选择、日期选择、取图方式
 */
public class DialogUtil {
	/**
	 * Used by the instance methods to inflate layouts and read strings.
	 */
	private Context context;

	public DialogUtil(Context context) {
		this.context = context;
	}

	public interface DialogCallBack {
		/** id: 1, 2, 3 = the first, second, third button */
		void resulthandlerI(int id);
	}

	/**
	 * 加载框，显示后返回；msg 为 null 时显示默认文字
	 */
	public static Dialog loadingDialog(Context context, String msg, boolean cancelable) {
		Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_progress, null);
		TextView tv_msg = (TextView) view.findViewById(R.id.textView_loadingmsg);
		tv_msg.setText(msg == null ? context.getString(R.string.app_dialog_progress_loading) : msg);
		dialog.setContentView(view);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Showing is skipped for a finishing activity, because adding a window then can fail. The
		// dialog is still returned so the caller can dismiss it.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * 一到三个按钮的提示框
	 * @param count  按钮个数 1-3
	 * @param title  标题，null 不显示
	 * @param btn1   第一个按钮文字，回调 1
	 * @param btn2   第二个按钮文字，回调 2
	 * @param btn3   第三个按钮文字，回调 3
	 * @param message 内容
	 * @param callBack 可为 null（只关闭）
	 */
	public void commonDialog2(int count, String title, String btn1, String btn2, String btn3,
			String message, final DialogCallBack callBack) {
		final Dialog dialog = new Dialog(context, R.style.AlertDialogStyle);
		// requestWindowFeature has to run before setContentView below.
		if (title == null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			dialog.setTitle(title);
		}
		View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		((TextView) view.findViewById(R.id.dialog_showmessage)).setText(message);
		TextView[] buttons = { (TextView) view.findViewById(R.id.button1),
				(TextView) view.findViewById(R.id.button2), (TextView) view.findViewById(R.id.button3) };
		View[] lines = { view.findViewById(R.id.line_one), view.findViewById(R.id.line_two) };
		String[] texts = { btn1, btn2, btn3 };
		// Buttons with index below count get text and a listener; the rest are hidden along with
		// the divider to their left. With count 2, button3 and line_two go; with count 1, button2,
		// button3 and both lines go.
		for (int i = 0; i < buttons.length; i++) {
			// A final 1-based copy per iteration, captured by that button's listener.
			final int id = i + 1;
			if (i < count) {
				buttons[i].setText(texts[i]);
				buttons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the callback runs.
						dialog.dismiss();
						if (callBack != null) {
							callBack.resulthandlerI(id);
						}
					}
				});
			} else {
				buttons[i].setVisibility(View.GONE);
				lines[i - 1].setVisibility(View.GONE);
			}
		}
		dialog.setContentView(view);
		// The back key does not close it, so only a button ends it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 退出确认；确定后通知所有界面关闭（EventBus tag "exit"）
	 */
	public void showInfoExit() {
		// Button 1 is cancel and button 2 is confirm, so id 2 means the user agreed.
		commonDialog2(2, context.getString(R.string.app_exit_title), context.getString(R.string.dialog_cancel),
				context.getString(R.string.sure), null, context.getString(R.string.app_exit_message),
				new DialogCallBack() {
					@Override
					public void resulthandlerI(int id) {
						if (id == 2) {
							// The event is posted under the tag "exit", and subscribers on that
							// tag do the closing.
							EventBus.getDefault().post("exit", "exit");
						}
					}
				});
	}

	/**
	 * 滚轮选择（一列或两列）；确定后发送 what，obj 为各列所选下标，逗号分隔，如 "1,3"
	 * @param position 每列初始选中的下标
	 */
	public static void showPickerDialog(Activity activity, List<List<String>> columns,
			final Handler handler, final int what, int position) {
		// With no columns, nothing is shown.
		if (columns == null || columns.isEmpty()) {
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.PickerDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// One column uses the one-wheel layout, any other count uses the two-wheel layout, and
		// columns past the second are never read.
		View view = LayoutInflater.from(activity).inflate(
				columns.size() == 1 ? R.layout.wheel_view_layout_one : R.layout.wheel_view_layout, null);
		final NumberPicker[] wheels = columns.size() == 1
				? new NumberPicker[] { (NumberPicker) view.findViewById(R.id.wheelView1) }
				: new NumberPicker[] { (NumberPicker) view.findViewById(R.id.wheelView1),
						(NumberPicker) view.findViewById(R.id.wheelView2) };
		for (int i = 0; i < wheels.length; i++) {
			List<String> column = columns.get(i);
			// An empty column ends the method before the dialog is shown.
			if (column == null || column.isEmpty()) {
				return;
			}
			// Every column starts from the same position, which setWheel clamps to that column's
			// range.
			setWheel(wheels[i], column.toArray(new String[column.size()]), position);
		}
		view.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.textView_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < wheels.length; i++) {
					if (i > 0) {
						sb.append(",");
					}
					// Wheels run from 0, so getValue is the selected index.
					sb.append(wheels[i].getValue());
				}
				dialog.dismiss();
				// The message carries the joined indexes as obj and is handled on the handler's
				// own thread.
				handler.obtainMessage(what, sb.toString()).sendToTarget();
			}
		});
		showAtBottom(dialog, view);
	}

	/**
	 * 日期选择；确定后发送 FRESH_TIME，obj 为 "yyyy-MM-dd"
	 */
	public static void showTimePickerDialog(Date date, Activity activity, final Handler handler) {
		final Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		final Dialog dialog = new Dialog(activity, R.style.PickerDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(R.layout.view_datepicker, null);
		final NumberPicker np_year = (NumberPicker) view.findViewById(R.id.year);
		final NumberPicker np_month = (NumberPicker) view.findViewById(R.id.month);
		final NumberPicker np_day = (NumberPicker) view.findViewById(R.id.day);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		int year = calendar.get(Calendar.YEAR);
		// The range is widened to include the starting year, so setValue never falls outside it. A
		// date in 1850 gives 1850 up to this year.
		np_year.setMinValue(Math.min(1900, year));
		np_year.setMaxValue(Math.max(thisYear, year));
		np_year.setValue(year);
		np_month.setMinValue(1);
		np_month.setMaxValue(12);
		// Calendar months count from 0, the picker from 1.
		np_month.setValue(calendar.get(Calendar.MONTH) + 1);
		np_day.setMinValue(1);
		// The day range starts from the initial month's length.
		np_day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		np_day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		// Changing the year or month recomputes the month's day count, so February of a leap year
		// allows 29. When the maximum drops, the picker pulls a larger day down, so 31 becomes 30
		// on switching to April.
		NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Calendar c = Calendar.getInstance();
				// clear resets the other fields, so only the year, month and day set next decide
				// the month length.
				c.clear();
				c.set(np_year.getValue(), np_month.getValue() - 1, 1);
				np_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		np_year.setOnValueChangedListener(dayRange);
		np_month.setOnValueChangedListener(dayRange);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.txt_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are zero-padded, so month 3 and day 7 become "03" and "07".
				String result = String.format("%04d-%02d-%02d", np_year.getValue(), np_month.getValue(),
						np_day.getValue());
				dialog.dismiss();
				handler.obtainMessage(FinalVarible.FRESH_TIME, result).sendToTarget();
			}
		});
		showAtBottom(dialog, view);
	}

	/**
	 * 选择图片来源：拍照（请求码 1，存到 getTakepicPath()/picName）或相册（请求码 0）
	 * @param systemPick true 用系统相册，false 用 CheckImgActivity 多选
	 */
	public static void getpicDialog(final Activity activity, final String picName, final boolean systemPick) {
		final Dialog dialog = new Dialog(activity, R.style.dialog_get_img_StyleBottom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picselete, null);
		view.findViewById(R.id.getpic_fromcamer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size photo to that file instead of returning it in
				// the result.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(FileUtil.getTakepicPath(), picName)));
				activity.startActivityForResult(intent, FinalVarible.CAMERA_REQUEST_CODE);
			}
		});
		view.findViewById(R.id.getpic_fromsdcard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent;
				if (systemPick) {
					intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
				} else {
					intent = new Intent(activity, CheckImgActivity.class);
				}
				// Both gallery choices use the same request code.
				activity.startActivityForResult(intent, FinalVarible.IMAGE_REQUEST_CODE);
			}
		});
		view.findViewById(R.id.cancelhandl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		showAtBottom(dialog, view);
	}

	private static void setWheel(NumberPicker wheel, String[] values, int position) {
		// Clearing the displayed values first keeps an older, shorter array from being indexed
		// past its end while the range changes.
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(values.length - 1);
		wheel.setDisplayedValues(values);
		wheel.setWrapSelectorWheel(false);
		// Blocking descendant focus keeps the picker's text field from taking input, so no
		// keyboard opens.
		wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Out-of-range positions are clamped: 5 with 3 values selects 2, and -1 selects 0.
		wheel.setValue(Math.max(0, Math.min(position, values.length - 1)));
	}

	private static void showAtBottom(Dialog dialog, View view) {
		dialog.setContentView(view);
		// A touch outside the sheet cancels it, and the callers then get no result.
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Full width, with height fitted to the content.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
}
