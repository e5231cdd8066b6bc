package hk.com.belnozo.TDPKit;

/**
 * Engine status, filled in place by nativeGetStatus once per frame.
 */
public class AegisStatus {
	public boolean mQuit;
	public boolean mBoolQuittingStopOnDrawAction;
}
