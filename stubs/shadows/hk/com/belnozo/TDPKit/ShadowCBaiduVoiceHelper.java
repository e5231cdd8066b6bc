/*
 * Stand-in for the native engine's half of CBaiduVoiceHelper: see NativeEngine.
 */
package hk.com.belnozo.TDPKit;

import hk.com.belnozo.TDPKit.Social.CBaiduVoiceHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each of the three speech callbacks only logs its name and arguments through NativeEngine.call.
 */
@Implements(CBaiduVoiceHelper.class)
public class ShadowCBaiduVoiceHelper {
	@Implementation
	protected void onSpeechRecognitionStateChanged(long nptr, String state, String desc, String language) {
		NativeEngine.call("onSpeechRecognitionStateChanged", nptr, state, desc, language);
	}

	@Implementation
	protected void onSpeechRecognitionVoiceLevelChanged(long nptr, String level) {
		NativeEngine.call("onSpeechRecognitionVoiceLevelChanged", nptr, level);
	}

	@Implementation
	protected void onSpeechRecognized(long nptr, String state, String phrase, String language) {
		NativeEngine.call("onSpeechRecognized", nptr, state, phrase, language);
	}
}
