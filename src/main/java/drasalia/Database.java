package drasalia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings, kept in the record store "settings" so that they are there on the next start.
 */
public class Database {

	public String host = "";

	public int port = 6667;

	public String nick = "";

	public String password = "";

	public String channels = "";

	public String startupScript = "";

	public boolean waitafterdata = true;

	/**
	 * Only record 1 is used. Fields are read in exactly the order save writes them, so a new field
	 * goes at the same place in both. A shorter record stops at the first missing field, and the
	 * fields after it keep their defaults.
	 */
	public Database() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
				host = in.readUTF();
				port = in.readInt();
				nick = in.readUTF();
				password = in.readUTF();
				channels = in.readUTF();
				startupScript = in.readUTF();
				waitafterdata = in.readBoolean();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// Nothing stored yet, or unreadable: the defaults stay.
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(host);
			out.writeInt(port);
			out.writeUTF(nick);
			out.writeUTF(password);
			out.writeUTF(channels);
			out.writeUTF(startupScript);
			out.writeBoolean(waitafterdata);
			byte[] record = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The record's id is 1 because save adds a record only when the store is empty.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// The settings still serve this run; they are not there on the next start.
		}
	}

	public String getNick() {
		return nick;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The comma-separated channels, each trimmed; an empty array when none is set.
	 */
	public String[] getChannels() {
		// Example: " #a, #b" gives {"#a", "#b"}, and "#a,,#b" keeps an empty middle entry.
		if (Utils.hasNoValue(channels)) {
			return new String[0];
		}
		String[] names = Utils.splitString(channels, ",");
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
		}
		return names;
	}
}
