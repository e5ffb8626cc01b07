/*
 * Locates a LicenseManager for a licensed component and routes license checks and call counting
 * through it. Spring calls setApplicationContext and then afterPropertiesSet. afterPropertiesSet
 * first asks the static LicenseManagerHolder; only if that gives null and a context was injected
 * does it look up a LicenseManagerProvider bean. Nothing here assigns currentLicense or the
 * application and component names, so subclasses must set them before validateLicense or incCall
 * run; destroy is left to subclasses.
 */
package cz.evtelor.mule.license.api;

import static cz.evtelor.mule.license.api.Constants.LICENSE_MANAGER_PROVIDER_BEAN_NAME;

import cz.evtelor.mule.license.api.exception.InvalidLicenseException;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.license.api.license.License;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Abstract parent for every license enabled Mule transformer.
 *
 */
public abstract class AbstractLicenseHelper implements DisposableBean,
        InitializingBean, ApplicationContextAware {

    /**
     * Logger instance.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractLicenseHelper.class);

    /**
     * Stays null when both lookups fail; incCall uses it without a check, so it must be set by
     * then.
     */
    protected LicenseManager licenseManager;
    /**
     * Null makes validateLicense throw InvalidLicenseException.
     */
    protected License currentLicense;
    /**
     * Sent to the manager on each incCall, together with componentName and componentVersion.
     */
    protected String applicationName;
    protected String componentName;
    protected String componentVersion;

    /**
     * Only used as the fallback source of the provider bean in afterPropertiesSet.
     */
    private ApplicationContext applicationContext;

    @PreDestroy
    @Override
    public abstract void destroy();

    /**
     * Check current license of the component for validity.
     * Max calls are not checked.
     *
     * @throws InvalidLicenseException If license is invalid for any reason.
     */
    public void validateLicense() throws InvalidLicenseException {
        if (currentLicense == null) {
            throw new InvalidLicenseException("License is required, but none was found!");
        }
        // Validity rules live in the License itself; the call limit is not consulted here.
        currentLicense.checkValid();
    }

    /**
     * Increases number of calls done with the borrowed license.
     *
     * @throws MaxCallsReachedException If maximum call limit was reached.
     * @throws LicenseManagementException In case of error while getting info from the pool,
     * which should not happen and indicates SW problem.
     */
    public void incCall() throws MaxCallsReachedException, LicenseManagementException {
        // Counting happens in the manager, which throws MaxCallsReachedException once the limit is
        // hit.
        this.licenseManager.incCall(this.currentLicense, this.componentName, this.componentVersion, this.applicationName);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    @PostConstruct
    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Trying to load license manager");
        // The holder wins: a manager set there means the Spring bean is never looked up.
        licenseManager = LicenseManagerHolder.getLicenseManager();

        LOGGER.info("Loaded license manager: {}", licenseManager);

        if (licenseManager == null && applicationContext != null) {
            LOGGER.info("Trying to load license manager in Spring context...");
            try {
                LicenseManagerProvider provider = applicationContext.getBean(LICENSE_MANAGER_PROVIDER_BEAN_NAME, LicenseManagerProvider.class);
                LOGGER.debug("Found Spring License Manager Provider: {}, class: {}", provider, provider.getClass().getName());
                licenseManager = provider.getLicenseManager();
                LOGGER.info("Found license manager in Spring context: {}", licenseManager);
            } catch (NoSuchBeanDefinitionException e) {
                // A missing bean is not an error; the manager stays null and only the warning
                // below follows.
                LOGGER.debug("Spring License Manager Provider bean '{}' was not found.", LICENSE_MANAGER_PROVIDER_BEAN_NAME);
            }
        }

        // Startup does not fail without a manager; the result is just logged.
        if (licenseManager == null) {
            LOGGER.warn("Failed to fetch license manager!");
        } else {
            LOGGER.info("Fetched license manager {}", licenseManager);
        }
    }

}
