package cz.evtelor.mule.security.internal.operation;

import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.internal.IsmLicenseHelperDelegate;

import javax.inject.Inject;

/**
 * Base class for extension operations; provides the license check performed before each operation.
 */
public abstract class AbstractOperation {

  @Inject
  private IsmLicenseHelperDelegate licenseHelperDelegate;

  /**
   * Operations that enforce licensing call this as their first step, so a failed check stops them
   * before any input is read.
   */
  protected void handleLicense() throws GenericSecurityException {
    licenseHelperDelegate.handleLicense();
  }

}
