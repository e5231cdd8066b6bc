package hk.com.belnozo.TDPKit.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Read access to one of the app's SharedPreferences files, as the social helpers use it.
 */
public class ObscuredSharedPreferences {
	private final SharedPreferences mDelegate;

	private ObscuredSharedPreferences(SharedPreferences delegate) {
		mDelegate = delegate;
	}

	public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
		return new ObscuredSharedPreferences(context.getSharedPreferences(name, mode));
	}

	public String getString(String key, String defValue) {
		return mDelegate.getString(key, defValue);
	}
}
