package com.galletor.yikouguo.tools;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.galletor.yikouguo.R;

/**
 * 输入校验. Each failing check shows a toast that names its field.
 */
public class Validator {

	/**
	 * True when the trimmed text is empty.
	 */
	public static boolean checkIsNull(Context context, EditText edit, String name) {
		if (edit.getText().toString().trim().equals("")) {
			Toast.makeText(context, String.format(context.getString(R.string.app_no_null), name),
					Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * True when the whole trimmed text matches regex.
	 */
	public static boolean checkIsCorrect(Context context, EditText edit, String regex, String name) {
		if (edit.getText().toString().trim().matches(regex))
			return true;
		Toast.makeText(context, String.format(context.getString(R.string.pleaseinputcorrect), name),
				Toast.LENGTH_SHORT).show();
		return false;
	}
}
