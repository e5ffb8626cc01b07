package cz.evtelor.mule.ippm.db.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Java does not provide monotonic clock usable in standard Java API.
 * We need to force monotonicity to be assured even in case of clock adjustment or correction.
 * Precision of this clock is that of System.currentTimeMillis().
 */
public final class MonotonicClock {

	private static final AtomicLong LAST_TIME = new AtomicLong(Long.MIN_VALUE);

	private MonotonicClock() {
		// private, only static usage allowed
	}

	public static long currentTimeMillis() {
		long now = System.currentTimeMillis();
		long time = LAST_TIME.get();
		if (now > time) {
			// if the current time is bigger, try to put there
			LAST_TIME.compareAndSet(time, now);
			// get the value from the winning thread
			return LAST_TIME.get();
		} else {
			// return last know time
			return time;
		}
	}
}
