/*
 * Loads license files into four pools by type (demo, startup, online and offline), then lends
 * licenses to borrowers and takes them back. The constructor builds a LicenseReader from a public
 * key in a PKCS12 keystore. loadLicenses must run before borrow, release or incCall, because it
 * creates the pools, decides which are enabled and registers them and this manager as JMX MBeans.
 * Any online or offline license disables the demo and startup pools, and a startup license
 * disables the demo pool. borrow serves from the first enabled pool, and demo and startup loans
 * get a per-borrower call budget that incCall spends and release drops.
 */
package cz.evtelor.mule.license.manager.internal;

import cz.evtelor.mule.license.api.LicenseManager;
import cz.evtelor.mule.license.api.LicenseReader;
import cz.evtelor.mule.license.api.Pair;
import cz.evtelor.mule.license.api.SecurityService;
import cz.evtelor.mule.license.api.exception.InvalidLicenseException;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.AbstractLimitedLicense;
import cz.evtelor.mule.license.api.license.DemoLicense;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.api.license.LicenseType;
import cz.evtelor.mule.license.api.license.LicenseUsage;
import cz.evtelor.mule.license.api.license.StartupLicense;
import cz.evtelor.mule.license.manager.api.LicensePool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Represents {@link LicenseManager} implementation.
 */
public class DefaultLicenseManager implements LicenseManager {

    private final static Logger log = LoggerFactory.getLogger(DefaultLicenseManager.class);

    // Attributes
    private LicenseReader reader;
    /**
     * Held as the concrete pool type because setEnabled is package-private on it and only
     * available there.
     */
    private DefaultLicensePool demoPool;
    private DefaultLicensePool startupPool;
    private LicensePool offlinePool;
    private LicensePool onlinePool;
    /**
     * Both start true and are only ever cleared by loadLicenses when a higher-precedence type is
     * read; borrow and the returned license list read them to choose the pool.
     */
    private boolean demoPoolEnabled = true;
    private boolean startupPoolEnabled = true;
    /**
     * Remaining calls per license and borrower pair. Created on the first demo borrow, seeded with
     * the license's max calls, decremented by incCall and entry removed by release.
     */
    private Map<Pair<License, BorrowerMetadata>, AtomicInteger> demoCallCounts;
    private Map<Pair<License, BorrowerMetadata>, AtomicInteger> startupCallCounts;
    /**
     * Shared immutable empty list, used to build disabled pools and to leave their licenses out of
     * the list loadLicenses returns.
     */
    private static final List<License> EMPTY_LICENSES = Collections.emptyList();

    /**
     * Creates an instance of the license manager.
     * 
     * @param keyStoreFile
     *            the keystore, cannot be <code>null</code>.
     * @param keyStorePass
     *            the password for the keystore, cannot be <code>null</code>.
     * @param keyStoreAlias
     *            the keystore alias, cannot be <code>null</code>.
     * @param keyStoreKeyPass
     *            the password for the keystore alias pair, cannot be
     *            <code>null</code>.
     * @param secret
     *            a secret to be used by decoder algorithm, cannot be
     *            <code>null</code>.
     * @param salt
     *            a salt to be used by decoder algorithm, cannot be
     *            <code>null</code>.
     * @throws GeneralSecurityException
     *             in case a security issue occurs during keystore loading.
     * @throws IOException
     *             in case a general error occurs during processing.
     */
    public DefaultLicenseManager(String keyStoreFile, String keyStorePass, String keyStoreAlias, String keyStoreKeyPass, 
    		String secret, String salt) throws GeneralSecurityException, IOException {
        log.info("Creating a new license manager instance {}", this);
        // The keystore is looked up as a class-path resource name, not a file system path.
        // loadPublicKey reads it as PKCS12 and takes the key under the alias, and the reader gets
        // that key with the secret and salt.
        InputStream keyStoreInputStream = this.getClass().getClassLoader().getResourceAsStream(keyStoreFile);
        this.reader = new LicenseReader(SecurityService.loadPublicKey(keyStoreInputStream, "PKCS12", keyStorePass, keyStoreKeyPass,
        		keyStoreAlias), secret, salt);
        
    }

    @Override
    public List<License> loadLicenses(Resource resource) throws LicenseManagementException, IOException {
    	// The platform server is fetched first so the single-manager check fails before any file
    	// is read or pool built.
    	MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    	// Only one license manager may be registered in the JVM
    	ensureNotRegistered(mBeanServer);
    	
    	log.info("Loading licenses from {}", resource);
        // load licenses
        Set<Object> ids = Collections.synchronizedSet(new HashSet<>());
        // One list per license type, filled from getType of each valid license; the lists become
        // the pools' contents.
        List<License> demoLicenses = new ArrayList<>();
        List<License> startupLicenses = new ArrayList<>();
        List<License> onlineLicenses = new ArrayList<>();
        List<License> offlineLicenses = new ArrayList<>();
        System.out.println("Integration Eye license manager is loading licenses...");
        List<Resource> allResources = new ArrayList<>();
        // A directory is scanned one level deep for names matching the regex, where the dots are
        // regex wildcards, so integrationeye_a.lic and integrationeye_aXlic both match. Any other
        // resource is read as a single license file.
        if (resource.isFile() && resource.getFile().isDirectory()) {
            // forEachOrdered runs the action one element at a time in listing order, so the plain
            // ArrayList receives the paths sequentially despite the parallel stream.
            Files.list(resource.getFile().toPath())
                    .parallel()
                    .filter(path -> path.getFileName().toString().matches("integrationeye_.*.lic"))
                    .forEachOrdered(path -> allResources.add(new FileSystemResource(path)));
        } else {
            allResources.add(resource);
        }
        allResources.forEach(r -> {
            try {
                // Read, signature and format errors from this file are caught below and logged, so
                // one bad file only skips itself and the others still load.
                License license = this.reader.read(r);
                List<Pair<String, String>> licenseData = new ArrayList<>();
                licenseData.add(new Pair<>("Filename", r.getFilename()));
                licenseData.add(new Pair<>("Version", license.getVersion()));
                // The first valid file with a given id wins and later ones are reported as
                // duplicates. An invalid license's id is never recorded, so a later valid copy
                // with the same id is still accepted.
                if (!ids.contains(license.getId())) {
                	// The license is printed before the validity check, so invalid licenses are
                	// shown too, followed by the skip message.
                	license.printLicense(System.out, licenseData);
        			if (license.isValid()) {
        				ids.add(license.getId());
        				// Precedence is set here. For example, files holding one demo and one
        				// startup license leave only the startup pool enabled; adding an online
        				// license disables both demo and startup.
        				switch(license.getType()) {
        				case offline:
        					offlineLicenses.add(license);
        					this.demoPoolEnabled = false;
        					this.startupPoolEnabled = false;
        					break;
        				case online:
        					onlineLicenses.add(license);
        					this.demoPoolEnabled = false;
        					this.startupPoolEnabled = false;
        					break;
        				case demo:
        					demoLicenses.add(license);
        					break;
        				case startup:
        					startupLicenses.add(license);
        					this.demoPoolEnabled = false;
        					break;
        				default:
        					throw new IllegalStateException("Unsupported license type " + license.getType());
        				}
        			} else {
        				System.out.printf("License %1$s is invalid, so skipping it.\n", license.getId());
        			}
                } else {
                	System.out.printf("License %1$s is already in use, so skipping it. Please remove duplicate license %2$s.\n", license.getId(), 
                			r.getFilename());
                }
            } catch (InvalidLicenseException | GeneralSecurityException | IOException e) {
                // Only the exception message is logged; the file is skipped and loading goes on.
                log.warn("Failed load license from {}: {}", r, e.getMessage());
            }
        });
        // A disabled pool is still built, but empty and with enabled false, so its remaining() and
        // used() report 0 and activate or passivate calls on it throw.
        if (this.demoPoolEnabled) {
        	this.demoPool = new DefaultLicensePool(demoLicenses, LicenseType.demo);
        } else {
        	// Since there are other licenses then demo licenses we have to disable the demo pool
        	this.demoPool = new DefaultLicensePool(EMPTY_LICENSES, LicenseType.demo);
        	this.demoPool.setEnabled(false);
        	System.out.println("Disabling Demo license pool since there are licenses with higher precedence, see https://www.vendor.example/faq#license-loading-priorities.");
        }
        if (this.startupPoolEnabled) {
        	this.startupPool = new DefaultLicensePool(startupLicenses, LicenseType.startup);
        } else {
        	// Since there are licenses with higher precedence than startup licenses we have to disable the startup pool
        	this.startupPool = new DefaultLicensePool(EMPTY_LICENSES, LicenseType.startup);
        	this.startupPool.setEnabled(false);
        	System.out.println("Disabling Start-up license pool since there are licenses with higher precedence, see https://www.vendor.example/faq#license-loading-priorities.");
        }
        this.onlinePool = new DefaultLicensePool(onlineLicenses, LicenseType.online);
        this.offlinePool = new DefaultLicensePool(offlineLicenses, LicenseType.offline);
        // Warn when demo/startup licenses are mixed with online/offline licenses
        if (this.demoPool.remaining() > 0 || this.startupPool.remaining() > 0) {
	        if ((this.onlinePool.remaining() > 0 || this.offlinePool.remaining() > 0)) {
	        	System.out.printf("Warning: You're mixing different types of licenses together, see https://www.vendor.example/faq#mixing-licenses for more information.\n");
	        }
        }
        // Usage counts are per license file, not per seat from getCount; disabled pools count as
        // empty, so they never trigger a usage warning.
        Map<LicenseUsage, Long> demoUsages = demoPoolEnabled ? 
        		demoLicenses.stream()
        		.collect(Collectors.groupingBy(License::getLicenseUsage, Collectors.counting())) : Collections.emptyMap();
        Map<LicenseUsage, Long> startupUsages = startupPoolEnabled ? 
        		startupLicenses.stream()
        		.collect(Collectors.groupingBy(License::getLicenseUsage, Collectors.counting())) : Collections.emptyMap();
        Map<LicenseUsage, Long> onlineUsages = onlineLicenses
        		.stream()
        		.collect(Collectors.groupingBy(License::getLicenseUsage, Collectors.counting()));
        Map<LicenseUsage, Long> offlineUsages = offlineLicenses
        		.stream()
        		.collect(Collectors.groupingBy(License::getLicenseUsage, Collectors.counting()));
        // Warns only when one pool has both usages. For example, two production and one
        // non-production online files print "Production #2 Non-production #1".
        if (demoUsages.getOrDefault(LicenseUsage.non_production, 0L)>0 && demoUsages.getOrDefault(LicenseUsage.production, 0L)>0) {
        	System.out.printf("Warning: You're mixing different license usages together in demo pool. Production #%1$s Non-production #%2$s\n", 
        			demoUsages.getOrDefault(LicenseUsage.production, 0L), demoUsages.getOrDefault(LicenseUsage.non_production, 0L));
        }
        if (startupUsages.getOrDefault(LicenseUsage.non_production, 0L)>0 && startupUsages.getOrDefault(LicenseUsage.production, 0L)>0) {
        	System.out.printf("Warning: You're mixing different license usages together in start-up pool. Production #%1$s Non-production #%2$s\n", 
        			startupUsages.getOrDefault(LicenseUsage.production, 0L), startupUsages.getOrDefault(LicenseUsage.non_production, 0L));
        }
        if (onlineUsages.getOrDefault(LicenseUsage.non_production, 0L)>0 && onlineUsages.getOrDefault(LicenseUsage.production, 0L)>0) {
        	System.out.printf("Warning: You're mixing different license usages together in online pool. Production #%1$s Non-production #%2$s\n", 
        			onlineUsages.getOrDefault(LicenseUsage.production, 0L), onlineUsages.getOrDefault(LicenseUsage.non_production, 0L));
        }
        if (offlineUsages.getOrDefault(LicenseUsage.non_production, 0L)>0 && offlineUsages.getOrDefault(LicenseUsage.production, 0L)>0) {
        	System.out.printf("Warning: You're mixing different license usages together in offline pool. Production #%1$s Non-production #%2$s\n", 
        			offlineUsages.getOrDefault(LicenseUsage.production, 0L), offlineUsages.getOrDefault(LicenseUsage.non_production, 0L));
        }
		// All four pools are registered, disabled ones included, then the manager; a registration
		// failure is only logged, so loading still completes without that MBean.
		registerPoolMBean(demoPool, "cz.evtelor.integrationeye.license.pool:type=DemoLicensePool", mBeanServer);
		registerPoolMBean(startupPool, "cz.evtelor.integrationeye.license.pool:type=StartupLicensePool", mBeanServer);
		registerPoolMBean(offlinePool, "cz.evtelor.integrationeye.license.pool:type=OfflineLicensePool", mBeanServer);
		registerPoolMBean(onlinePool, "cz.evtelor.integrationeye.license.pool:type=OnlineLicensePool", mBeanServer);
		registerManagerMBean(mBeanServer);
        // Each license appears once whatever its seat count, so the count printed below is of
        // files, not seats; disabled pools' licenses are left out.
        List<License> allLicenses = Stream.of(demoPoolEnabled ? demoLicenses : EMPTY_LICENSES, 
        		startupPoolEnabled ? startupLicenses : EMPTY_LICENSES, offlineLicenses, onlineLicenses)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        System.out.printf("License pool is ready, #%1s Integration Eye license(s) loaded successfully and ready for use.\n", allLicenses.size());
        System.out.printf("You can watch license pool state using MBean, see https://www.vendor.example/faq#watch-license-pool for more information.\n");
        return allLicenses;
    }

    /**
     * The pool comes from the precedence flags set at load time: demo if enabled, else startup if
     * enabled, else offline with fallback to online. A null pool means loadLicenses has not run.
     */
    public License borrow(String borrowerName, String borrowerAppName, String borrowerEnv) throws
            NoLicenseAvailableException, LicenseManagementException {
    	BorrowerMetadata metadata = new BorrowerMetadata(borrowerName, borrowerAppName, borrowerEnv);
    	if (this.demoPoolEnabled) {
	        if (this.demoPool == null) {
	            throw new NoLicenseAvailableException();
	        }
	        if (this.demoCallCounts == null) {
	            this.demoCallCounts = new ConcurrentHashMap<>();
	        }
	        // The cast expects demo-typed licenses to be DemoLicense instances, so getMaxCalls can
	        // seed the budget.
	        DemoLicense license = (DemoLicense) this.demoPool.activateLicense(metadata);
	        // Keyed by license plus borrower, so two borrowers of the same license get separate
	        // budgets; put replaces any earlier budget for that exact pair.
	        this.demoCallCounts.put(new Pair<>(license, new BorrowerMetadata(borrowerName, borrowerAppName, borrowerEnv)), new AtomicInteger(license
	                .getMaxCalls()));
	        return license;
    	} else if (this.startupPoolEnabled){
    		if (this.startupPool == null) {
    			throw new NoLicenseAvailableException();
    		}
	        if (this.startupCallCounts == null) {
	            this.startupCallCounts = new ConcurrentHashMap<>();
	        }
	        StartupLicense license = (StartupLicense) this.startupPool.activateLicense(metadata);
	        this.startupCallCounts.put(new Pair<>(license, new BorrowerMetadata(borrowerName, borrowerAppName, borrowerEnv)), new AtomicInteger(license
	                .getMaxCalls()));
	        return license;
    	} else {
    		try {
    			if (this.offlinePool == null) {
    				throw new NoLicenseAvailableException();
    			}
    			return this.offlinePool.activateLicense(metadata);
    		} catch (NoLicenseAvailableException e) {
    			if (this.onlinePool == null) {
    				throw new NoLicenseAvailableException();
    			}
    			return this.onlinePool.activateLicense(metadata);
    		}
    	}
    }

    /**
     * The pool is chosen from the license's own type, not from the enabled flags. The call budget
     * is dropped before passivation, so it is gone even when the pool then throws because the pair
     * was not borrowed.
     */
    public boolean release(License license, String borrowerName, String borrowerAppName, String borrowerEnv) throws LicenseManagementException {
    	BorrowerMetadata metadata = new BorrowerMetadata(borrowerName, borrowerAppName, borrowerEnv);
    	switch(license.getType()) {
    	case offline: 
    		return this.offlinePool.passivateLicense(license, metadata);
    	case online:
    		return this.onlinePool.passivateLicense(license, metadata);
    	case demo:
    		if (this.demoCallCounts != null) {
    			this.demoCallCounts.remove(new Pair<>(license, metadata));
    		}
    		return this.demoPool.passivateLicense(license, metadata);
    	case startup:
    		if (this.startupCallCounts != null) {
    			this.startupCallCounts.remove(new Pair<>(license, metadata));
    		}
    		return this.startupPool.passivateLicense(license, metadata);
    	default:
    		throw new IllegalStateException("Unsupported license type "+license.getType());
    	}
    }

    /**
     * Online and offline licenses are not counted and return at once. Demo and startup calls need
     * a budget entry created by borrow for the same license and borrower.
     */
    public void incCall(License license, String borrowerName, String borrowerAppName, String borrowerEnv) throws MaxCallsReachedException,
            LicenseManagementException {
    	if (!isCallCounted(license)) {
    		return;
    	}
    	BorrowerMetadata metadata = new BorrowerMetadata(borrowerName, borrowerAppName, borrowerEnv);
        Pair<License, BorrowerMetadata> callCountKey = new Pair<>(license, metadata);
        // Lookup needs a key equal to the one borrow stored, meaning an equal license and equal
        // borrower metadata.
        Map<Pair<License, BorrowerMetadata>, AtomicInteger> callCountMap = LicenseType.demo.equals(license.getType()) ? this.demoCallCounts : this.startupCallCounts;
        if (!callCountMap.containsKey(callCountKey)) {
            throw new LicenseManagementException(MessageFormat.format("Could not find demo license and borrower pair: {0}", callCountKey));
        }

        AtomicInteger callCount = callCountMap.get(callCountKey);
        // Trace with a budget of 2: the first call leaves 1 (debug log), the second leaves 0
        // (warning), and the third gives -1, so remained + 1 is 0 and the call throws.
        int remained = callCount.decrementAndGet();
        // first condition means the calls were already exhausted before this call
        if (remained + 1 <= 0) {
        	// Resetting to 0 stops the counter from sinking further; every later call again drops
        	// it to -1 and throws.
        	callCountMap.put(callCountKey, new AtomicInteger(0));
            throw new MaxCallsReachedException(MessageFormat.format("Maximum number of calls {0} have been reached by license id {1} and borrower {2}",
            		((AbstractLimitedLicense)license).getMaxCalls(), license.getId(), metadata));
        } else if (remained == 0) {
            log.warn("License {} borrowed by {} has no more calls left! You have to restart Mule runtime to continue or buy a normal license.",
                    license, metadata);
        } else {
            log.debug("License {} has still {} remaining calls.", license, remained);
        }
    }

	/**
	 * Uses the default identity string, the same value logged when the instance was created.
	 */
	public String getLicenseManagerId() {
		return this.toString();
	}
	
	/**
	 * Registers a pool manager MBean to the provided server
	 * 
	 * @param pool
	 *            the pool to be registered
	 * @param mBeanName
	 *            the object name
	 * @param mBeanServer
	 *            the server
	 */
	private void registerPoolMBean(LicensePool pool, String mBeanName, MBeanServer mBeanServer) {
		// Failures, including a name already taken in the server, are logged rather than thrown,
		// so licenses load even without the MBean.
		try {
			mBeanServer.registerMBean(pool, new ObjectName(mBeanName));
		} catch (MalformedObjectNameException | InstanceAlreadyExistsException
				| MBeanRegistrationException | NotCompliantMBeanException e) {
			log.warn("Failed to register JMX pool beans", e);
		}
	}

	/**
	 * Registers a manager MBean to the provided server
	 * 
	 * @param mBeanServer
	 *            the server
	 */
	private void registerManagerMBean(MBeanServer mBeanServer) {
		// This is the name ensureNotRegistered looks for, so if this registration fails a later
		// load in the same JVM is not blocked.
		try {
			mBeanServer.registerMBean(this, new ObjectName("cz.evtelor.integrationeye.license.manager:type=LicenseManager"));
		} catch (MalformedObjectNameException | InstanceAlreadyExistsException
				| MBeanRegistrationException | NotCompliantMBeanException e) {
			log.warn("Failed to register JMX license manager", e);
		}
	}

	/**
	 * Checks if the MBEan services are not already registered
	 * 
	 * @param mBeanServer
	 *            the server
	 */
	private void ensureNotRegistered(MBeanServer mBeanServer) throws LicenseManagementException {
        try {
			// A malformed name is wrapped in LicenseManagementException so callers handle one
			// exception type.
			if (mBeanServer.isRegistered(new ObjectName("cz.evtelor.integrationeye.license.manager:type=LicenseManager"))) {
				throw new LicenseManagementException("The license manager is already registered. This means that you try to use more than one license manager in the JVM. This is not allowed!");
			}
		} catch (MalformedObjectNameException e) {
			throw new LicenseManagementException("Failed to check status! " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Checks if the the license should be counted or not.
	 * 
	 * @param license
	 *            the license
	 * @return <code>true</code> in case of demo/startup license type
	 */
    private boolean isCallCounted(License license) {
    	// Only demo and startup licenses carry a call budget.
    	return LicenseType.demo.equals(license.getType()) || LicenseType.startup.equals(license.getType());
    }
}
