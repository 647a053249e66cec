package unnamed;

/**
 * Stored as four fields joined by the separator: recordId, title, address and position.
 */
public final class Bookmark {

	private String recordId;
	public String title;
	public String address;
	private int position;

	public final int getPosition() {
	    return position;
	}
	
	public Bookmark(byte[] data) {
	    parse (data);
	}

	private void parse(byte[] data) {
		FieldSplitter p = new  FieldSplitter(new String(data));
		this.recordId = p.getField(0);
		this.title = p.getField(1);
		this.address = p.getField(2);
		// The fourth field must be numeric.
		this.position = p.getInt(3);
	}
	
	private static String stripSeparators(String str) {
	    StringBuffer result = new StringBuffer();

	    for (int i = 0; i < str.length(); i++) {
		if (str.charAt(i) != FieldSplitter.separator()) {
		    result.append(str.charAt(i));
		}
	    }

	    return result.toString();
	}

	/**
	 * 
	 * @param recordId (may not be null)
	 * @param title
	 * @param address
	 * @param position
	 */
	public Bookmark(String recordId, String title, String address, int position) {
		this.recordId = recordId;
		this.title = title;
		// Separators are removed from the address so the stored field split stays aligned.
		this.address = stripSeparators(address);
		this.position = position;
	}

	public final byte[] serialize() {
	    // recordId must not be null, or the StringBuffer constructor throws.
	    StringBuffer buffer = new StringBuffer(recordId);

	    buffer.append(FieldSplitter.separator());
	    buffer.append(title);

	    buffer.append(FieldSplitter.separator());
	    buffer.append(address);

	    buffer.append(FieldSplitter.separator());
	    buffer.append(position);

	    return buffer.toString().getBytes();
	}

}
