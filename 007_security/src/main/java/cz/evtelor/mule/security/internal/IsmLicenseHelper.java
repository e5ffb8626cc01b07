/*
 * Borrows one license for the ISM component from the license manager when the component starts and
 * returns it when it stops. Start-up runs through afterPropertiesSet, called by PostConstruct or
 * by the Mule initialise lifecycle. It sets the component name, the version read from the
 * classpath and the application name from the expression manager before borrowing. The
 * licenseAcquired flag keeps the borrow and the release to once each, whichever lifecycle path
 * runs first.
 */
package cz.evtelor.mule.security.internal;

import cz.evtelor.mule.license.api.AbstractLicenseHelper;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;

public class IsmLicenseHelper extends AbstractLicenseHelper implements Disposable, Initialisable {

  @Inject
  private ExpressionManager expressionManager;

  /**
   * True between a successful borrow and the next release attempt; initialise, afterPropertiesSet,
   * dispose and destroy all check it.
   */
  private boolean licenseAcquired = false;

  /**
   * The flag is cleared in finally, so a failed or refused release is not retried on a later
   * dispose.
   */
  public void destroy() {
    if (licenseAcquired) {
      LOGGER.debug("Returning license {} back to the pool.", currentLicense);
      try {
        if (licenseManager.release(currentLicense, componentName, componentVersion, applicationName)) {
          LOGGER.info("The license {} has been returned back to the license pool.", currentLicense);
        } else {
          LOGGER.warn("Failed to return the license {} back to the license pool.", currentLicense);
        }
      } catch (LicenseManagementException e) {
        LOGGER.error("Failed to return license back to the pool.", e);
      } finally {
        licenseAcquired = false;
      }
    }

  }

  @Override
  @PostConstruct
  public void afterPropertiesSet() throws Exception {
    if (!licenseAcquired) {
      try {
        LOGGER.info("Initializing license helper");
        // The superclass setup runs first, before the fields used by borrow are filled in.
        super.afterPropertiesSet();
        BindingContext.Builder builder = BindingContext.builder();
        componentName = "ISM";
        componentVersion = readVersion();

        // Resolve the application name.
        final TypedValue<?> appName = expressionManager.evaluate("#[app.name]", builder.build());
        // app.name is evaluated with an empty binding context, and its value is cast to String for
        // the borrow call.
        applicationName = (String) appName.getValue();

        LOGGER.debug("License helper {}", this);
        currentLicense = licenseManager.borrow(componentName, componentVersion, applicationName);
        licenseAcquired = true;
        LOGGER.info("Initializing license helper done {}", this);
      } catch (NoLicenseAvailableException e) {
        // Each failure, including a missing license, is rethrown unchecked, and the flag stays
        // false so a later call tries again.
        throw new RuntimeException(e);
      } catch (LicenseManagementException e) {
        throw new RuntimeException(e);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  private String readVersion()
      throws URISyntaxException, IOException {
    ClassLoader classLoader = getClass().getClassLoader();
    // Assuming UTF-8 - configure as required.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(classLoader.getResourceAsStream("version"), "UTF-8"))) {
      // Only the first line of the classpath resource named version is used; if the resource is
      // absent, the null stream makes the reader constructor fail and start-up fails with it.
      return reader.readLine();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IsmLicenseHelper [applicationName=");
    builder.append(applicationName);
    builder.append(", componentName=");
    builder.append(componentName);
    builder.append(", componentVersion=");
    builder.append(componentVersion);
    builder.append(", currentLicense=");
    builder.append(currentLicense);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public void initialise() throws InitialisationException {
    if (!licenseAcquired) {
      try {
        afterPropertiesSet();
      } catch (Exception e) {
        // Failures from afterPropertiesSet reach Mule as InitialisationException naming this
        // helper.
        throw new InitialisationException(e, this);
      }
    }
  }

  @Override
  public void dispose() {
    if (licenseAcquired) {
      this.destroy();
    }
  }

}
