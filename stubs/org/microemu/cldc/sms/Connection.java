// Stand-in for the phone's SMS service: MicroEmulator opens sms://... through this class.
// Each message sent is recorded as one line on standard output: "SMS <number> <text>".
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.number = name.substring("sms://".length(), name.lastIndexOf(':'));
		return c;
	}

	/**
	 * The type is ignored, unlike JSR-120, which gives a BinaryMessage for "binary".
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		System.out.println("SMS " + number + " " + ((Text) msg).text);
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
