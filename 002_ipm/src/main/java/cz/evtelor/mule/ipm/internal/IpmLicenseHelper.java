/*
 * Runs one borrow and release under two lifecycles: initialise delegates to the @PostConstruct
 * method afterPropertiesSet, and dispose delegates to destroy. Borrowing runs the base class setup
 * first. It then fills the component name, the version read from the classpath and the application
 * name from #[app.name], and asks the license manager for a license with those three values.
 */
package cz.evtelor.mule.ipm.internal;

import cz.evtelor.mule.license.api.AbstractLicenseHelper;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.el.ExpressionManager;

/**
 * Borrows one license for component IPM when initialised and returns it when disposed.
 * licenseAcquired prevents a second borrow and a second release.
 */
public class IpmLicenseHelper extends AbstractLicenseHelper implements Disposable, Initialisable {

    @Inject
    private ExpressionManager expressionManager;

    private boolean licenseAcquired = false;

    @Override
    public void destroy() {
        if (licenseAcquired) {
            try {
                // release reports failure in two ways: a false result is logged as a warning, and
                // a LicenseManagementException is logged as an error. Neither is rethrown, so
                // dispose always completes.
                if (licenseManager.release(currentLicense, componentName, componentVersion, applicationName)) {
                    LOGGER.info("The license {} has been returned back to the license pool.", currentLicense);
                } else {
                    LOGGER.warn("Failed to return the license {} back to the license pool.", currentLicense);
                }
            } catch (LicenseManagementException e) {
                LOGGER.error("Failed to return license back to the pool.", e);
            } finally {
                // The flag is cleared even when release failed, so a second destroy or dispose
                // does not try the release again.
                licenseAcquired = false;
            }
        }
    }

    /**
     * Every failure, having no license included, is rethrown unchecked so the start stops.
     */
    @Override
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        if (!licenseAcquired) {
            try {
                LOGGER.info("Initializing license helper");
                super.afterPropertiesSet();
                componentName = "IPM";
                componentVersion = readVersion();
                // Evaluated with an empty binding context; the result is cast to String, so a
                // non-string value fails here and aborts the borrow.
                applicationName = (String) expressionManager.evaluate("#[app.name]", BindingContext.builder().build()).getValue();
                // The flag is set only after borrow returns. A failed borrow leaves it false, so
                // destroy releases nothing and a later initialise tries again.
                currentLicense = licenseManager.borrow(componentName, componentVersion, applicationName);
                licenseAcquired = true;
                LOGGER.info("Initializing license helper done {}", this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The first line of the classpath resource "version".
     */
    private String readVersion() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("version"), StandardCharsets.UTF_8))) {
            // Only the first line is read. An empty resource gives a null version, and a missing
            // resource makes the reader fail, which afterPropertiesSet turns into a failed start.
            return reader.readLine();
        }
    }

    @Override
    public String toString() {
        return "IpmLicenseHelper [applicationName=" + applicationName + ", componentName=" + componentName
                + ", componentVersion=" + componentVersion + ", currentLicense=" + currentLicense + "]";
    }

    @Override
    public void initialise() throws InitialisationException {
        // When @PostConstruct has already borrowed, the flag makes this a no-op, so the license is
        // not borrowed twice.
        if (!licenseAcquired) {
            try {
                afterPropertiesSet();
            } catch (Exception e) {
                // afterPropertiesSet already wraps its failures in RuntimeException. This wraps
                // that again so that Mule's initialise reports an InitialisationException naming
                // this helper.
                throw new InitialisationException(e, this);
            }
        }
    }

    @Override
    public void dispose() {
        destroy();
    }
}
