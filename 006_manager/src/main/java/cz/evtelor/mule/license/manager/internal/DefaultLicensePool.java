/*
 * Holds the licenses of one type as seats: each license is queued once per getCount. Borrowing
 * moves a seat into the borrowed list paired with its borrower, and returning moves it back to the
 * available queue. A fair ReentrantLock guards activation, passivation and destruction, while the
 * counters and views read the queues without it. A disabled pool throws from activate and
 * passivate, returns false or does nothing from validate and destroy, and reports zero counts and
 * an empty used list. The manager uses this to switch off lower-precedence pools.
 */
package cz.evtelor.mule.license.manager.internal;

import cz.evtelor.mule.license.api.Pair;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.api.license.LicenseType;
import cz.evtelor.mule.license.manager.api.ArrayListQueue;
import cz.evtelor.mule.license.manager.api.LicensePool;
import cz.evtelor.mule.license.manager.api.LicensePoolMBean;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents {@link LicensePool} implementation.
 * 
 * @see LicensePool
 */
public final class DefaultLicensePool implements LicensePool {

    private final static Logger log = LoggerFactory.getLogger(DefaultLicensePool.class);
    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    // the queue containing all available licenses that are ready for use
    private ArrayListQueue<License> availableLicenses = new ArrayListQueue<>();
    // the queue containing all in use licenses with their borrower pair
    private ArrayListQueue<Pair<License, BorrowerMetadata>> borrowedPairs = new ArrayListQueue<>();
    private LicenseType licenseType;
    /**
     * Only setEnabled, called by the manager, can change this after construction.
     */
    private boolean enabled = true;

    /**
     * Creates a new pool instance.
     * 
     * @param availLicenses
     *            list of licenses, cannot be <code>null</code>.
     * @param type
     *            the type of licenses, cannot be <code>null</code>.
     */
    DefaultLicensePool(List<License> availLicenses, LicenseType type) {
        // An empty list is allowed and gives an empty pool; only nulls are rejected.
        if (type == null) {
            throw new IllegalArgumentException("Cannot instantiate license pool with empty license type!");
        }
        if (availLicenses == null) {
            throw new IllegalArgumentException("Cannot instantiate license pool with empty licenses!");
        }
        this.licenseType = type;
        availLicenses.forEach(license -> {
            // The same license object is queued count times. For example, count 3 yields 3 seats
            // and count 0 or less yields none, since rangeClosed(1, 0) is empty.
            IntStream.rangeClosed(1, license.getCount()).forEach(i -> availableLicenses.add(license));
        });

        log.debug("License pool loaded with #{} licenses for license type {}", availableLicenses.size(), type.name());
    }

    @Override
    public License activateLicense(BorrowerMetadata metadata) throws
            NoLicenseAvailableException, LicenseManagementException {
        // Null metadata is rejected before the enabled check, so it fails this way even on a
        // disabled pool.
        if (metadata == null) {
            throw new LicenseManagementException("To activate license the caller must send not null borrower metadata");
        }
        ensureEnabled();
        lock.lock();
        try {
            // One seat per borrower per pool, matched by metadata equality. This runs before the
            // emptiness check, so a repeat borrower gets this error even when no seats are left.
            if (borrowedPairs.stream().anyMatch(usedLicense -> usedLicense.getSecond().equals(metadata))) {
                throw new LicenseManagementException(MessageFormat.format("The borrower {0} has already one license borrowed.", metadata));
            }
            if (availableLicenses.isEmpty()) {
                throw new NoLicenseAvailableException();
            }

            // Invalid licenses met while polling are dropped from the queue for good. For example,
            // with [expired, valid] the expired seat is discarded and the valid one returned.
            License pulledLicense = pollValidLicense(metadata);
            log.debug("Activating license {} for borrower {}", pulledLicense, metadata);
            // add the pair
            borrowedPairs.add(new Pair<>(pulledLicense, metadata));
            return pulledLicense;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean passivateLicense(License license, BorrowerMetadata metadata) throws LicenseManagementException {
        if (license == null || metadata == null) {
            throw new LicenseManagementException("To passivate license the caller must send not null license and borrower metadata");
        }
        ensureEnabled();
        Pair<License, BorrowerMetadata> pair = new Pair<>(license, metadata);
        log.debug("Passivating license {} for borrower {}", license, metadata);
        lock.lock();
        try {
            // The borrowed entry must match both the license and the borrower; returning someone
            // else's license fails here.
            Optional<Pair<License, BorrowerMetadata>> intentedLicensePair = borrowedPairs.stream()
                    .filter(pr -> pr.equals(pair))
                    .findFirst();
            if (!intentedLicensePair.isPresent()) {
                throw new LicenseManagementException(MessageFormat.format("Could not find requested pair {0} in used licenses!", pair));
            }
            // If the seat cannot be put back in the available queue, the pair is re-added as
            // borrowed so the seat is not lost. The result is true only when both moves succeeded.
            boolean isRemoved = borrowedPairs.remove(intentedLicensePair.get());
            boolean isOffered = false;
            if (isRemoved) {
                isOffered = availableLicenses.offer(license);
            }

            if (!isOffered) {
                borrowedPairs.offer(pair);
            }

            return isRemoved && isOffered;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean validateLicense(License license) {
        try {
			ensureEnabled();
		} catch (LicenseManagementException e) {
			log.warn("Error validationg license: " + e.getLocalizedMessage(), e);
			return false;
		}
        // True only if an unborrowed seat equal to the license remains, so a license whose seats
        // are all lent out gives false; this runs without the lock.
        return availableLicenses.stream().anyMatch(l -> l.equals(license));
    }

    @Override
    public void destroyLicense(License license) {
        if (license == null) {
            return;
        }
		try {
			ensureEnabled();
		} catch (LicenseManagementException e) {
			log.warn("Error destroying license: " + e.getLocalizedMessage(), e);
			return;
		}
        lock.lock();
        try {
            // Every seat of the license goes, available and borrowed alike, so a later passivate
            // of it fails with pair not found.
            availableLicenses.removeIf(l -> l.equals(license));
            borrowedPairs.removeIf(pair -> pair.getFirst().equals(license));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int used() {
    	// A disabled pool reports 0 whatever the queues hold; remaining below follows the same
    	// rule.
    	if (enabled) {
    		return borrowedPairs.size();
    	} else {
    		return 0;
    	}
    }

    @Override
    public int remaining() {
    	if (enabled) {
    		return availableLicenses.size();
    	} else {
    		return 0;
    	}
    }

	@Override
	public LicenseType getServedLicenseType() {
		return licenseType;
	}

	@Override
	public List<LicensePoolMBean.UsedLicenseContainer> usedLicenses() {
		if (enabled) {
			// Builds a fresh list of id and borrower for each borrowed seat, so callers cannot
			// change the pool through it.
			return borrowedPairs.stream().map(pair -> new LicensePoolMBean.UsedLicenseContainer(pair.getFirst().getId(), pair.getSecond())).collect(Collectors.toList());
		} else {
			return new ArrayListQueue<>();
		}
	}

	@Override
	public String printUsedLicenses() {
		// One line per borrowed seat, using the container's string form, each ending in a newline.
		List<LicensePoolMBean.UsedLicenseContainer> used = this.usedLicenses();
		if (used.isEmpty()) {
			return "No licenses are in use.";
		} else {
			StringBuilder sb = new StringBuilder();
			used.stream().forEach(u -> {
				sb.append(u).append('\n');
			});
			
			return sb.toString();
		}
	}
	
	/**
	 * Sets the state of the pool.
	 * 
	 * @param enabled
	 *            <code>true</code> if the pool should be activated otherwise <code>false</code>
	 */
	void setEnabled(boolean enabled) {
		// No lock is taken; the manager sets this right after constructing a pool it wants
		// disabled.
		this.enabled = enabled;
	}

	/**
	 * Indicates whether the pool is enabled or not
	 * 
	 * @return <code>true</code> in case the pool is activated otherwise <code>false</code>
	 */
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
    /**
     * Tries to poll a valid license. If the queue is empty
     * {@link NoLicenseAvailableException} is thrown.
     *
     * @param metadata
     *            the request metadata. It can't be <code>null</code>.
     * @return the first valid license taken from the available licenses
     */
    private License pollValidLicense(BorrowerMetadata metadata) throws NoLicenseAvailableException {
        // A null from poll is treated as an empty queue.
        License l = availableLicenses.poll();
        if (l == null) {
            throw new NoLicenseAvailableException();
        }
        if (l.isValid()) {
            return l;
        } else {
            // Each consecutive invalid entry adds one level of recursion until a valid one is
            // found or the queue runs out.
            return pollValidLicense(metadata);
        }
    }

    private void ensureEnabled() throws LicenseManagementException {
    	if (!this.enabled) {
    		// Thrown for every guarded operation, with the pool's type in the message to show
    		// which pool was reached.
    		throw new LicenseManagementException(MessageFormat.format("This pool for license type {0} is disabled! Please check why the pool is in use.", this.licenseType.name()));
    	}
    }
}
