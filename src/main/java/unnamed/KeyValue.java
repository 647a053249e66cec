package unnamed;

/**
 * Stored as the key, the CommaList separator, then the record id.
 */
public final class KeyValue implements StoredRecord {
	public String key;
	private int type;

	public KeyValue(byte[] record) {
		parse(record);
	}

	/**
	 * Inverse of serialize. The key must not contain the separator, or the fields split wrongly.
	 */
	private void parse(byte[] record) {
		String rawData = new String(record);
		CommaList cl = new CommaList(rawData);
		this.key = cl.getString(0);
		this.type = cl.getInt(1);
	}

	public KeyValue(String key, int type) {
		this.key = key;
		this.type = type;
	}

	public final int getRecordId() {
		return this.type;
	}

	public final byte[] serialize() {
		StringBuffer sb = new StringBuffer(key);
		sb.append(CommaList.getSeparator());
		sb.append(this.type);
		return sb.toString().getBytes();
	}
}
