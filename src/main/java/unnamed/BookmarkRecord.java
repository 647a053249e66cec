/*
 * A bookmark is kept as one line of text. serialize joins title, url, note and record id with the
 * CommaList separator, and the byte-array constructor splits that line and reads the same four
 * fields back by position.
 */
package unnamed;

public final class BookmarkRecord implements StoredRecord {

    public String title;
    public String url;
    public String note;

    private int recordId;

    public final int getRecordId() {
        return recordId;
    }

    public BookmarkRecord(byte[] buffer) {
        this.parse(buffer);
    }

    private void parse(byte[] buffer) {
        CommaList fields = new CommaList(new String(buffer));
        title = fields.getString(0);
        url = fields.getString(1);
        note = fields.getString(2);
        recordId = fields.getInt(3);
    }

    /**
     * Only the note is filtered, so a separator typed into it cannot split the stored line into
     * extra fields.
     */
    private static String stripSeparators(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != CommaList.getSeparator()) {
                sb.append(s.charAt(i));
            }
        }

        return sb.toString();
    }

    public BookmarkRecord(String title, String url, String note, int recordId) {
        this.title = title;
        this.url = url;
        this.note = stripSeparators(note);
        this.recordId = recordId;
    }

    public final byte[] serialize() {
        StringBuffer sb = new StringBuffer(title);
        sb.append(CommaList.getSeparator());
        sb.append(url);
        sb.append(CommaList.getSeparator());
        sb.append(note);
        sb.append(CommaList.getSeparator());
        sb.append(recordId);

        // With separator ',' a bookmark ("T", "u", "n", 7) becomes "T,u,n,7". getBytes here and
        // new String in parse both use the platform default encoding.
        String string = sb.toString();
        return string.getBytes();
    }
    
}
