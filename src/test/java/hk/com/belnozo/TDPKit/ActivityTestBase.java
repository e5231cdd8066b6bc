package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the activity as the system does and plays the GL thread's part. */
abstract class ActivityTestBase {
	protected TDPResidentActivity activity;

	@Before
	public void resetEngine() {
		NativeEngine.reset();
	}

	protected TDPResidentActivity start(String uri) {
		Intent launch = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
		activity = Robolectric.buildActivity(TDPResidentActivity.class, launch).setup().get();
		return activity;
	}

	protected AegisGLRenderer renderer() {
		return activity.getAegisGLView().getAegisRenderer();
	}

	/** onSurfaceCreated and onSurfaceChanged, as the GL thread calls them. */
	protected void surface(int width, int height) {
		renderer().onSurfaceCreated(null, null);
		renderer().onSurfaceChanged(null, width, height);
	}

	/** Waits until the GL thread has run everything queued so far. */
	protected void drainGL() {
		final CountDownLatch done = new CountDownLatch(1);
		activity.getAegisGLView().queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			assertTrue("GL thread did not run its queue", done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A real 120x100 PNG in the cache dir; its path. */
	protected String png() throws Exception {
		File png = new File(activity.getCacheDir(), "test.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png.getPath();
	}

	/** Runs what the UI thread has been handed, then what the GL thread has. */
	protected void settle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		drainGL();
	}

	/** Settles until a call starting with prefix has reached the engine, for work on other threads. */
	protected List<String> awaitCalls(String prefix) {
		long deadline = System.currentTimeMillis() + 10000;
		while (calls(prefix).isEmpty() && System.currentTimeMillis() < deadline) {
			settle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return calls(prefix);
	}

	/** The engine calls so far whose line starts with prefix. */
	protected static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : NativeEngine.calls) {
			if (call.startsWith("native " + prefix))
				found.add(call);
		}
		return found;
	}
}
