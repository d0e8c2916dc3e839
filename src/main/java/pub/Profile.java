/*
 * The stored profile: how many trial games were started and the phone number and password of the
 * portal, kept in the record store "profile" so that they survive a restart of the MIDlet.
 */
package pub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Profile {
	private static final String STORE = "profile";
	public int trialCount;
	/** null when none is stored. */
	public String phone;
	public String password;

	/**
	 * Reads the first record; a missing or unreadable store leaves the defaults.
	 */
	public void load() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				trialCount = in.readInt();
				phone = text(in.readUTF());
				password = text(in.readUTF());
			}
		} catch (Exception e) {
		}
		close(rs);
	}

	/**
	 * Writes the profile as the store's only record.
	 */
	public void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(trialCount);
			out.writeUTF(phone == null ? "" : phone);
			out.writeUTF(password == null ? "" : password);
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
		close(rs);
	}

	private static String text(String s) {
		return s.length() == 0 ? null : s;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
