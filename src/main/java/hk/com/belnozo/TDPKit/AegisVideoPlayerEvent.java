/*
 * Event holding a video player event name and the player's handle.
 */
package hk.com.belnozo.TDPKit;

class AegisVideoPlayerEvent extends AegisAbstractEvent {
	public String eventName;
	public long handle;
}
