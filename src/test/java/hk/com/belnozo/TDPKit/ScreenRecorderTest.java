/*
 * Exercises the screen recorder that AegisGLView starts and stops, on Robolectric's EGL and codec
 * shadows. The recorder needs a sized surface, and a start that fails leaves nothing to stop.
 * During recording, frames drawn by the renderer drive the ScreenRecorder notifications; the time
 * limit is reported when reached and again on stop. The two shadow classes give a window surface
 * that cannot be created and an encoder whose output ends when its input does.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The screen recorder through the renderer as the GL view creates it, on Robolectric's EGL and
 * codec shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest extends ActivityTestBase {

	/** A device whose encoder input can't be made into an EGL surface. */
	@Implements(EGL14.class)
	public static class NoWindowSurface extends ShadowEGL14 {
		@Implementation
		protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
				int[] attribs, int offset) {
			// With no surface, the start cannot finish its EGL setup.
			return EGL14.EGL_NO_SURFACE;
		}
	}

	/** Robolectric's codec, ending its output when the input ends, as an encoder does. */
	@Implements(MediaCodec.class)
	public static class EndingEncoder extends ShadowMediaCodec {
		/**
		 * Set when the input ends; from then on, each dequeue returns index 0 flagged end of
		 * stream, so the encoder drain can finish.
		 */
		private boolean ended;

		@Implementation
		protected void signalEndOfInputStream() {
			ended = true;
		}

		@Implementation
		protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
			if (!ended)
				return super.native_dequeueOutputBuffer(info, timeoutUs);
			info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			return 0;
		}

		/**
		 * Releases are ignored, including that of index 0, which no real output buffer backs.
		 */
		@Implementation
		protected void releaseOutputBuffer(int index, boolean render) {
		}
	}

	/**
	 * The only start parameter these cases use, in seconds.
	 */
	private static Map<String, String> limit(String seconds) {
		return Collections.singletonMap("timeLimit", seconds);
	}

	@Test
	public void stopWithoutStartAndStartBeforeTheSurfaceHasASizeAnswerErrors() {
		start(null);
		// Stop with nothing recording and start before any surface size give their own error
		// strings, and neither posts a notification.
		assertEquals("errNotRecording", activity.getAegisGLView().stopScreenRecorder("/tmp/x.mp4"));
		assertEquals("errSurface", activity.getAegisGLView().startScreenRecorder(new HashMap<String, String>()));
		drainGL();
		assertTrue(calls("nativePostNotification").isEmpty());
	}

	@Test
	@Config(shadows = NoWindowSurface.class)
	public void aFailedStartLeavesNothingToStop() {
		start(null);
		surface(720, 1280);
		// The setup error leaves no recording behind, so the stop that follows still gets
		// errNotRecording.
		assertEquals("errSetup", activity.getAegisGLView().startScreenRecorder(limit("2")));
		assertEquals("errNotRecording", activity.getAegisGLView().stopScreenRecorder(activity.getCacheDir() + "/out.mp4"));
		drainGL();
		assertTrue(calls("nativePostNotification").isEmpty());
	}

	@Test
	@Config(shadows = EndingEncoder.class)
	public void aRecordingStoppedAtItsLimitReportsTheLimitWhenStopped() {
		start(null);
		surface(720, 1280);
		assertEquals("success", activity.getAegisGLView().startScreenRecorder(limit("2")));
		// Five rounds of 600 ms of looper time, each followed by a frame, make 3 s, past the 2 s
		// limit. The notifications show cur=1 while recording, then cur=2 with timeLimit.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			renderer().onDrawFrame(null);
		}
		File out = new File(activity.getCacheDir(), "out.mp4");
		// A stop after the limit still succeeds and writes the file, then reports stopped with
		// cur=2 of 2.
		assertEquals("success", activity.getAegisGLView().stopScreenRecorder(out.getPath()));
		drainGL();
		assertTrue(out.isFile());
		assertEquals(Arrays.asList(
				"native nativePostNotification {cur=1, status=recording, total=2, type=ScreenRecorder}",
				"native nativePostNotification {cur=2, status=timeLimit, total=2, type=ScreenRecorder}",
				"native nativePostNotification {cur=2, status=stopped, total=2, type=ScreenRecorder}"),
				calls("nativePostNotification"));
	}
}
