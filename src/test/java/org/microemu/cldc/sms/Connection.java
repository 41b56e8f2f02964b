/*
 * open checks the quota under the class lock and remembers the address. newMessage returns a
 * TextMessage that discards its payload. send spends one unit of accept and logs the address, so a
 * test can count messages and see where each went.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only paid SMS double: MicroEmulator's Connector.open("sms://...") loads this class. Like
 * the phone without SMS it refuses every message, unless a test switches it on by setting accept:
 * it then takes that many messages and keeps each one's address in sent. A test that holds the
 * class's lock keeps a send waiting.
 */
public class Connection implements ClosedConnection, MessageConnection {
	public static int accept;
	public static Vector sent = new Vector();
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		synchronized (Connection.class) {
			// With accept at zero or below, Connector.open throws, which ends
			// ProductUnlocker.run's order in its catch.
			if (accept <= 0) {
				throw new IOException("no SMS can be sent here");
			}
		}
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) {
		// The count is not checked here; open already refused once accept ran out.
		accept--;
		sent.addElement(address);
	}

	public void close() {
	}
}
