package hk.com.belnozo.TDPKit.Social;

import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports single sign-on outcomes to the engine as {type: "sso", serviceType, action, errorDesc}.
 */
public class CSSOHelper {
	private TDPResidentActivity mActivity;

	public CSSOHelper(TDPResidentActivity activity) {
		mActivity = activity;
	}

	/**
	 * The answer to a sign-in request of the engine's.
	 */
	public void sendSSONotification(String serviceType, String action, String errorDesc) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "sso");
		data.put("serviceType", serviceType);
		data.put("action", action);
		data.put("errorDesc", errorDesc);
		mActivity.sendNotificaiton(data);
	}

	/**
	 * A sign-in state change (logout, check-login); it reaches the engine in the same form.
	 */
	public void sendSSOBroadcast(String serviceType, String action, String errorDesc) {
		sendSSONotification(serviceType, action, errorDesc);
	}
}
