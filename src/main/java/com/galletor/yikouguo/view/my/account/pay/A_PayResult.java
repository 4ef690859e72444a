/*
 * Parses Alipay's raw result text into resultStatus and result; memo is matched but not kept. Both
 * fields stay null for null input or a missing key.
 */
package com.galletor.yikouguo.view.my.account.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果: reads "resultStatus={9000};memo={...};result={...}".
 */
public class A_PayResult {
	/**
	 * A value ends at a } followed by another known key or by the end. So "result={a}b};memo={}"
	 * yields result "a}b".
	 */
	private static final Pattern PARAM = Pattern.compile(
			"(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|;?$)",
			Pattern.DOTALL);

	private String resultStatus;
	private String result;

	public A_PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher m = PARAM.matcher(rawResult.trim());
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("result")) {
				result = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
