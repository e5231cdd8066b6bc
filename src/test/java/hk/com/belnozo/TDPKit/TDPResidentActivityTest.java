/*
 * Drives TDPResidentActivity under Robolectric and checks what reaches the engine by the ordered
 * lines kept in NativeEngine.calls. The tests cover launch parameters, surface sizes, resumes,
 * quitting, notifications, touches and the GL view's Forward methods. Each test builds the
 * activity through the base class helpers, then calls the renderer's onSurfaceChanged and
 * onDrawFrame by hand. Events sent through the view are asserted only after drainGL. Maps are
 * printed sorted by key, so expected lines list parameters in key order.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.MotionEvent;

import hk.com.belnozo.TDPKit.AVPlayerFrameController.AVPlayerFrameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TDPResidentActivityTest extends ActivityTestBase {

	@Test
	public void startShowsTheGLViewAndDrivesTheEngine() throws Exception {
		// The URI's query string becomes the map handed to nativeInitGL, printed as {page=home}.
		start("tdp://start?page=home");
		// storage and Bluetooth are asked for only up to Android 9 and 11
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET),
				Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
						PackageManager.GET_PERMISSIONS).requestedPermissions));
		// The GL view must sit directly in the activity's relative layout.
		assertSame(activity.getRelativeLayout(), activity.getAegisGLView().getParent());
		// Startup must already have written data/version.txt under the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "data/version.txt").isFile());

		surface(720, 1280);
		renderer().onDrawFrame(null);
		// The order is fixed: init with the launch parameters and a null second argument, then the
		// resize, then one resume before the first draw, then the status query after it.
		assertEquals(Arrays.asList("native nativeInitGL {page=home} null", "native nativeResize 720 1280",
				"native nativeOnResume", "native nativeDrawIteration", "native nativeGetStatus quit=false"),
				NativeEngine.calls);
	}

	@Test
	public void laterLaunchParamsArriveOnceAfterTheNextDraw() {
		// setup() runs create, start and resume; the two query parameters arrive at init as {x=1,
		// y=2}.
		ActivityController<TDPResidentActivity> controller = Robolectric.buildActivity(TDPResidentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("tdp://a?x=1&y=2"))).setup();
		activity = controller.get();
		surface(720, 1280);
		assertEquals("native nativeInitGL {x=1, y=2} null", NativeEngine.calls.get(0));

		// Parameters from a later intent do not go to nativeInitGL again. They are posted as a
		// notification on the next drawn frame, and only once although two frames are drawn.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tdp://b?z=3")));
		renderer().onDrawFrame(null);
		renderer().onDrawFrame(null);
		assertEquals(Collections.singletonList("native nativePostNotification {z=3}"), calls("nativePostNotification"));
		assertEquals(2, calls("nativeDrawIteration").size());
	}

	@Test
	public void sizesAgainstTheLockedOrientationAreIgnoredAndTheFirstSizeKept() {
		start(null);
		// With portrait locked, a wider-than-tall size such as 1280x720 is dropped: no resize is
		// sent and the width stays 0.
		activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		renderer().onSurfaceChanged(null, 1280, 720);
		assertTrue(calls("nativeResize").isEmpty());
		assertEquals(0, renderer().GetSurfaceWidth());

		// Both portrait sizes are forwarded. The portrait height keeps the first value, 1280,
		// while the current height follows the latest, 1200.
		renderer().onSurfaceChanged(null, 720, 1280);
		renderer().onSurfaceChanged(null, 720, 1200);
		assertEquals(Arrays.asList("native nativeResize 720 1280", "native nativeResize 720 1200"), calls("nativeResize"));
		assertEquals(1280, renderer().getPortraitHeight());
		assertEquals(1200, renderer().GetSurfaceHeight());

		// Under landscape, 720x1280 is dropped and 1920x1080 forwarded, giving three resizes in
		// all with 1920 as the landscape width.
		activity.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		renderer().onSurfaceChanged(null, 720, 1280);
		renderer().onSurfaceChanged(null, 1920, 1080);
		assertEquals(3, calls("nativeResize").size());
		assertEquals(1920, renderer().getLandscapeWidth());
	}

	@Test
	public void eachResumeSendsOneNativeOnResumeOnTheNextFrame() {
		// The resume done by setup() gives exactly one nativeOnResume, not one per frame, even
		// with no surface size set.
		ActivityController<TDPResidentActivity> controller = Robolectric.buildActivity(TDPResidentActivity.class).setup();
		activity = controller.get();
		renderer().onDrawFrame(null);
		renderer().onDrawFrame(null);
		assertEquals(1, calls("nativeOnResume").size());

		// A draw while paused sends no further resume; the second resume adds exactly one more.
		controller.pause();
		renderer().onDrawFrame(null);
		assertEquals(1, calls("nativeOnResume").size());
		controller.resume();
		renderer().onDrawFrame(null);
		renderer().onDrawFrame(null);
		assertEquals(2, calls("nativeOnResume").size());
	}

	@Test
	public void quitStopsDrawingAndFinishes() {
		start(null);
		renderer().onDrawFrame(null);
		// From here nativeGetStatus reports quit=true.
		NativeEngine.quit = true;
		renderer().onDrawFrame(null);
		settle();
		assertTrue(activity.isFinishing());

		// A frame after quitting draws nothing, so the count stays at the two frames drawn before.
		renderer().onDrawFrame(null);
		assertEquals(2, calls("nativeDrawIteration").size());
		assertEquals("native nativeGetStatus quit=true", calls("nativeGetStatus").get(1));
	}

	@Test
	public void notificationsFromAnyThreadReachTheEngineOnTheGLThread() throws Exception {
		start(null);
		final Map<String, String> data = new HashMap<String, String>();
		data.put("type", "ping");
		Thread sender = new Thread(new Runnable() {
			public void run() {
				// Called off the main thread; join makes sure the call has returned before the GL
				// work is drained.
				activity.sendNotificaiton(data);
			}
		});
		sender.start();
		sender.join();
		drainGL();
		assertEquals(Collections.singletonList("native nativePostNotification {type=ping}"), calls("nativePostNotification"));
	}

	/**
	 * Builds one MotionEvent from x,y pairs, one pointer per pair with ids 0, 1 and so on, and
	 * passes it straight to the view's onTouchEvent. An odd trailing value is dropped by the
	 * integer division.
	 */
	private void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		activity.getAegisGLView().onTouchEvent(
				MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineWithIdsFromOneAndAMoveThreshold() {
		start(null);
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 11.5f, 20);
		touch(MotionEvent.ACTION_MOVE, 13, 20);
		// Pointer index 1 goes into the action's index bits, so the second pointer, at 50,60, is
		// the one going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 13, 20, 50, 60);
		touch(MotionEvent.ACTION_MOVE, 14, 20, 51, 60);
		touch(MotionEvent.ACTION_CANCEL, 14, 20, 51, 60);
		drainGL();
		// Engine ids start at 1 rather than the MotionEvent's 0. The moves to 11.5 and pointer 1's
		// move to 14 send nothing, and cancel sends status 3 for both pointers at their last
		// positions.
		assertEquals(Arrays.asList(
				"native nativeOnTouchEvent type=5 id=1 x=10.0 y=20.0 status=1 gesture=5",
				"native nativeOnTouchEvent type=5 id=1 x=13.0 y=20.0 status=2 gesture=5",
				"native nativeOnTouchEvent type=5 id=2 x=50.0 y=60.0 status=1 gesture=5",
				"native nativeOnTouchEvent type=5 id=2 x=51.0 y=60.0 status=2 gesture=5",
				"native nativeOnTouchEvent type=5 id=1 x=14.0 y=20.0 status=3 gesture=5",
				"native nativeOnTouchEvent type=5 id=2 x=51.0 y=60.0 status=3 gesture=5"), NativeEngine.calls);
	}

	@Test
	public void everyForwardReachesItsNativeMethod() {
		start(null);
		// Each Forward call must give exactly one line, in call order, once drainGL has run.
		AegisGLView view = activity.getAegisGLView();
		AegisEvent tap = new AegisEvent();
		tap.gestureType = AegisGLView.TapEvent;
		AuthorizeMessage msg = new AuthorizeMessage();
		msg.result = "ok";
		AegisSensorEvent sensor = new AegisSensorEvent();
		sensor.orientation = "portrait";
		view.ForwardTapHandler(tap);
		view.ForwardKeyboardText("hi", "R1", true);
		view.ForwardVoiceRecordPopupOnOk("/a.m4a");
		view.ForwardVoiceRecordPopupOnCancel();
		view.ForwardPopulatePhotoAlbumDone(7, "done");
		view.ForwardPopulateContactListDone(8, "done");
		view.ForwardPhotoPickerDone("9");
		view.ForwardAuthorizeMessage(msg);
		view.ForwardOnExternalImageClick("p", "w");
		view.ForwardOnStartRecord();
		view.ForwardOnStopRecord("/b.m4a", 3, "success", "aac");
		view.ForwardOnCancelRecord();
		view.ForwardOnRecordTimeChange(4);
		view.ForwardSensorEvent(sensor);
		drainGL();
		// Fields left unset print as their defaults (0, 0.0 or null), and the keyboard flag true
		// prints as yes.
		assertEquals(Arrays.asList(
				"native nativeTapHandler type=0 id=0 x=0.0 y=0.0 status=1 gesture=1",
				"native nativeKeyboardSendText hi R1 yes",
				"native nativeVoiceRecordPopupOnOk /a.m4a",
				"native nativeVoiceRecordPopupOnCancel",
				"native nativePhotoAlbumPopulated 7 done",
				"native nativeContactListPopulated 8 done",
				"native nativePhotoPickerDone 9",
				"native nativeAuthorizeMessage result=ok type=null message=null servicetype=0",
				"native nativeOnExternalImageClick p w",
				"native nativeOnStartRecord",
				"native nativeOnStopRecord /b.m4a 3 success aac",
				"native nativeOnCancelRecord",
				"native nativeOnRecordTimeChange 4",
				"native nativeSensorEvent x=0.0 y=0.0 z=0.0 orientation=portrait callback=0 userData=0"), NativeEngine.calls);
	}

	@Test
	public void theAVPlayerFrameControllerIsUpdatedEachFrame() {
		start(null);
		final int[] updates = new int[1];
		// The controller is replaced with one that only counts UpdateSurface calls.
		activity.SetAVPlayerFrameController(new AVPlayerFrameController(new SurfaceTexture(0)) {
			@Override
			public void UpdateSurface() {
				updates[0]++;
			}
		});
		renderer().onDrawFrame(null);
		renderer().onDrawFrame(null);
		// One update per drawn frame.
		assertEquals(2, updates[0]);
	}
}
