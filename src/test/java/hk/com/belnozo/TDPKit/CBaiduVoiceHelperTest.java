/*
 * Drives CBaiduVoiceHelper through its execAction map interface, with Robolectric's speech
 * recognizer in place of a real one. START hands the recognizer an intent built from the language
 * and the properties. The recognizer's callbacks are then queued on the main looper, and the
 * helper turns them into native engine calls tagged with its id, 3. Properties can change only
 * while recognition is stopped. An action called from another thread blocks until the main looper
 * runs it.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import hk.com.belnozo.TDPKit.Social.CBaiduVoiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Speech recognition through the helper as the engine creates it with the activity. */
@RunWith(RobolectricTestRunner.class)
public class CBaiduVoiceHelperTest extends ActivityTestBase {
	/**
	 * Made by create(), which every test calls first.
	 */
	private CBaiduVoiceHelper helper;

	/**
	 * Takes alternating keys and values, so the count must be even, and returns only the "result"
	 * entry of the answer.
	 */
	private String exec(String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return helper.execAction(params).get("result");
	}

	/** The recognizer, with its callbacks so far delivered. */
	private ShadowSpeechRecognizer recognizer() {
		// Runs the main looper first, so callbacks the helper has posted there are delivered
		// before the latest recognizer is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	private static Bundle phrases(String phrase) {
		Bundle bundle = new Bundle();
		// Recognition results arrive as a one-element list under RESULTS_RECOGNITION.
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrase)));
		return bundle;
	}

	private void create() {
		start(null);
		// The id 3 is the second field of every native call this helper makes.
		helper = new CBaiduVoiceHelper(3, activity);
	}

	@Test
	public void propertiesStartStopAndState() {
		create();
		assertEquals("success", exec("action", "SET-PROPERTY", "key", "enableStartPlayTone", "value", "yes"));
		// An unknown key gives errKey, and a value other than yes or no gives errValue.
		assertEquals("errKey", exec("action", "SET-PROPERTY", "key", "loud", "value", "yes"));
		assertEquals("errValue", exec("action", "SET-PROPERTY", "key", "enableVerbose", "value", "maybe"));
		assertEquals("errLanguage", exec("action", "START", "language", "Klingon"));
		assertEquals("success", exec("action", "START", "language", "Mandarin"));
		// Mandarin becomes the locale tag "cmn-Hans-CN", and the start tone enabled above shows up
		// as the sound_start extra.
		assertEquals("cmn-Hans-CN", recognizer().getLastRecognizerIntent().getStringExtra("language"));
		assertEquals(R.raw.bdspeech_recognition_start, recognizer().getLastRecognizerIntent().getIntExtra("sound_start", 0));
		assertEquals("start,Mandarin", exec("action", "GET-STATE"));
		// Changing a property while recognition runs is refused.
		assertEquals("errSRRunning", exec("action", "SET-PROPERTY", "key", "enableVerbose", "value", "no"));
		assertEquals("success", exec("action", "STOP"));
		assertEquals("stop,Mandarin", exec("action", "GET-STATE"));
		// A second STOP with nothing running answers "error".
		assertEquals("error", exec("action", "STOP"));
		drainGL();
		assertEquals(Arrays.asList("native onSpeechRecognitionStateChanged 3 start normal Mandarin",
				"native onSpeechRecognitionStateChanged 3 stop normal Mandarin"), NativeEngine.calls);
	}

	@Test
	public void recognizerCallbacksReachTheEngine() {
		create();
		// Partial results and voice levels are off by default, so "hel" and the RMS change are
		// dropped. The final "hello" ends the session, and its stop is reported before the
		// recognised text.
		exec("action", "START", "language", "English");
		recognizer().triggerOnPartialResults(phrases("hel"));
		recognizer().triggerOnRmsChanged(100);
		recognizer().triggerOnResults(phrases("hello"));
		// These properties are set only after the English session has ended, since a running
		// session refuses them.
		exec("action", "SET-PROPERTY", "key", "enablePartialResult", "value", "yes");
		exec("action", "SET-PROPERTY", "key", "enableVoiceLevelMeter", "value", "yes");
		exec("action", "START", "language", "Cantonese");
		recognizer().triggerOnPartialResults(phrases("nei"));
		// With the level meter on, an RMS of 100 arrives at the engine as 20.0.
		recognizer().triggerOnRmsChanged(100);
		// A network error stops the session, and the stop carries the reason networkError.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		// Called only to run the main looper, so the error callback is delivered before the GL
		// queue is drained.
		recognizer();
		drainGL();
		assertEquals(Arrays.asList("native onSpeechRecognitionStateChanged 3 start normal English",
				"native onSpeechRecognitionStateChanged 3 stop normal English",
				"native onSpeechRecognized 3 final hello English",
				"native onSpeechRecognitionStateChanged 3 start normal Cantonese",
				"native onSpeechRecognized 3 partial nei Cantonese",
				"native onSpeechRecognitionVoiceLevelChanged 3 20.0",
				"native onSpeechRecognitionStateChanged 3 stop networkError Cantonese"), NativeEngine.calls);
	}

	@Test
	public void anActionFromAnotherThreadWaitsForTheUIThread() throws Exception {
		create();
		final String[] answer = new String[1];
		// The action runs off the main thread, where the helper hands it to the UI thread and
		// waits for the answer.
		Thread engine = new Thread(new Runnable() {
			public void run() {
				answer[0] = exec("action", "GET-STATE");
			}
		});
		engine.start();
		// The main looper must keep being run while the thread waits; otherwise the posted action
		// never runs and the join never returns.
		while (engine.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			engine.join(10);
		}
		// State stop with an empty language, since nothing was ever started.
		assertEquals("stop,", answer[0]);
	}
}
