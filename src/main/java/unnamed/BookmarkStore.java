/*
 * Saves bookmarks as serialized records in the store named "bookmarks", and reads every stored
 * record back as a Bookmark, in the order the enumeration returns them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class BookmarkStore extends RecordStoreBase {

	public BookmarkStore() throws RecordStoreException {
		super();
	}

	public final void addBookmark(String titleId, String recordId,
			String name) throws RecordStoreException {

		Bookmark book;
		// The bookmark is built with the ID the store reports for its next record before addRecord
		// runs, so it carries the ID its record is about to get.
		book = new Bookmark(titleId, recordId, name, store.getNextRecordID());
		byte[] data = book.serialize();
		store.addRecord(data, 0, data.length);
	}

	public final Vector readAll() throws RecordStoreException {
		final Vector r = new Vector();
		RecordEnumeration e = enumerateRecords();
		while (e.hasNextElement()) {
			final Bookmark b = new Bookmark(e.nextRecord());

			r.addElement(b);
		}
		return r;
	}

	public final String getStoreName() {
		return "bookmarks";
	}

}
