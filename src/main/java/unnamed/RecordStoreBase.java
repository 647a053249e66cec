/*
 * Opens the record store named by the subclass's getStoreName when constructed, creating it if
 * absent, and keeps it in store for deletes and enumeration. close swallows any
 * RecordStoreException.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class RecordStoreBase
{
    public RecordStore store;
    
    /**
     * getStoreName runs from this constructor before subclass fields are set, so it must not
     * depend on them.
     */
    public RecordStoreBase() throws RecordStoreException {
        this.open();
    }
    
    private void open() throws RecordStoreException {
        this.store = RecordStore.openRecordStore(this.getStoreName(), true);
    }
    
    public abstract String getStoreName();
    
    public final void close() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {}
    }
    
    public final void deleteRecord(final Bookmark bookmark) throws RecordStoreException {
        // The bookmark's rmsId is its record id in this store.
        this.store.deleteRecord(bookmark.getRmsId());
    }
    
    public final RecordEnumeration enumerateRecords() throws RecordStoreException {
        // With no filter, no comparator and no tracking, the enumeration covers every record in
        // undefined order and does not follow later changes.
        return this.store.enumerateRecords(null, null, false);
    }
}
