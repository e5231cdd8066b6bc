/*
 * Event holding a name, error code, error message and result string.
 */
package hk.com.belnozo.TDPKit;

class AegisWeChatEvent extends AegisAbstractEvent {
	public String eventName;
	public String errCode;
	public String errMsg;
	public String result;
}
