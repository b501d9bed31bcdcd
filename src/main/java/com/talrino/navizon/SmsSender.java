/*
 * Background sender that starts its own thread on construction and polls a Vector queue of
 * SmsMessage entries every 500 ms. Each poll takes at most one message from the front. Only type 1
 * entries are sent as SMS text messages, after which the main screen, if set, gets a status line.
 */
package com.talrino.navizon;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private MainScreen listener;

	private Vector queue = new Vector();
	private boolean running = false;
	
	public SmsSender() {
		new Thread(this).start();
	}
	
	private void setListener(MainScreen listener) {
		this.listener = listener;
	}
	
	public final void run() {

		this.running = true;
		
		// Runs until running is cleared; a failed sleep is only printed, so polling carries on.
		while (running) {

			try {
				Thread.sleep(500);
			} catch (Exception e) {
				System.out.println(e.toString());
			}

			if (queue.size() != 0) {
				
				SmsMessage message = (SmsMessage)queue.elementAt(0);
				queue.removeElementAt(0);
				
				try {
					// Entries of any other type are removed and dropped without sending; send
					// failures are printed and the message is not retried.
					if (message.type == 1) {
						String address = "sms://" + message.address;
						MessageConnection conn;
						TextMessage msg;
						conn = (MessageConnection) Connector.open(address);
						msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						msg.setPayloadText(message.text);
						conn.send(msg);
						if (this.listener != null)						
							this.listener.setStatusText("Message sent");
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		}
	}
	
	private void stop() {
		this.running = false;
	}
	
	private void enqueueSms(String address, String text) {
		SmsMessage message = new SmsMessage();
		message.type = 1;
		message.address = address;
		message.text = text;
		this.queue.addElement(message);
	}
	
	private void enqueueText(String address, String text) {
		SmsMessage message = new SmsMessage();
		message.type = 0;
		message.address = address;
		message.text = text;
		this.queue.addElement(message);
	}	
}
