/*
 * Holds the sent and received byte totals of one counter type and formats them for display;
 * Interface adds to them and the model sets them from the database.
 */
package net.welnebex.android.netcounter.model;

/**
 * Bytes sent and received on one interface: [0] sent (Tx), [1] received (Rx).
 */
public class Counter {

	public static final int TOTAL = 0;

	private static final String[] TYPES = { "Total" };

	private final int mType;

	private final long[] mBytes = new long[2];

	public Counter(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public String getTypeAsString() {
		return TYPES[mType];
	}

	public long[] getBytes() {
		return mBytes;
	}

	public String[] getBytesAsString() {
		return new String[] { toHuman(mBytes[0]), toHuman(mBytes[1]) };
	}

	void set(long tx, long rx) {
		mBytes[0] = tx;
		mBytes[1] = rx;
	}

	void add(long tx, long rx) {
		mBytes[0] += tx;
		mBytes[1] += rx;
	}

	private static String toHuman(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// exp is the power of 1024 that fits. Example: 1536 bytes gives exp 1, then 1536 / 1024 =
		// 1.5 and charAt(0) = 'K', so "1.5 KB".
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

}
