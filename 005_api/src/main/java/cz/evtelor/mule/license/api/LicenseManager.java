package cz.evtelor.mule.license.api;

import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.MaxCallsReachedException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.License;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Represents general License Manager.
 * 
 *
 */
public interface LicenseManager extends LicenseManagerMBean {

    /**
     * Load all the licenses provided by the resource.
     *
     * @param licenseResource Resource to scan for valid licenses.
     * @return List of all the valid licenses.
     * @throws LicenseManagementException In case of IO error during the procedure.
     */
    List<License> loadLicenses(Resource licenseResource) throws LicenseManagementException, IOException;

    /**
     * Borrow the next available license from the pool.
     *
     * @param componentName    Name of the component that is borrowing.
     * @param componentVersion Version of the component that is borrowing.
     * @param applicationName  Name of the application that is borrowing (Mule app for Mule components).
     * @return License of the component.
     * @throws NoLicenseAvailableException In case no license is available for borrow.
     */
    License borrow(String componentName, String componentVersion,
                   String applicationName) throws NoLicenseAvailableException, LicenseManagementException;

    /**
     * Return the license to the pool for further use.
     *
     * @param license          License to return to the pool.
     * @param componentName    Name of the component that is returning.
     * @param componentVersion Version of the component that is returning.
     * @param applicationName  Name of the application that is returning (Mule app for Mule components).
     * @throws LicenseManagementException In case lock was broken.
     */
    boolean release(License license, String componentName, String componentVersion,
                    String applicationName) throws LicenseManagementException;

    /**
     * Increases number of calls done with provided license.
     *
     * @param license          License to increase calls on.
     * @param componentName    Name of the component that is incrementing.
     * @param componentVersion Version of the component that is incrementing.
     * @param applicationName  Name of the application that is returning (Mule app for Mule components).
     * @throws MaxCallsReachedException If maximum call limit was reached.
     * @throws LicenseManagementException In case of error while getting info from the pool,
     *                                    which should not happen and indicates SW problem.
     */
    void incCall(License license, String componentName, String componentVersion,
                 String applicationName) throws MaxCallsReachedException, LicenseManagementException;

}
