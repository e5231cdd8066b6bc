package hk.com.belnozo.TDPKit;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the listener's onRunOnUIThread on the UI thread and returns only when it has run; on the UI
 * thread itself it runs at once.
 */
public class BlockingOnUIRunnable {
	private final Activity mActivity;
	private final BlockingOnUIRunnableListener mListener;

	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void startOnUiAndWait() {
		final CountDownLatch done = new CountDownLatch(1);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mListener.onRunOnUIThread();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
