package hk.com.belnozo.TDPKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command (not part of the tests): TDPResidentActivity opens
 * from a launch URI, the GL thread's part is played once, and each call that reaches the engine is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends ActivityTestBase {
	@Test
	public void start() {
		start("tdp://start?page=home&lang=en");
		surface(720, 1280);
		for (int i = 0; i < 3; i++) {
			renderer().onDrawFrame(null);
		}
		settle();
		System.out.println("The engine was called " + NativeEngine.calls.size() + " times.");
	}
}
