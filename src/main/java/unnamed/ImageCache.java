/*
 * Caches images by name, counting hits on each entry and giving each insert a rising id. After
 * every insert, if free memory is under 50000 bytes, one entry with the fewest hits is dropped,
 * and the oldest one among equals.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	public static short nextId = 1;
	public static Hashtable images = new Hashtable();

	public static Image get(String l_resourceIDName)
	{

		ImageEntry entry;
		if ((entry = (ImageEntry) images.get(l_resourceIDName)) == null) {
			return null;
		}
		// Each hit raises the count that evict compares.
		entry.state++;
		return entry.icon;
	}

	public static void put(String name, Image icon) {
		// Ids grow with each insert, so a lower id means an older entry. A put under an existing
		// name replaces that entry.
		images.put(name, new ImageEntry(nextId++, icon));
		if (freeMemory() < 50000) {
			// low on memory: drop the least used image
			evict();
		}
	}

	private ImageCache() {
	}

	/**
	 * Makes one linear pass for the lowest hit count, breaking ties on the smaller id, and removes
	 * only one image per call even if memory stays low.
	 */
	private static void evict() {
		Enumeration e;
		if ((e = images.elements()).hasMoreElements()) {
			ImageEntry leastUsed = (ImageEntry) e.nextElement();
			while (e.hasMoreElements()) {
				ImageEntry entry;
				if ((entry = (ImageEntry) e.nextElement()).state < leastUsed.state) {
					leastUsed = entry;
				} else {
					if (entry.state == leastUsed.state) {
						if (entry.id < leastUsed.id) {
							leastUsed = entry;
						}
					}
				}
			}
			// the table is keyed by name, so find the key of the chosen entry
			Enumeration keys = images.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				// Compares by identity, because the entry object is known but its key is not.
				if (images.get(key) == leastUsed) {
					images.remove(key);
					break;
				}
			}
		}
	}

	private static long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}
}
