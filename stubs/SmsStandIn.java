import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone network's part of sending a text message; it is not part of the game.
 * MicroEmulator's own sms:// connection (microemu-jsr-120) creates no messages and sends nothing,
 * so this class takes over the "sms" scheme of Connector.open: it is named with MicroEmulator's
 * --impl option, which registers it as the connector for sms:// addresses. Each message sent is
 * appended as one line (time, address, text) to the file named by the system property sms.outbox
 * (default target/sms-outbox.log, relative to the working directory) and printed on stdout.
 * A message that cannot be recorded is not sent: send throws an IOException.
 */
public final class SmsStandIn extends ConnectorAdapter implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /**
     * Opens a client connection to the address in name, for example "sms://+15551234".
     */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Link(name);
    }

    /**
     * Appends one sent message to the outbox file and stdout.
     */
    static synchronized void record(Date time, String address, String text) throws IOException {
        String line = time + "\t" + address + "\t" + text;
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.outbox", "target/sms-outbox.log"), true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
        System.out.println("SMS sent: " + line);
    }

    /**
     * A client message connection: it makes text messages addressed to its own address and sends
     * them to the outbox. It receives nothing.
     */
    static final class Link implements MessageConnection {
        private final String address;
        private boolean closed;

        Link(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new Text(to);
        }

        /**
         * Segments of a GSM text: one of up to 160 characters, else 153 characters each.
         */
        public int numberOfSegments(Message message) {
            int length = ((TextMessage) message).getPayloadText().length();
            return length <= 160 ? 1 : (length + 152) / 153;
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (message.getAddress() == null) {
                throw new IllegalArgumentException("no address");
            }
            Text text = (Text) message;
            text.time = new Date();
            record(text.time, text.getAddress(), text.getPayloadText());
        }

        public Message receive() throws IOException {
            throw new IOException("a client connection receives nothing");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("a client connection receives nothing");
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * A text message; its time is set when it is sent.
     */
    static final class Text implements TextMessage {
        private String address;
        private String payload;
        Date time;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
