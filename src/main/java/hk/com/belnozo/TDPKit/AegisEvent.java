package hk.com.belnozo.TDPKit;

/**
 * Mutable event record handed to native calls on the GL thread; one instance per event, never
 * reused after queueing.
 */
class AegisEvent {
	public int type;                       				//event type

	/******************************************
	 * gesture events
	 *******************************************/

	public int gestureType;               
	public int numberOfTouchesRequired;
	public int numberOfTapsRequired;
	
	//These are filled based on gesture specifics
	public float touchPtY;	   		// tap, longpress, view coordinates (first touch pt)                    
	public float touchPtX;              
	public float deltaY;  				// only for pan: translation delta
	public float deltaX;                
	public float velocityY;
	public float velocityX;
	
	// Only used for pan gestures
	public int panStatus;
	
	// Only used for swipes, defines a swipe direction	
	public int direction;
	
	// Used for mouse events
	public int mouseStatus;
	
	// Used for touch events
	public int touchStatus;
	public int touchId;

	// event time
	public long timestamp;
	
	/**
	 * Defaults describe a single-finger single tap at the origin; the status fields start at 1,
	 * which matches TouchDown, MouseDown and PanBegan.
	 */
	public AegisEvent() {
		type = AegisConstants.EventType_Unknown;
		
		gestureType = 0;
		numberOfTouchesRequired = 1;
		numberOfTapsRequired = 1;

		touchPtY = 0.0f;
		touchPtX = 0.0f;
		deltaY = 0.0f;
		deltaX = 0.0f;
		velocityY = 0.0f;
		velocityX = 0.0f;
		
		panStatus = 1;
		direction = 0;
		mouseStatus = 1;
		touchStatus = 1;
		touchId = 0;
		
		timestamp = 0;
	}
}
