/*
 * Strips CJK ideographs from an EditText's text after each edit, moves the cursor to the end and
 * shows a toast when anything was removed.
 */
package com.galletor.yikouguo.tools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.galletor.yikouguo.R;

/**
 * 密码框不允许输入中文：删掉输入的中文并提示
 */
public class ForbidCNTextWatcher implements TextWatcher {
	private Context context;
	private EditText editText;
	private boolean editing;

	public ForbidCNTextWatcher(Context context, EditText editText) {
		this.context = context;
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Deleting from s fires afterTextChanged again inside this call; the flag makes that
		// nested call return at once.
		if (editing) {
			return;
		}
		editing = true;
		boolean removed = false;
		// Walks backward so a deletion never shifts a character not yet checked: "a中b" keeps b,
		// drops 中, then keeps a.
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if ((c >= '\u4e00' && c <= '\u9fff') || (c >= '\u3400' && c <= '\u4dbf')) {
				s.delete(i, i + 1);
				removed = true;
			}
		}
		editing = false;
		if (removed) {
			editText.setSelection(s.length());
			Toast.makeText(context, R.string.CN_canNotBeenPwd, Toast.LENGTH_SHORT).show();
		}
	}
}
