package drasalia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection to the IRC server: collects the bytes it sends into whole lines, and
 * sends lines at once.
 */
public class Irc {

	private StreamConnection connection;

	private InputStream in;

	private OutputStream out;

	private ByteArrayOutputStream partial = new ByteArrayOutputStream();

	private Vector lines = new Vector();

	/**
	 * Old bytes and lines are cleared, so a reconnect never starts with leftovers from the
	 * previous connection.
	 */
	public void connect(String host, int port) throws IOException {
		connection = (StreamConnection) Connector.open("socket://" + host + ":"
				+ port);
		in = connection.openInputStream();
		out = connection.openOutputStream();
		partial.reset();
		lines.removeAllElements();
	}

	public boolean isConnected() {
		return connection != null;
	}

	/**
	 * The next whole line received, without CR/LF, or "ND" when none has arrived.
	 */
	public String readLine() {
		// This never blocks, and callers compare the result with "ND".
		if (lines.isEmpty()) {
			return "ND";
		}
		String line = (String) lines.firstElement();
		lines.removeElementAt(0);
		return line;
	}

	/**
	 * Takes in what the server sent; with waitafterdata it blocks until something comes, else it
	 * returns after a short pause. The server closing the connection throws an IOException.
	 */
	public void send_recieve(boolean waitafterdata) throws IOException {
		// Without waiting, this only polls: it sleeps 100 ms, then returns at once if nothing is
		// buffered.
		if (!waitafterdata) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (in.available() == 0) {
				return;
			}
		}
		try {
			// Reads at least one byte, blocking, then continues while more are buffered. A line
			// cut across reads waits in partial.
			do {
				int b = in.read();
				if (b == -1) {
					throw new IOException("Connection closed by the server");
				} else if (b == '\n') {
					// Decoding happens only at LF, so a multi-byte UTF-8 character split across
					// reads stays whole. A CR is dropped wherever it appears.
					lines.addElement(new String(partial.toByteArray(), "UTF-8"));
					partial.reset();
				} else if (b != '\r') {
					partial.write(b);
				}
			} while (in.available() > 0);
		} catch (IOException e) {
			// After our own disconnect the Listener's loop ends by itself.
			if (isConnected()) {
				throw e;
			}
		}
	}

	/**
	 * Both the UI thread and the Listener write, and synchronized keeps each line whole.
	 */
	public synchronized void writeLine(String line) throws IOException {
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	public void disconnect() {
		// connection is nulled before closing, so the reading thread, failing on the closed
		// stream, sees isConnected false and returns quietly.
		StreamConnection closing = connection;
		connection = null;
		try {
			if (closing != null) {
				in.close();
				out.close();
				closing.close();
			}
		} catch (IOException e) {
		}
	}
}
