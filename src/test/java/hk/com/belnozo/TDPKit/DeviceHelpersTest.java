/*
 * Covers the device-facing helpers on Robolectric shadows, each reporting to the native engine
 * whose calls the base class records. Sensor tests register shadow sensors and push events to the
 * listeners, then drain the GL queue so queued engine calls are recorded. The recorder tests
 * follow CAudioRecorder through its timer ticks, its time limit, cancelling, and microphones that
 * fail to prepare or to stop. The album tests check the synchronous answer of SaveToPhotoAlbum and
 * the onResult outcome that arrives later. The last test checks AegisVideoView's play, pause,
 * resume and stop callbacks.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import hk.com.belnozo.TDPKit.util.SaveToPhotoAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shake, sensors, audio recording, saving to the album and the video view. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest extends ActivityTestBase {
	/**
	 * Set by sensor(), which must therefore run before send().
	 */
	private ShadowSensorManager sensors;

	private Sensor sensor(int type) {
		// Registers a new shadow sensor of the given type, so helpers started afterwards can find
		// it.
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors.addSensor(sensor);
		return sensor;
	}

	/**
	 * Sends the same reading the given number of times, then drains the GL queue, where the
	 * resulting engine calls wait.
	 */
	private void send(Sensor sensor, int times, float... values) {
		for (int i = 0; i < times; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
		}
		drainGL();
	}

	@Test
	public void aShakeGivesOneNotificationThenNoneUntilQuietAndNoneAfterStop() {
		start(null);
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
		activity.getAegisGLView().startShakeGesture();
		// A single reading of 30 on z is not yet a shake.
		send(accelerometer, 1, 0, 0, 30);
		assertTrue("a single jolt is no shake", calls("nativePostNotification").isEmpty());
		// Three jolts in all, followed by readings near gravity, give exactly one onshakegesture
		// notification.
		send(accelerometer, 2, 0, 0, 30);
		send(accelerometer, 20, 0, 0, 9.8f);
		assertEquals(Collections.singletonList("native nativePostNotification {type=onshakegesture}"),
				calls("nativePostNotification"));

		// A fresh shake right after the first one is ignored. After two seconds of main-looper
		// time, the same shake counts again.
		send(accelerometer, 3, 30, 0, 0);
		assertEquals(1, calls("nativePostNotification").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		send(accelerometer, 3, 30, 0, 0);
		assertEquals(2, calls("nativePostNotification").size());

		// Once the gesture is stopped, even a shake after the quiet period posts nothing.
		activity.getAegisGLView().stopShakeGesture();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		send(accelerometer, 3, 30, 0, 0);
		assertEquals(2, calls("nativePostNotification").size());
	}

	@Test
	public void sensorReadingsReachTheEngineThrottledUntilStopped() {
		start(null);
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
		AegisSensor aegisSensor = new AegisSensor(activity, "Accelerometer");
		// Callback 11 and user data 22 are echoed in each engine call. With 50 as the first
		// argument, the second of two back-to-back readings is dropped, and a reading after 60 ms
		// of looper time gets through.
		aegisSensor.Start(50, 11, 22);
		// Each accelerometer axis arrives divided by minus standard gravity, so (0, -9.80665,
		// 4.903325) becomes (-0.0, 1.0, -0.5), and (9.80665, 0, 0) becomes (-1.0, -0.0, -0.0).
		send(accelerometer, 2, 0, -SensorManager.GRAVITY_EARTH, 4.903325f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		send(accelerometer, 1, 9.80665f, 0, 0);
		aegisSensor.Stop();
		// Stop unregisters the helper itself from the sensor manager.
		assertFalse(sensors.hasListener(aegisSensor));

		AegisSensor gyroscope = new AegisSensor(activity, "Gyroscope");
		gyroscope.Start(1, 0, 0);
		// Gyroscope values pass through unchanged: (0.5, 1, 2).
		send(sensor(Sensor.TYPE_GYROSCOPE), 1, 0.5f, 1, 2);
		AegisSensor motion = new AegisSensor(activity, "MotionService");
		motion.Start(1, 0, 0);
		// A rotation vector with 0.70710677 in its first and last components arrives as x=90.0
		// y=-90.0 z=0.0.
		send(sensor(Sensor.TYPE_ROTATION_VECTOR), 1, 0.70710677f, 0, 0, 0.70710677f);
		assertEquals(Arrays.asList(
				"native nativeSensorEvent x=-0.0 y=1.0 z=-0.5 orientation=portrait callback=11 userData=22",
				"native nativeSensorEvent x=-1.0 y=-0.0 z=-0.0 orientation=portrait callback=11 userData=22",
				"native nativeSensorEvent x=0.5 y=1.0 z=2.0 orientation=portrait callback=0 userData=0",
				"native nativeSensorEvent x=90.0 y=-90.0 z=0.0 orientation=portrait callback=0 userData=0"),
				NativeEngine.calls);
	}

	/**
	 * True if any entry in the directory's listing ends in .m4a.
	 */
	private static boolean hasM4a(File dir) {
		for (String name : dir.list()) {
			if (name.endsWith(".m4a"))
				return true;
		}
		return false;
	}

	@Test
	public void aRecordingTicksEachSecondAndStopsItselfAtTheLimit() {
		start(null);
		// A two-second limit: awaitCalls returns once the recorder has stopped itself and reported
		// it.
		new CAudioRecorder(activity).StartRecord(2);
		List<String> stop = awaitCalls("nativeOnStopRecord");
		// the first tick runs on the timer's thread while the start is reported
		assertEquals(Arrays.asList("native nativeOnRecordTimeChange 1", "native nativeOnRecordTimeChange 2",
				"native nativeOnStartRecord"), sorted(calls("nativeOn").subList(0, 3)));
		// The stop call reads "native nativeOnStopRecord <path> <seconds> <result> <format>", so
		// the path is word 2 and the next three words are the duration, the result and the format.
		String[] words = stop.get(0).split(" ");
		assertTrue(words[2].endsWith(".m4a") && new File(words[2]).isFile());
		assertEquals(Arrays.asList("2", "success", "aac"), Arrays.asList(words).subList(3, 6));
	}

	/**
	 * Sorts a copy, so the calls can be compared without regard to the order the threads produced
	 * them in.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	@Test
	public void aCancelledRecordingLeavesNoFile() {
		start(null);
		CAudioRecorder recorder = new CAudioRecorder(activity);
		// Starting creates the .m4a file in the cache directory at once.
		recorder.StartRecord(15);
		assertTrue(hasM4a(activity.getCacheDir()));
		// Cancelling deletes that file and reports a cancel, never a stop.
		recorder.CancelRecord();
		awaitCalls("nativeOnCancelRecord");
		assertFalse(hasM4a(activity.getCacheDir()));
		assertTrue(calls("nativeOnStopRecord").isEmpty());
	}

	/** A microphone that another app holds: prepare fails with the IOException that the API declares. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMicrophoneRecorder {
		@Implementation
		@Override
		protected void prepare() {
			// Instantiating raise with RuntimeException lets the checked IOException pass out of a
			// method that declares no exception.
			DeviceHelpersTest.<RuntimeException>raise(new IOException("prepare failed."));
		}
	}

	/**
	 * The cast to the type parameter is erased at run time, so the exception is thrown unchanged,
	 * and the compiler sees only whatever T is declared at the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable e) throws T {
		throw (T) e;
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aRecordingThatCannotPrepareReportsAFailureAndStopsTicking() throws Exception {
		start(null);
		new CAudioRecorder(activity).StartRecord(2);
		// A failed start reports a stop with an empty path, 0 seconds and "fail".
		assertEquals(Collections.singletonList("native nativeOnStopRecord  0 fail aac"), awaitCalls("nativeOnStopRecord"));
		// Real time long enough for a further timer tick, had the timer kept running; settle then
		// delivers anything it posted.
		Thread.sleep(1500);
		settle();
		assertTrue(calls("nativeOnStartRecord").isEmpty());
		assertTrue(calls("nativeOnRecordTimeChange 2").isEmpty());
	}

	/** A microphone that recorded nothing: stop fails, as MediaRecorder's does then. */
	@Implements(MediaRecorder.class)
	public static class SilentMicrophone extends ShadowMicrophoneRecorder {
		/**
		 * The shadow whose stop ran last, so the test can read the recorder's state afterwards.
		 */
		static SilentMicrophone last;

		@Implementation
		@Override
		protected void stop() {
			last = this;
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = SilentMicrophone.class)
	public void aRecordingWithNoDataIsReleasedAndItsStopReportedAsFailed() {
		start(null);
		CAudioRecorder recorder = new CAudioRecorder(activity);
		recorder.StartRecord(15);
		// Even though stop throws, both a cancel and a stop leave the recorder released.
		recorder.CancelRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, SilentMicrophone.last.getState());
		recorder.StartRecord(15);
		recorder.StopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, SilentMicrophone.last.getState());
		// Only StopRecord reports, and it reports the failed stop with an empty path and 0
		// seconds.
		assertEquals(Collections.singletonList("native nativeOnStopRecord  0 fail aac"), awaitCalls("nativeOnStopRecord"));
	}

	/**
	 * A new helper with id 5 on each call. The randomKey entry is left out when null, and the
	 * synchronous result comes back as the answer map.
	 */
	private Map<String, String> save(String action, String randomKey, String file) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		if (randomKey != null)
			params.put("randomKey", randomKey);
		params.put("file", file);
		return new SaveToPhotoAlbum(5, activity).execAction(params);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photosAndVideosAreSavedAndTheOutcomeReported() throws Exception {
		start(null);
		String png = png();
		assertEquals("success", save("SavePhoto", "p1", png).get("result"));
		assertEquals(Collections.singletonList("native onResult 5 p1 success"), awaitCalls("onResult"));
		// A missing file is still accepted at once. Its errFile outcome arrives later through
		// onResult.
		assertEquals("success", save("SavePhoto", "p2", "/missing.png").get("result"));
		awaitCalls("onResult 5 p2");
		// Without a randomKey the call answers "error" at once, and no onResult follows.
		assertEquals("error", save("SavePhoto", null, png).get("result"));

		// A PNG path is accepted as a video too.
		assertEquals("success", save("SaveVideo", "v1", png).get("result"));
		awaitCalls("onResult 5 v1");
		assertEquals("success", save("SaveVideo", "v2", "/missing.mp4").get("result"));
		awaitCalls("onResult 5 v2");
		// An empty randomKey is refused like a missing one.
		assertEquals("error", save("SaveVideo", "", png).get("result"));
		settle();
		assertEquals(Arrays.asList("native onResult 5 p1 success", "native onResult 5 p2 errFile",
				"native onResult 5 v1 success", "native onResult 5 v2 errFile"), calls("onResult"));
		// The insert at index 1 targets the external video collection, so the video save went
		// through MediaStore.Video.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(1).getUri());
	}

	/** A media store that takes the row but fails to publish it, as a full disk does. */
	public static class FullMediaStore extends ContentProvider {
		/**
		 * Insert returns a row URI ending in "1", while the update that follows throws, so the row
		 * is never published.
		 */
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public int update(Uri uri, ContentValues values, String where, String[] args) { throw new IllegalStateException("full"); }
		public int delete(Uri uri, String where, String[] args) { return 1; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoTheAlbumDoesNotStoreIsReportedAsErrFile() throws Exception {
		start(null);
		// Registered under the MediaStore authority, so the save goes to this provider.
		Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
		// The save still answers success at once. The failure arrives as errFile through onResult.
		assertEquals("success", save("SavePhoto", "p3", png()).get("result"));
		assertEquals(Collections.singletonList("native onResult 5 p3 errFile"), awaitCalls("onResult"));
	}

	@Test
	public void theVideoViewReportsPlaybackWithItsHandle() {
		start(null);
		final List<String> heard = new ArrayList<String>();
		AegisVideoView view = new AegisVideoView(activity);
		// Playback started before a listener is set is not recorded, so the list starts with the
		// second start.
		view.start();
		view.setPlayPauseListener(new AegisVideoView.PlayPauseListener() {
			public void onPause(long handle) { heard.add("pause " + handle); }
			public void onPlay(long handle) { heard.add("play " + handle); }
			public void onResume(long handle) { heard.add("resume " + handle); }
			public void onStop(long handle) { heard.add("stop " + handle); }
		}, 42);
		view.start();
		view.pause();
		view.resume();
		// Completion is reported as a stop, with the same handle 42.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertEquals(Arrays.asList("play 42", "pause 42", "resume 42", "stop 42"), heard);
	}
}
