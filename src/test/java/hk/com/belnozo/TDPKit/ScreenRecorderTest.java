package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** What of the screen recorder runs without GL, through the renderer as the GL view creates it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest extends ActivityTestBase {

	@Test
	public void withoutARecordingFramesAreDrawnAsBefore() {
		start(null);
		renderer().onDrawFrame(null);
		drainGL();
		assertEquals(Arrays.asList("native nativeOnResume", "native nativeDrawIteration", "native nativeGetStatus quit=false"),
				NativeEngine.calls);
	}

	@Test
	public void stopWithoutStartAndStartBeforeTheSurfaceHasASizeAnswerErrors() {
		start(null);
		assertEquals("errNotRecording", activity.getAegisGLView().stopScreenRecorder("/tmp/x.mp4"));
		assertEquals("errSurface", activity.getAegisGLView().startScreenRecorder(new HashMap<String, String>()));
		drainGL();
		assertTrue(calls("nativePostNotification").isEmpty());
	}
}
