package net.welnebex.android.netcounter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One network interface, its last kernel reading and its counters.
 */
public class Interface {

	private final String mName;

	private final String mPrettyName;

	private final List<Counter> mCounters = new ArrayList<Counter>();

	/**
	 * The kernel's byte counts at the last reading, [0] Tx and [1] Rx.
	 */
	final long[] mLast = new long[2];

	public Interface(String name, String kind) {
		mName = name;
		mPrettyName = kind + " (" + name + ")";
		mCounters.add(new Counter(Counter.TOTAL));
	}

	public String getName() {
		return mName;
	}

	public String getPrettyName() {
		return mPrettyName;
	}

	public List<Counter> getCounters() {
		return mCounters;
	}

	/**
	 * Adds what the kernel counted since the last reading. The kernel counts from boot, so a count
	 * smaller than the last one is all new.
	 *
	 * @return Whether any bytes were added
	 */
	boolean addReading(long tx, long rx) {
		long dTx = tx >= mLast[0] ? tx - mLast[0] : tx;
		long dRx = rx >= mLast[1] ? rx - mLast[1] : rx;
		mLast[0] = tx;
		mLast[1] = rx;
		for (Counter counter : mCounters) {
			counter.add(dTx, dRx);
		}
		return dTx != 0 || dRx != 0;
	}

}
