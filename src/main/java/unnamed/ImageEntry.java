/*
 * Holds an icon Image with a fixed short id and a mutable short state that starts at 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageEntry
{
    public short state;
    public final short id;
    public final Image icon;
    
    public ImageEntry(final short id, final Image icon) {
        this.state = 0;
        this.id = id;
        this.icon = icon;
    }
}
