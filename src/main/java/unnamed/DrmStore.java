/*
 * Keeps a list of keys in the record store named "drmStore", one KeyValue per record. addEntry
 * appends a key, and openStore reads every record back and joins the keys with commas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class DrmStore extends StoreBase {

    public DrmStore() throws RecordStoreException {
        super();
    }

    public final void addEntry(String key) throws RecordStoreException {
        // The id comes from getNextRecordID before addRecord, so it equals the id the store gives
        // this record as long as no other add runs in between.
        KeyValue record = new KeyValue(key, store.getNextRecordID());
        byte[] serialized = record.serialize();
        store.addRecord(serialized, 0, serialized.length);
    }

    public final String openStore() {
        Vector records;
        try {
            records = loadEntries();
        } catch (RecordStoreException e) {
            // A store error yields the same empty string as an empty store.
            return "";
        }

        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            KeyValue record = (KeyValue)records.elementAt(i);
            builder.append(record.key);
            // Commas go only between keys: keys a, b and c give "a,b,c".
            if (i+1 < records.size()) {
                builder.append(',');
            }
        }

        String delimitedList = builder.toString();
        return delimitedList;
    }

    private Vector loadEntries() throws RecordStoreException {
        Vector results = new Vector();
        RecordEnumeration enumerator = enumerateRecords();
        while (enumerator.hasNextElement()) {
            results.addElement(new KeyValue(enumerator.nextRecord()));
        }
        return results;
    }

    public final String getStoreName() {
        return "drmStore";
    }
}
