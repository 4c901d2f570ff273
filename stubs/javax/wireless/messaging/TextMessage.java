// Stand-in for the JSR-120 (Wireless Messaging) API, which no served package provides: the part the app calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
