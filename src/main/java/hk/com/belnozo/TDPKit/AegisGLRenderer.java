/*
 * Runs on the GL thread for the resident activity. Surface creation starts native GL with any
 * pending launch parameters. Each surface size is checked against the locked orientation before it
 * reaches native resize. Each frame runs a native draw iteration unless the screen recorder takes
 * that frame or quitting has begun. Launch parameters, cached surface sizes and the native status
 * object persist here between these callbacks.
 */
package hk.com.belnozo.TDPKit;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;

import hk.com.belnozo.TDPKit.AVPlayerFrameController.AVPlayerFrameController;
import hk.com.belnozo.TDPKit.screenrecorder.ScreenRecorder;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AegisGLRenderer implements GLSurfaceView.Renderer {
    private final static String TAG = "TDPKit_AegisGLRenderer";
	private Map<String, String> mLaunchParams = null;
	private TDPResidentActivity mActivity = null;
	
	private AegisStatus mStatus;

	/**
	 * These hold the first landscape and the first portrait surface sizes that onSurfaceChanged
	 * accepts; zero means that orientation has not been seen yet.
	 */
	private int landscapeHeight;
	private int landscapeWidth;
	private int portraitHeight;
	private int portraitWidth;
	private int curSurfaceHeight;
	private int curSurfaceWidth;

	private ScreenRecorder screenRecorder;
	
	private boolean avFrameAvailable;
	
	public AegisGLRenderer(TDPResidentActivity activity){
		mActivity 				= activity;
		
		mStatus 				= new AegisStatus();
		mStatus.mQuit 			= false;
		mStatus.mBoolQuittingStopOnDrawAction = false;
		
		mLaunchParams   		= new HashMap<>();

		landscapeWidth			= 0;
		landscapeHeight			= 0;

		portraitWidth			= 0;
		portraitHeight			= 0;

		curSurfaceHeight		= 0;
		curSurfaceWidth			= 0;

		avFrameAvailable = false;
		
		// Recording progress is forwarded to the activity as a notification map with the keys
		// type, cur, total and status.
		screenRecorder = new ScreenRecorder(this) {
            @Override
            public void onScreenRecording(String cur, String total, String status) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("type", "ScreenRecorder");
				data.put("cur", cur);
				data.put("total", total);
				data.put("status", status);
				mActivity.sendNotificaiton(data);
             }
        };
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        AegisLog.d(TAG, "onSurfaceCreated:");
        
        if(mLaunchParams.size() > 0) {
            AegisLog.d(TAG, "onSurfaceCreated: mLaunchParams not empty");
        }

        // The parameters are handed to native init and then cleared, so drawFrame will not post
        // the same set again as a notification.
        mActivity.nativeInitGL(mLaunchParams, mActivity.mStrApiKey);
    	mLaunchParams.clear();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        AegisLog.d(TAG, "onSurfaceChanged: " + width + " x " + height);

        // ignore surface sizes that do not match the locked orientation
        boolean ignoreRotate = true;
        // Under a sensor-landscape lock a taller-than-wide surface is ignored, and the reverse
        // under a portrait lock; for example, 1080x1920 under a landscape lock never reaches
        // nativeResize. A square surface counts as portrait.
        if (mActivity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && width < height) {
            ignoreRotate = true;
        } else if (mActivity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && width > height) {
            ignoreRotate = true;
        } else {
            ignoreRotate = false;
        }

        if (!ignoreRotate) {
            if (width > height) {
                // Only the first size seen for each orientation is cached; later sizes update just
                // the current size.
                if (landscapeWidth == 0) {
                    landscapeWidth = width;
                    landscapeHeight = height;
                }
            } else {
                if (portraitWidth == 0) {
                    portraitWidth = width;
                    portraitHeight = height;
                }
            }

            curSurfaceWidth = width;
            curSurfaceHeight = height;

            mActivity.nativeResize(width, height);
        }
	}

	public int getLandscapeWidth() {
		return landscapeWidth;
	}

	public int getLandscapeHeight() {
		return landscapeHeight;
	}

	public int getPortraitWidth() {
		return portraitWidth;
	}

	public int getPortraitHeight() {
		return portraitHeight;
	}

	public int GetSurfaceWidth() {
        return curSurfaceWidth;
    }

	public int GetSurfaceHeight() {
        return curSurfaceHeight;
    }

	public void setLaunchParams(Map<String, String> params) {
		// The map is stored as given, so the clear() calls in onSurfaceCreated and drawFrame empty
		// the caller's own map.
		mLaunchParams = params;
	}
	
	public void setQuittingStopOnDrawAction() {
		// Nothing shown resets this flag, so once it is set, drawFrame issues no further native
		// draw iterations.
		mStatus.mBoolQuittingStopOnDrawAction = true;
	}

	public String startRecorder(Map<String, String> cmd) {
		return screenRecorder.startRecorder(cmd);
	}

	public String stopRecorder(String path) {
		return screenRecorder.stopRecorder(path);
	}

	public void drawFrame() {
		if(!mStatus.mBoolQuittingStopOnDrawAction) {
			mActivity.nativeDrawIteration();
		
			if(mLaunchParams.size() > 0) {
				mActivity.postNotification(mLaunchParams);
				mLaunchParams.clear();
			}

			mActivity.nativeGetStatus(mStatus);
	    	if (mStatus.mQuit) {
	    		Log.e("MESSAGE", "QUIT" );
				mActivity.handleQuitByInternalModules();
		    }
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mActivity != null) {
			// check whether we need to initiate OnResume event on native to
			// reset info/flags in native code
			mActivity.callNativeOnResume();
		}

		// This runs before the recorder or drawFrame, so the frame controller's surface update
		// comes before this frame's native draw.
		AVPlayerFrameController fc = mActivity.GetAVPlayerFrameController();
        if (fc != null) {
            fc.UpdateSurface();
        }

		// drawFrame runs here only when the recorder's onDrawFrame returns false; when it returns
		// true, this method draws nothing more itself.
		if (screenRecorder.onDrawFrame(gl) == false)
			drawFrame();
	}
}
