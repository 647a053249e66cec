/*
 * Base class for record stores. The constructor opens the store whose name the subclass returns,
 * creating it if absent, and the helpers delete from, enumerate and close it. getStoreName runs
 * inside the superclass constructor, before any subclass field is set, so it must return a
 * constant.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class StoreBase {
    public RecordStore store;

    public StoreBase() throws RecordStoreException {
        open();
    }

    private void open() throws RecordStoreException {
        String name = getStoreName();
        store = RecordStore.openRecordStore(name, true);
    }

    public abstract String getStoreName();

    /**
     * Close errors are ignored.
     */
    public final void closeStore() {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public final void deleteRecord(StoredRecord record) throws RecordStoreException {
        store.deleteRecord(record.getRecordId());
    }

    public final RecordEnumeration enumerateRecords() throws RecordStoreNotOpenException {
        // No filter, no comparator and no live updates, so the record order is not defined.
        return store.enumerateRecords(null, null, false);
    }

    public static String errorMessage(RecordStoreException e) {
        // A full store gets the "device_is_full" message; every other failure gets the generic
        // "record_error" one.
        String key;
        if (e instanceof RecordStoreFullException) {
            key = "device_is_full";
        } else {
            key = "record_error";
        }
        return MessageBundle.getMessage(key);
    }
}
