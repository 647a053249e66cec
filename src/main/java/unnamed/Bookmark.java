package unnamed;

/**
 * Stored as four fields joined by the separator: recordId, title, address and position.
 */
public final class Bookmark {

	public String recordId;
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
		CommaList p = new  CommaList(new String(data));
		this.recordId = p.getString(0);
		this.title = p.getString(1);
		this.address = p.getString(2);
		// The fourth field must be numeric.
		this.position = p.getInt(3);
	}
	
	private static String stripSeparators(String str) {
	    StringBuffer result = new StringBuffer();

	    for (int i = 0; i < str.length(); i++) {
		if (str.charAt(i) != CommaList.getSeparator()) {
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

	    buffer.append(CommaList.getSeparator());
	    buffer.append(title);

	    buffer.append(CommaList.getSeparator());
	    buffer.append(address);

	    buffer.append(CommaList.getSeparator());
	    buffer.append(position);

	    return buffer.toString().getBytes();
	}

}
