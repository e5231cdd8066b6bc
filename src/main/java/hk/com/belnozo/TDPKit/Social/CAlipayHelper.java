/*
 * Starts an Alipay payment on a background thread from an order string supplied by the caller, and
 * reports the outcome to the resident activity as a key/value notification. Alipay() starts a
 * thread that runs the blocking PayTask.pay and posts the raw result string to mHandler.
 * handleMessage parses that string with PayResult and maps its status to a "result" of success,
 * error or userAbort under type "alipay_payment". Both paths use the activity given to the
 * constructor, and a null activity makes Alipay return false before anything starts.
 */
package hk.com.belnozo.TDPKit.Social;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import hk.com.belnozo.TDPKit.PayResult;
import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.util.HashMap;
import java.util.Map;

public class CAlipayHelper {
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static final String TAG = "TDPKit_CAlipayHelper";
	
	private TDPResidentActivity mActivity = null;
	
	public CAlipayHelper(TDPResidentActivity activity) {
		this.mActivity = activity;
	}

	/**
	 * Returns true as soon as the payment thread has started, not when payment ends; the outcome
	 * arrives later through mHandler. If kvdict has no "orderString" key, an empty string is
	 * passed to pay.
	 */
	public boolean Alipay(Map<String, String> kvdict) {
		if (null == this.mActivity)
			return false;
		/**
		 * orderString 由商户服务端生成，经参数传入
		 */
		String orderString = "";
		if (kvdict.containsKey("orderString"))
			orderString = kvdict.get("orderString");
		// Copied into a final local so the anonymous Runnable can capture it.
		final String strOrderString = orderString;

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(mActivity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(strOrderString);

				// The message carries the raw result string, and what = SDK_PAY_FLAG selects the
				// payment branch in handleMessage.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();

		return true;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this helper, so
	 * handleMessage runs there rather than on the pay thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				@SuppressWarnings("unused")
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				Map<String, String> mResultDict = new HashMap<String, String>();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					mResultDict.put("type", "alipay_payment");
					mResultDict.put("result", "success");
				} else {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					if (TextUtils.equals(resultStatus, "8000")) {
						// 支付结果确认中，按失败上报
						mResultDict.put("type", "alipay_payment");
						mResultDict.put("result", "error");
					} else if (TextUtils.equals(resultStatus, "6001")) {
						// 支付取消
						mResultDict.put("type", "alipay_payment");
						mResultDict.put("result", "userAbort");
					} else {
						// 其他值就可以判断为支付失败
						mResultDict.put("type", "alipay_payment");
						mResultDict.put("result", "error");
					}
				}
				// With no activity the mapped result is built but dropped.
				if (mActivity != null)
					mActivity.sendNotificaiton(mResultDict);
				break;
			}
			// Any other what value is ignored and sends no notification.
			default:
			{
				break;
			}
			}
		};
	};

}
