package unnamed;

/**
 * Stored as four fields joined by the separator: titleId, recordId, name and rmsId.
 */
public final class Bookmark {

	public String titleId;
	public String recordId;
	public String name;
	private int rmsId;

	public final int getRmsId() {
	    return rmsId;
	}
	
	public Bookmark(byte[] data) {
	    parse (data);
	}

	private void parse(byte[] data) {
		CommaList p = new  CommaList(new String(data));
		this.titleId = p.getString(0);
		this.recordId = p.getString(1);
		this.name = p.getString(2);
		// The fourth field must be numeric.
		this.rmsId = p.getInt(3);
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
	 * @param titleId (may not be null)
	 * @param recordId
	 * @param name
	 * @param rmsId
	 */
	public Bookmark(String titleId, String recordId, String name, int rmsId) {
		this.titleId = titleId;
		this.recordId = recordId;
		// Separators are removed from the name so the stored field split stays aligned.
		this.name = stripSeparators(name);
		this.rmsId = rmsId;
	}

	public final byte[] serialize() {
	    // titleId must not be null, or the StringBuffer constructor throws.
	    StringBuffer buffer = new StringBuffer(titleId);

	    buffer.append(CommaList.getSeparator());
	    buffer.append(recordId);

	    buffer.append(CommaList.getSeparator());
	    buffer.append(name);

	    buffer.append(CommaList.getSeparator());
	    buffer.append(rmsId);

	    return buffer.toString().getBytes();
	}

}
