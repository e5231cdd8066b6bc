package hk.com.belnozo.TDPKit;

/**
 * One sensor reading for nativeSensorEvent, with the screen orientation word and the opaque
 * callback and user-data values given to AegisSensor.Start.
 */
class AegisSensorEvent {
	public float x;
	public float y;
	public float z;
	public String orientation;
	public long pCallback;
	public long pUserData;
}
