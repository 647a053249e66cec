package unnamed;

import java.util.Random;

/**
 * Makes the device part of the id stored in record store "drm"; the caller appends the time.
 */
public final class DeviceIdGenerator {

	public String generate() {
		return Integer.toString(new Random().nextInt() & 0x7fffffff, 36);
	}
}
