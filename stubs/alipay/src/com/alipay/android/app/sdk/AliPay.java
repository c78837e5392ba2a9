package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Alipay fast-pay SDK's AliPay class (billing). It takes no payment and shows
 * nothing: pay() answers "not paid" (resultStatus 6001, cancelled) every time. Only a test may
 * change the next answer, through setNextResult; no app code calls it.
 */
public class AliPay {

	/** The answer pay() gives when no test has set another: resultStatus is not 9000. */
	public static final String UNPAID = "resultStatus={6001};memo={payment cancelled};result={}";

	private static String nextResult;

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocking in the real SDK; here it returns at once. Each set answer is used once. */
	public String pay(String orderInfo) {
		synchronized (AliPay.class) {
			String result = nextResult != null ? nextResult : UNPAID;
			nextResult = null;
			return result;
		}
	}

	/** For tests only: the raw result string the next pay() call returns. */
	public static void setNextResult(String result) {
		synchronized (AliPay.class) {
			nextResult = result;
		}
	}
}
