package unnamed;

/**
 * A record kept in a record store: StoreBase deletes it by its record id, and its class reads the
 * stored bytes back through a byte[] constructor.
 */
public interface StoredRecord {

	/** The record store id of this record. */
	int getRecordId();

	/** The bytes to store. */
	byte[] serialize();
}
