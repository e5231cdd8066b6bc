/*
 * Hosts the GLES 2 surface the native engine draws on. It installs the renderer and an EGL config
 * chooser and turns Android touch input into AegisEvent touch records. It also relays host
 * callbacks (taps, keyboard text, audio recording, photo and contact results, authorization,
 * sensors) to native methods on the activity. Every relay goes through queueEvent, so native code
 * is called on the GL render thread rather than the caller's thread. A shake detector posts an
 * onshakegesture notification, and the trailing constants give the event, status and direction
 * codes put into AegisEvent fields.
 */
package hk.com.belnozo.TDPKit;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import hk.com.belnozo.TDPKit.gesture.ShakeGestureDetector;

import java.util.HashMap;
import java.util.Map;

public class AegisGLView extends GLSurfaceView {
	private static final String TAG = "TDPKit_AegisGLView";

	private TDPResidentActivity mActivity;
	private AegisGLRenderer 	mRenderer;
	
	private boolean 			bPanning = false;
	
	//Use to detect shakes
	private ShakeGestureDetector mShaker;

	//Used for movement detection
	private float mLastX;
	private float mLastY;
	private static final float DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE = 2.0f;
	
	public AegisGLView(TDPResidentActivity activity) {
		super(activity);
		// Requests an OpenGL ES 2.0 context; GLSurfaceView requires this call before setRenderer.
		setEGLContextClientVersion(2);
		mActivity = activity;
		
		setEGLConfigChooser( new AegisSetEGLConfigChooser( 0xFF ) );
		
		// initialise GL renderer component
		mRenderer = new AegisGLRenderer(activity);
		// setRenderer starts the GL thread, so from here on the renderer's onSurfaceCreated and
		// onDrawFrame run there.
		setRenderer(mRenderer);
		
		//create the shake gesture detector
		mShaker = new ShakeGestureDetector(mActivity);
    	// A detected shake becomes a notification map whose only key is type, sent through the
    	// activity rather than queued to the GL thread.
    	mShaker.setOnShakeListener(new ShakeGestureDetector.OnShakeListener() {
    	  public void onShake() {
			Map<String, String> data = new HashMap<String, String>();
			data.put("type", "onshakegesture");
			mActivity.sendNotificaiton(data);
    	  }
    	});
    	
    	mLastX = 0;
    	mLastY = 0;
    	
    	// Keeps the EGL context across onPause where the device allows it, so GL resources created
    	// in onSurfaceCreated need not be rebuilt on resume.
    	setPreserveEGLContextOnPause(true);

	}
	
	public String startScreenRecorder(Map<String, String> cmd) {
		return mRenderer.startRecorder(cmd);
	}

	public String stopScreenRecorder(String path) {
		return mRenderer.stopRecorder(path);
	}

	public void startShakeGesture() {
    	if(mShaker != null) {
    		mShaker.start();
    	}
	}
	
	public void stopShakeGesture() {
    	if(mShaker != null)	{
    		mShaker.stop();
    	}
	}
	
	public void SetPanning(boolean flag) {
		bPanning = flag;
	}
	
	public boolean GetPanning() {
		return bPanning;
	}

	public AegisGLRenderer getAegisRenderer() {
		return mRenderer;
	}
	
	public void setLaunchParams(Map<String, String> params) {
		mRenderer.setLaunchParams(params);
	}
	
	public void setRendererQuittingStopOnDrawAction() {
		mRenderer.setQuittingStopOnDrawAction();
	}
	
	/**
	 * Each Forward method captures its final arguments in a Runnable and queues it. The native
	 * call therefore runs later on the GL thread, in queue order, and never on the caller's
	 * thread.
	 */
	public void ForwardTapHandler(final AegisEvent event) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeTapHandler(event);
            }});				
	}
	
	public void ForwardKeyboardText(final String thekey, final String viewId, final boolean hasNext) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	// The boolean hasNext crosses to native as the string yes or no.
            	mActivity.nativeKeyboardSendText(thekey, viewId, hasNext ? "yes" : "no");
            }});				
	}
	
	public void ForwardVoiceRecordPopupOnOk(final String audioFilePath) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeVoiceRecordPopupOnOk(audioFilePath);
            }});				
	}
	
	public void ForwardVoiceRecordPopupOnCancel() {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeVoiceRecordPopupOnCancel();
            }});				
	}
	
	public void ForwardPopulatePhotoAlbumDone(final long layerId, final String result) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativePhotoAlbumPopulated(layerId, result);
            }});				
	}
	
	public void ForwardPopulateContactListDone(final long layerId, final String result) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeContactListPopulated(layerId, result);
            }});				
	}
	
	public void ForwardPhotoPickerDone(final String layerId) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativePhotoPickerDone(layerId);
            }});				
	}
	
	public void ForwardAuthorizeMessage(final AuthorizeMessage msg) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeAuthorizeMessage(msg);
            }});				
	}
	
	public void ForwardOnExternalImageClick(final String pageId, final String widgetId) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeOnExternalImageClick(pageId, widgetId);
            }});				
	}
	
	public void ForwardOnStartRecord() {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeOnStartRecord();
            }});				
	}
	
	public void ForwardOnStopRecord(final String filePath, final int recordedTime, final String status, final String type) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeOnStopRecord(filePath, recordedTime, status, type);
            }});				
	}
	
	public void ForwardOnCancelRecord() {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeOnCancelRecord();
            }});				
	}
	
	public void ForwardOnRecordTimeChange(final int timeLength) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeOnRecordTimeChange(timeLength);
            }});				
	}
	
	public void ForwardSensorEvent(final AegisSensorEvent event) {
	    
        queueEvent(new Runnable(){
            public void run() {
            	mActivity.nativeSensorEvent(event);
            }});				
	}
	
	/**
	 * Builds a touch AegisEvent with both type and gestureType set to TouchEvent (5). It also sets
	 * the pointer position, the id, the status (TouchDown, TouchMove or TouchUp) and the event
	 * time in milliseconds, then queues the event for nativeOnTouchEvent.
	 */
	public void SendTouchEvent(int touchid, int x, int y, long pts, int status, String actionStatus) {
		boolean preview = false;
		if (preview) {
			String statusName = "";
			if (status == TouchDown)
				statusName = "down";
			else if (status == TouchMove)
				statusName = "move";
			else if (status == TouchUp)
				statusName = "up";

			AegisLog.d(TAG, "status= " + statusName + ", touchid =" + touchid
					+ " x=" + x + ", y=" + y + ", timestamp = " + pts + ", " + actionStatus);
		} else {
			// A fresh event is made for each call, since the queued Runnable reads it after this
			// method returns.
			final AegisEvent event = new AegisEvent();

			event.type = TouchEvent;
			event.gestureType = TouchEvent;
			event.touchPtX = x;
			event.touchPtY = y;
			event.touchId = touchid;
			event.touchStatus = status;
			
			event.timestamp = pts;
			
			queueEvent(new Runnable() {
				public void run() {
					mActivity.nativeOnTouchEvent(event);
				}
			});
		}
	}

	/**
	 * Maps a masked MotionEvent action to its constant name for the actionStatus text; any other
	 * action, such as a hover, gives default.
	 */
	public String getMaskedActionString(int maskedAction) {
		String actionName = "default";

		switch (maskedAction) {
			case MotionEvent.ACTION_DOWN:
				actionName = "ACTION_DOWN";
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				actionName = "ACTION_POINTER_DOWN";
				break;
			case MotionEvent.ACTION_MOVE:
				actionName = "ACTION_MOVE";
				break;
			case MotionEvent.ACTION_UP:
				actionName = "ACTION_UP";
				break;
			case MotionEvent.ACTION_POINTER_UP:
				actionName = "ACTION_POINTER_UP";
				break;
			case MotionEvent.ACTION_CANCEL:
				actionName = "ACTION_CANCEL";
				break;
			default:
				actionName = "default";
		}

		return actionName;
	}

	/**
	 * Visits every pointer in the event but sends only some of them. ACTION_POINTER_DOWN and
	 * ACTION_POINTER_UP send just the pointer at getActionIndex. ACTION_DOWN, ACTION_UP and
	 * ACTION_CANCEL send each pointer present. Moves send each pointer, except that the first is
	 * dropped when it has moved by at most 2 pixels. Always returns true, so the view keeps
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    int ptCount = event.getPointerCount();
	    
		for (int i = 0; i < ptCount; i++) {
            int x = (int)event.getX(i);
            int y = (int)event.getY(i);
            int touchid = event.getPointerId(i);				
            
            touchid = touchid + 1;			//touch ids sent to native start from 1
			
            int maskedAction = event.getActionMasked();
			String actionName = getMaskedActionString(maskedAction);
			long timestamp = event.getEventTime();
			
            switch (maskedAction){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                	if (maskedAction != MotionEvent.ACTION_POINTER_DOWN || event.getActionIndex() == i) {					// for pointer actions only send the pointer specified at getActionIndex
                		// mLastX and mLastY record the position at index 0 (getX() with no index),
                		// which is the baseline the move filter compares against.
                		if (i == 0) {
                			mLastX = event.getX();
                			mLastY = event.getY();
                		}
                		
                		SendTouchEvent(touchid, x, y, timestamp, TouchDown, actionName);
                	}					
                }
                break;
                
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                // A cancel is reported as TouchUp for every pointer present, since only
                // ACTION_POINTER_UP is limited to the action index.
                case MotionEvent.ACTION_CANCEL: {
                	if (maskedAction != MotionEvent.ACTION_POINTER_UP || event.getActionIndex() == i) {					// for pointer actions only send the pointer specified at getActionIndex
                		if (i == 0) {
                			mLastX = event.getX();
                			mLastY = event.getY();
                		}
                		
            			SendTouchEvent(touchid, x, y, timestamp, TouchUp, actionName);
                	}
                }
                break;
                
                case MotionEvent.ACTION_MOVE: {
                	if (i == 0) {
                		// The movement test uses index 0 only and needs strictly more than 2
                		// pixels on either axis. A shift of (1.5, 2.0) is dropped and the baseline
                		// kept, while (2.5, 0) is sent and moves the baseline, so slow drift adds
                		// up until it crosses the threshold.
                		if (Math.abs(event.getX() - mLastX) > DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE || Math.abs(event.getY() - mLastY) > DONT_SEND_IF_MOVEMENT_LESS_THAN_VALUE) {
                			mLastX = event.getX();
                			mLastY = event.getY();
                		} else
                			break;					// only check for the first pointer
                	}
                			
            		SendTouchEvent(touchid, x, y, timestamp, TouchMove, actionName);
                }
                break;

                default:
                    break;
            }
        }
	    
		return true;
	}
	
	/**
	 * These are codes for AegisEvent.type and gestureType. The status groups below reuse 1 to 3
	 * (down/began, move/changed, up/ended), so each value is read against the field it sits in,
	 * for example touchStatus versus panStatus.
	 */
	static public final int		UnknownEvent			= 0;
    static public final int		MouseEvent          	= 6;

    /**
     * Mouse status 1 matches the default mouseStatus that a new AegisEvent is built with.
     */
    static public final int     MouseDown               = 1;
    static public final int     MouseMove               = 2;
    static public final int     MouseUp                 = 3;
	
	static public final int		TouchEvent				= 5;

    static public final int     TouchDown               = 1;
    static public final int     TouchMove               = 2;
    static public final int     TouchUp                 = 3;
	
	static public final int     PanEvent                = 2;

	static public final int     PanBegan                = 1;
	static public final int     PanChanged				= 2;
	static public final int     PanEnded                = 3;

	static public final int     TapEvent            	= 1;
	static public final int     SwipeEvent             	= 3;
    
    static public final int     LongPressEvent          = 4;
    
    /**
     * Values for AegisEvent.direction; 0 is the default direction of a new event.
     */
    static public final int     SwipeUnknown            = 0;
    static public final int     SwipeLeft               = 1;
    static public final int     SwipeRight              = 2;
    static public final int     SwipeUp                 = 3;
    static public final int     SwipeDown               = 4;
    
    // Minimum swipe speed threshold
    static final public int     swipeSpeedMinimunThreshold	= 1000;
}
