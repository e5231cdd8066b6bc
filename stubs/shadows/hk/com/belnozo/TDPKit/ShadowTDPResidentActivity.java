/*
 * Stand-in for the native engine's half of TDPResidentActivity: see NativeEngine.
 */
package hk.com.belnozo.TDPKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * Replaces the activity's native methods under Robolectric. Each one passes its own name and its
 * arguments to NativeEngine.call, with AegisEvent arguments going through NativeEngine.event
 * first, and the fields of AuthorizeMessage and AegisSensorEvent sent as name=value strings.
 * nativeGetStatus is the only method that also changes state: it sets status.mQuit when
 * NativeEngine.quit is set.
 */
@Implements(TDPResidentActivity.class)
public class ShadowTDPResidentActivity extends ShadowActivity {
	@Implementation
	protected void nativeInitGL(Map<String, String> launchParams, String apiKey) {
		NativeEngine.call("nativeInitGL", launchParams, apiKey);
	}

	@Implementation
	protected void nativeResize(int width, int height) {
		NativeEngine.call("nativeResize", width, height);
	}

	@Implementation
	protected void nativeDrawIteration() {
		NativeEngine.call("nativeDrawIteration");
	}

	@Implementation
	protected void nativeGetStatus(AegisStatus status) {
		if (NativeEngine.quit)
			status.mQuit = true;
		NativeEngine.call("nativeGetStatus", "quit=" + status.mQuit);
	}

	@Implementation
	protected void nativePostNotification(Map<String, String> data) {
		NativeEngine.call("nativePostNotification", data);
	}

	@Implementation
	protected void nativeOnResume() {
		NativeEngine.call("nativeOnResume");
	}

	@Implementation
	protected void nativeTapHandler(AegisEvent event) {
		NativeEngine.call("nativeTapHandler", NativeEngine.event(event));
	}

	@Implementation
	protected void nativeOnTouchEvent(AegisEvent event) {
		NativeEngine.call("nativeOnTouchEvent", NativeEngine.event(event));
	}

	@Implementation
	protected void nativeKeyboardSendText(String text, String viewId, String hasNext) {
		NativeEngine.call("nativeKeyboardSendText", text, viewId, hasNext);
	}

	@Implementation
	protected void nativeVoiceRecordPopupOnOk(String audioFilePath) {
		NativeEngine.call("nativeVoiceRecordPopupOnOk", audioFilePath);
	}

	@Implementation
	protected void nativeVoiceRecordPopupOnCancel() {
		NativeEngine.call("nativeVoiceRecordPopupOnCancel");
	}

	@Implementation
	protected void nativePhotoAlbumPopulated(long layerId, String result) {
		NativeEngine.call("nativePhotoAlbumPopulated", layerId, result);
	}

	@Implementation
	protected void nativeContactListPopulated(long layerId, String result) {
		NativeEngine.call("nativeContactListPopulated", layerId, result);
	}

	@Implementation
	protected void nativePhotoPickerDone(String layerId) {
		NativeEngine.call("nativePhotoPickerDone", layerId);
	}

	@Implementation
	protected void nativeAuthorizeMessage(AuthorizeMessage msg) {
		NativeEngine.call("nativeAuthorizeMessage", "result=" + msg.result, "type=" + msg.type,
				"message=" + msg.message, "servicetype=" + msg.servicetype);
	}

	@Implementation
	protected void nativeOnExternalImageClick(String pageId, String widgetId) {
		NativeEngine.call("nativeOnExternalImageClick", pageId, widgetId);
	}

	@Implementation
	protected void nativeOnStartRecord() {
		NativeEngine.call("nativeOnStartRecord");
	}

	@Implementation
	protected void nativeOnStopRecord(String filePath, int recordedTime, String status, String type) {
		NativeEngine.call("nativeOnStopRecord", filePath, recordedTime, status, type);
	}

	@Implementation
	protected void nativeOnCancelRecord() {
		NativeEngine.call("nativeOnCancelRecord");
	}

	@Implementation
	protected void nativeOnRecordTimeChange(int timeLength) {
		NativeEngine.call("nativeOnRecordTimeChange", timeLength);
	}

	@Implementation
	protected void nativeSensorEvent(AegisSensorEvent event) {
		NativeEngine.call("nativeSensorEvent", "x=" + event.x, "y=" + event.y, "z=" + event.z,
				"orientation=" + event.orientation, "callback=" + event.pCallback, "userData=" + event.pUserData);
	}
}
