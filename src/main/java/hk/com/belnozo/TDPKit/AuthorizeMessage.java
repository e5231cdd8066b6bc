/*
 * Plain holder for an authorization result, type, message and service type.
 */
package hk.com.belnozo.TDPKit;

class AuthorizeMessage {

    public String result;
    public String type;
    public String message;
    public int servicetype;
    
    public AuthorizeMessage() {

    }
}
