/*
 * Binds the inherited RecordStoreBase storage to the record store named "imageStore".
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ImageStore extends RecordStoreBase {

    public ImageStore () throws RecordStoreException {
        super();
    }

    public final String getStoreName() {
        return "imageStore";
    }
    
}
