package com.galletor.yikouguo.tools;

import android.widget.EditText;

import java.util.Locale;

/**
 * 字符串处理
 */
public class StringUtil {

	/**
	 * Text for display: "" for null, so callers can call String methods on the result.
	 */
	public static String setStringArgument(Object s) {
		if (s == null)
			return "";
		return s.toString();
	}

	/**
	 * Number text for parsing: null, "" and "null" give "0".
	 */
	public static String handleString(String s) {
		if (s == null)
			return "0";
		s = s.trim();
		if (s.equals("") || s.equals("null"))
			return "0";
		return s;
	}

	/** 保留一位小数 8.5 -> "8.5" */
	public static String getOneDecimalFromString(double v) {
		return String.format(Locale.US, "%.1f", v);
	}

	/** 光标移到末尾 */
	public static void moveToLast(EditText edit) {
		edit.setSelection(edit.getText().length());
	}
}
