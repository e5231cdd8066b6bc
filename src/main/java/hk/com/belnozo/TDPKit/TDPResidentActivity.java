/*
 * Builds the screen and the social and payment helpers in onCreate, gives the GL view the query
 * parameters of the launching intent's URI, and passes lifecycle events on to the GL view and the
 * Facebook helper. Work crosses threads both ways: UI-thread events set a flag or queue runnables
 * for the GL thread, and engine requests made off the UI thread are posted to it with
 * runOnUiThread. The declared native methods are the engine's interface and need the library
 * loaded by the static block.
 */
package hk.com.belnozo.TDPKit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.widget.RelativeLayout;

import hk.com.belnozo.TDPKit.AVPlayerFrameController.AVPlayerFrameController;
import hk.com.belnozo.TDPKit.Social.CAlipayHelper;
import hk.com.belnozo.TDPKit.Social.CFacebookHelper;
import hk.com.belnozo.TDPKit.Social.CSSOHelper;
import hk.com.belnozo.TDPKit.Social.CWeChatHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's one activity: shows the engine's GL view in a RelativeLayout and owns the helpers the
 * engine reaches through JNI. Every native method is implemented by the engine.
 */
public class TDPResidentActivity extends Activity {
	private static final String TAG = "TDPKit_TDPResidentActivity";

	static {
		// Loading happens once, when the class is initialised, so every native method is linked
		// before any instance exists; if the library cannot be loaded, class initialisation fails.
		System.loadLibrary("TDPKit");
	}

	/** Set by the app before the surface is created; handed to nativeInitGL. */
	public String mStrApiKey = null;
	/** The orientation the activity is locked to, from the manifest. */
	public int currentOrientation;

	private RelativeLayout mRelativeLayout;
	private AegisGLView mGLView;
	private AegisKeyboardView mKeyboardView;
	private AVPlayerFrameController mAVPlayerFrameController = null;
	private volatile boolean mNeedNativeOnResume = false;

	private CSSOHelper mSSOHelper;
	private CFacebookHelper mFacebookHelper;
	private CWeChatHelper mWeChatHelper;
	private CAlipayHelper mAlipayHelper;
	String mDoingSSOType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; it is the orientation requested for the activity, not the device's
		// current rotation, which getScreenOrientationV1 reports.
		currentOrientation = getRequestedOrientation();
		AegisUtility.copyAssetIfNeccessary(this);

		mSSOHelper = new CSSOHelper(this);
		mFacebookHelper = new CFacebookHelper(this);
		mFacebookHelper.initialize();
		mWeChatHelper = new CWeChatHelper(this);
		mAlipayHelper = new CAlipayHelper(this);

		mGLView = new AegisGLView(this);
		mRelativeLayout = new RelativeLayout(this);
		mRelativeLayout.addView(mGLView);
		setContentView(mRelativeLayout);
		mKeyboardView = new AegisKeyboardView(this);

		// The first launch's URI parameters; later intents replace them through onNewIntent.
		mGLView.setLaunchParams(getLaunchParams(getIntent()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that
		// started the activity.
		setIntent(intent);
		mGLView.setLaunchParams(getLaunchParams(intent));
	}

	private Map<String, String> getLaunchParams(Intent intent) {
		Map<String, String> params = new HashMap<String, String>();
		Uri uri = intent.getData();
		if (uri != null && uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				params.put(name, uri.getQueryParameter(name));
			}
		}
		return params;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		// Set on the UI thread and cleared on the GL thread, hence volatile; the native call is
		// left to the next frame so it runs on the GL thread.
		mNeedNativeOnResume = true;
		mFacebookHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by the renderer on the GL thread each frame; sends nativeOnResume once after each
	 * resume.
	 */
	public void callNativeOnResume() {
		// Clearing the flag before the call means one resume produces one nativeOnResume, however
		// many frames follow.
		if (mNeedNativeOnResume) {
			mNeedNativeOnResume = false;
			nativeOnResume();
		}
	}

	/**
	 * The engine asked to quit: stop drawing, then finish on the UI thread.
	 */
	public void handleQuitByInternalModules() {
		// Called on the current thread before finish is posted, so the renderer stops drawing
		// before the activity goes away.
		mGLView.setRendererQuittingStopOnDrawAction();
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Any thread: the notification reaches the engine on the GL thread.
	 */
	public void sendNotificaiton(final Map<String, String> data) {
		// The map is handed over as is, so the caller should not change it after this call.
		mGLView.queueEvent(new Runnable() {
			public void run() {
				postNotification(data);
			}
		});
	}

	/**
	 * GL thread only.
	 */
	public void postNotification(Map<String, String> data) {
		nativePostNotification(data);
	}

	public AegisGLView getAegisGLView() {
		return mGLView;
	}

	public RelativeLayout getRelativeLayout() {
		return mRelativeLayout;
	}

	public int getScreenOrientationV1() {
		// ROTATION_90 gives LANDSCAPE, 180 REVERSE_PORTRAIT, 270 REVERSE_LANDSCAPE; ROTATION_0 and
		// any other value give PORTRAIT.
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_180:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case Surface.ROTATION_270:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	public AVPlayerFrameController GetAVPlayerFrameController() {
		return mAVPlayerFrameController;
	}

	/**
	 * The AV player's entry: the renderer updates this controller each frame; null removes it.
	 */
	public void SetAVPlayerFrameController(AVPlayerFrameController controller) {
		mAVPlayerFrameController = controller;
	}

	public String GetExternalCachePath() {
		// The trailing slash lets callers append a file name directly.
		return getExternalCacheDir().getAbsolutePath() + "/";
	}

	public static void copyFile(String src, String dst) {
		// try-with-resources closes both streams even when the copy fails; an IOException is only
		// logged, so callers get no sign of failure.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			AegisUtility.copyFile(in, out);
		} catch (IOException e) {
			AegisLog.e(TAG, "copyFile failed: " + e.getMessage());
		}
	}

	public void SetDoingSSOType(String type) {
		mDoingSSOType = type;
	}

	public CSSOHelper GetSSOHelper() {
		return mSSOHelper;
	}

	public CFacebookHelper GetFacebookHelper() {
		return mFacebookHelper;
	}

	public CWeChatHelper GetWeChatHelper() {
		return mWeChatHelper;
	}

	public CAlipayHelper GetAlipayHelper() {
		return mAlipayHelper;
	}

	/**
	 * The engine's entry for the text-entry overlay; see AegisKeyboardView.openKeyboard.
	 */
	public void openKeyboard(final String hintText, final String defaultText, final String R1ImageNetPath,
			final String R1ImageCachePath, final String enterKeyType, final int multiLine, final int password) {
		// runOnUiThread posts when called from another thread, such as the GL thread, and runs at
		// once on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mKeyboardView.openKeyboard(hintText, defaultText, R1ImageNetPath, R1ImageCachePath, enterKeyType, multiLine, password);
			}
		});
	}

	public void closeKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Checked on the UI thread, so closing when no overlay is open does nothing.
				if (mKeyboardView.isKeyboardShowing()) {
					mKeyboardView.closeKeyboard();
				}
			}
		});
	}

	/**
	 * Receives the launch parameters and the API key kept in mStrApiKey.
	 */
	public native void nativeInitGL(Map<String, String> launchParams, String apiKey);
	public native void nativeResize(int width, int height);
	public native void nativeDrawIteration();
	public native void nativeGetStatus(AegisStatus status);
	public native void nativePostNotification(Map<String, String> data);
	public native void nativeOnResume();
	/**
	 * Tap and touch input reach the engine as AegisEvent objects.
	 */
	public native void nativeTapHandler(AegisEvent event);
	public native void nativeOnTouchEvent(AegisEvent event);
	/**
	 * hasNext is a "yes" or "no" string rather than a boolean.
	 */
	public native void nativeKeyboardSendText(String text, String viewId, String hasNext);
	public native void nativeVoiceRecordPopupOnOk(String audioFilePath);
	public native void nativeVoiceRecordPopupOnCancel();
	public native void nativePhotoAlbumPopulated(long layerId, String result);
	public native void nativeContactListPopulated(long layerId, String result);
	public native void nativePhotoPickerDone(String layerId);
	public native void nativeAuthorizeMessage(AuthorizeMessage msg);
	public native void nativeOnExternalImageClick(String pageId, String widgetId);
	public native void nativeOnStartRecord();
	public native void nativeOnStopRecord(String filePath, int recordedTime, String status, String type);
	public native void nativeOnCancelRecord();
	public native void nativeOnRecordTimeChange(int timeLength);
	/**
	 * Takes one accelerometer reading together with the callback pointers passed to
	 * AegisSensor.Start.
	 */
	public native void nativeSensorEvent(AegisSensorEvent event);
}
