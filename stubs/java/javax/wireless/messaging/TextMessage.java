/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), served by no
 * registry; only what ProductUnlocker calls. On this emulator Connector.open("sms://...") finds
 * no such protocol (ConnectionNotFoundException), so no SMS leaves the machine and a purchase
 * stays unpaid. Nothing here marks an item paid.
 */
package javax.wireless.messaging;

/**
 * JSR-120's TextMessage also has getPayloadText, which is absent here.
 */
public interface TextMessage extends Message {

	void setPayloadText(String data);
}
