/*
 * Tracks in a record store which auto_drm value has been saved, with each record holding one
 * string's bytes. isAutoDrmEnabled looks the value up in MessageBundle and reports true only while
 * no record equals it, and saveRecord adds one.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class AutoDrmStore extends RecordStoreBase {
	public AutoDrmStore() throws RecordStoreException {
		super();
	}

	public String key;

	/**
	 * Returns false when the bundle has no auto_drm entry, when a matching record exists, or when
	 * the store cannot be read; the looked-up value is kept in the public key field.
	 */
	public final boolean isAutoDrmEnabled() {
		key = MessageBundle.lookup("auto_drm");
		if (key == null)
			return false;
		try {
			if (containsRecord(key) == false)
				return true;
		} catch (RecordStoreException err) {
		}
		return false;
	}

	public final void saveRecord(String key)
			throws RecordStoreException {
		byte[] byteArray = key.getBytes();
		store.addRecord(byteArray, 0, byteArray.length);
	}

	final private boolean containsRecord(String key)
			throws RecordStoreException {
		RecordEnumeration enumer;
		enumer = enumerateRecords();
		byte[] byteArray;
		while (enumer.hasNextElement()) {
			byteArray = enumer.nextRecord();
			String rs = new String(byteArray);
			if (rs.equals(key) == true)
				return true;
		}
		return false;
	}

	public final String getStoreName() {
		return "auto_drm";
	}
}
