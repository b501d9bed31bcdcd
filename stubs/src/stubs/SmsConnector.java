/*
 * Stand-in for the phone's SMS service (JSR-120 "sms:" connections), which MicroEmulator lacks:
 * "--impl stubs.SmsConnector" hands it the sms scheme, and each text sent through a
 * MessageConnection it opens is appended, after a "To: ADDRESS" line, to the file named by the
 * system property "sms.outbox".
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsConnector extends ConnectorAdapter implements ImplementationInitialization {

	public void registerImplementation(@SuppressWarnings("rawtypes") Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** name: "sms://ADDRESS". */
	public Connection open(String name, int mode, boolean timeouts) {
		return new Outbox(name.substring(name.indexOf("//") + 2));
	}

	private static final class Outbox implements MessageConnection {
		private final String address;

		Outbox(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return new Text();
		}

		public void send(Message message) throws IOException {
			String file = System.getProperty("sms.outbox");
			if (file == null)
				throw new IOException("No SMS outbox: set the system property sms.outbox");
			String record = "To: " + address + "\n" + ((Text) message).text + "\n\n";
			Files.write(Paths.get(file), record.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}

		public void close() {
		}
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
