package hk.com.belnozo.TDPKit.Social;

import android.content.Context;

import hk.com.belnozo.TDPKit.util.ObscuredSharedPreferences;

/**
 * Hands out the social services' app ids kept in the "TDPKitPrefs" preferences.
 */
public class CSocialSecretKeeper {
	public static String GetWeChatAppId(Context context) {
		return ObscuredSharedPreferences.getPrefs(context, "TDPKitPrefs", Context.MODE_PRIVATE).getString("WeChatAppId", null);
	}
}
