/*
 * Listens to one hardware sensor picked by the type string given at construction and forwards its
 * readings to the GL view as AegisSensorEvent messages. Each message also carries the caller's two
 * long values and a screen orientation name. Start registers the listener only when the interval
 * changes and is non-zero. Stop unregisters it and clears the stored values. Each reading is
 * converted according to its sensor type and is forwarded only if more than the interval in
 * milliseconds has passed since the last one sent.
 */
package hk.com.belnozo.TDPKit;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AegisSensor implements SensorEventListener {
	private TDPResidentActivity mActivity;
	private SensorManager sensorManager;
	/**
	 * Zero means not running; Start compares against it, so a second Start with the same interval
	 * does nothing, even with different callback values.
	 */
	private int m_nUpdateIntervalMs;
	/**
	 * Wall-clock time of the last forwarded message; Start resets it to 0 so the first reading
	 * after starting is sent at once.
	 */
	private long m_lastFiredTime;
	/**
	 * Opaque values copied unchanged into every message.
	 */
	private long m_pCallback;
	private long m_pUserData;
	private String mSensorType;
	
	private static final String TAG = "TDPKit_AegisSensor";
	
	public AegisSensor(Context ctx, String sensorType){
		// The context must be a TDPResidentActivity, or the cast throws ClassCastException.
		mActivity = (TDPResidentActivity)ctx;
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		m_nUpdateIntervalMs = 0;
		m_lastFiredTime = 0;
		mSensorType = sensorType;
	}
	
	public void Start(int updateIntervalMs, long pCallback, long pUserData){
		if (m_nUpdateIntervalMs != updateIntervalMs){
			sensorManager.unregisterListener(this);
			m_nUpdateIntervalMs = updateIntervalMs;
			// The clamp changes only the stored value, while the check below uses the argument:
			// Start(-5, ...) registers with a stored interval of 0, so every reading is forwarded.
			if (m_nUpdateIntervalMs < 0)
				m_nUpdateIntervalMs = 0;
			if (updateIntervalMs != 0){
				m_pCallback = pCallback;
				m_pUserData = pUserData;
				m_lastFiredTime = 0;
				// Matched exactly; any other type string registers nothing. The rotation vector
				// uses the faster SENSOR_DELAY_GAME rate.
				if (mSensorType.equals("Accelerometer")){
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				} else if (mSensorType.equals("Gyroscope")) {
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
				} else if (mSensorType.equals("MotionService")) {
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}
	}
	
	public void Stop(){
		sensorManager.unregisterListener(this);
		m_pCallback = 0;
		m_pUserData = 0;
		// Resetting to 0 lets the next Start with any non-zero interval register again.
		m_nUpdateIntervalMs = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			AegisSensorEvent message = new AegisSensorEvent();
			// Readings are turned into units of g and negated, so a device lying flat face up,
			// reading about +9.81 on z, gives z close to -1.
			message.x = -x / SensorManager.GRAVITY_EARTH;
			message.y = -y / SensorManager.GRAVITY_EARTH;
			message.z = -z / SensorManager.GRAVITY_EARTH;
			
			// Screen orientation constants other than these four leave the orientation field unset
			// here.
			int nOrientation = mActivity.getScreenOrientationV1();
			switch(nOrientation)
			{
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				message.orientation = "portrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				message.orientation = "reversePortrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				message.orientation = "rightLandscape";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				message.orientation = "leftLandscape";
				break;
			default:
				break;
			}
			
			message.pCallback = m_pCallback;
			message.pUserData = m_pUserData;
			
			long currTime = System.currentTimeMillis();
			// The check is strictly greater: with an interval of 100 and the last send at 1000, a
			// reading at 1100 is dropped and one at 1101 is sent.
			if (currTime > (m_lastFiredTime + m_nUpdateIntervalMs)){
				m_lastFiredTime = currTime;
					
				AegisLog.d(TAG, "-----onAccelerometerSensorChanged Start----");
				AegisLog.d(TAG, "x :" + x + " y: " + y + " z : " + z);
				AegisLog.d(TAG, "message.x :" + message.x + " message.y: " + message.y + " message.z : " + message.z);
				AegisLog.d(TAG, "orientation :" + message.orientation);
				AegisLog.d(TAG, "pCallback :" + message.pCallback);
				AegisLog.d(TAG, "pUserData :" + message.pUserData);
				AegisLog.d(TAG, "-----onAccelerometerSensorChanged Ended----");
				
				mActivity.getAegisGLView().ForwardSensorEvent(message);
			}
		} else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			AegisSensorEvent message = new AegisSensorEvent();
			// Gyroscope rates pass through unchanged, in radians per second.
			message.x = x;
			message.y = y;
			message.z = z;
			
			int nOrientation = mActivity.getScreenOrientationV1();
			switch(nOrientation)
			{
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				message.orientation = "portrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				message.orientation = "reversePortrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				message.orientation = "rightLandscape";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				message.orientation = "leftLandscape";
				break;
			default:
				break;
			}
			
			message.pCallback = m_pCallback;
			message.pUserData = m_pUserData;
			
			long currTime = System.currentTimeMillis();
			if (currTime > (m_lastFiredTime + m_nUpdateIntervalMs)){
				m_lastFiredTime = currTime;
					
				AegisLog.d(TAG, "-----onGyroscopeSensorChanged Start----");
				AegisLog.d(TAG, "x :" + x + " y: " + y + " z : " + z);
				AegisLog.d(TAG, "message.x :" + message.x + " message.y: " + message.y + " message.z : " + message.z);
				AegisLog.d(TAG, "orientation :" + message.orientation);
				AegisLog.d(TAG, "pCallback :" + message.pCallback);
				AegisLog.d(TAG, "pUserData :" + message.pUserData);
				AegisLog.d(TAG, "-----onGyroscopeSensorChanged Ended----");

				mActivity.getAegisGLView().ForwardSensorEvent(message);
			}
		} else if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			// Only x, y and z are copied, so getRotationMatrixFromVector derives the fourth (w)
			// from them.
			float[] truncatedRotationVector = new float[3];
			System.arraycopy(event.values, 0, truncatedRotationVector, 0, 3);
			
			float[] rotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, truncatedRotationVector);
			int worldAxisX = SensorManager.AXIS_X;
			int worldAxisZ = SensorManager.AXIS_Z;
			
			float[] adjustedRotationMatrix = new float[9];
			float[] orientation = new float[3];
			// Remapping with AXIS_X and AXIS_Z gives angles for a device held upright rather than
			// lying flat.
			SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ, adjustedRotationMatrix);
			SensorManager.getOrientation(adjustedRotationMatrix, orientation);
			
			// Convert to degrees
			for(int i=0; i < orientation.length; i++) {
			    // getOrientation yields azimuth, pitch and roll in radians.
			    orientation[i] = (float) (Math.toDegrees(orientation[i]));
			}

			float azimuth = orientation[0];
			float pitch = orientation[1];
			float roll = orientation[2];
			
			AegisSensorEvent message = new AegisSensorEvent();
			// Angles are offset and negated for the receiver: pitch -90, roll 90 and azimuth 30
			// give x 180, y 0 and z -30.
			message.x = -pitch + 90.0f;
		    message.y = roll - 90.0f;
			message.z = -azimuth;
			
			int nOrientation = mActivity.getScreenOrientationV1();
			switch(nOrientation)
			{
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				message.orientation = "portrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				message.orientation = "reversePortrait";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				message.orientation = "rightLandscape";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				message.orientation = "leftLandscape";
				break;
			default:
				break;
			}
			message.pCallback = m_pCallback;
			message.pUserData = m_pUserData;
			
			long currTime = System.currentTimeMillis();
			if (currTime > (m_lastFiredTime + m_nUpdateIntervalMs)){
				m_lastFiredTime = currTime;
					
				AegisLog.d(TAG, "-----onRotationVectorSensorChanged Start----");
				AegisLog.d(TAG, "x :" + x + " y: " + y + " z : " + z);
				AegisLog.d(TAG, "message.x :" + message.x + " message.y: " + message.y + " message.z : " + message.z);
				AegisLog.d(TAG, "orientation :" + message.orientation);
				AegisLog.d(TAG, "pCallback :" + message.pCallback);
				AegisLog.d(TAG, "pUserData :" + message.pUserData);
				AegisLog.d(TAG, "m_lastFiredTime :" + m_lastFiredTime);
				AegisLog.d(TAG, "-----onRotationVectorSensorChanged Ended----");
				
				mActivity.getAegisGLView().ForwardSensorEvent(message);
			}
		}
	}
}
