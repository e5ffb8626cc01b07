package cz.evtelor.mule.license.manager.api;

import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;
import cz.evtelor.mule.license.api.license.License;
import cz.evtelor.mule.license.manager.internal.BorrowerMetadata;

/**
 * A license pool management handling similar to pool concept with borrow and
 * release behavior.
 * 
 *
 */
public interface LicensePool extends LicensePoolMBean {

	/**
	 * Borrows a license from this pool for given {@link BorrowerMetadata}. An
	 * exception is thrown if there are no available remaining licenses for
	 * given client or if an error occurs while obtaining a license for
	 * borrower.
	 * 
	 * @param borrowerMetadata
	 *            borrower component information details
	 * @return borrowed {@link License}
	 * @throws NoLicenseAvailableException
	 * @throws LicenseManagementException
	 */
	public License activateLicense(BorrowerMetadata borrowerMetadata)
			throws NoLicenseAvailableException, LicenseManagementException;

	/**
	 * Releases the given license from given borrower metadata details.
	 * 
	 * @param license
	 *            license to release
	 * @param borrowerMetadata
	 *            borrower component information details
	 * @return <code>true</code> if pool is modified as a result of this
	 *         invocation
	 * @throws LicenseManagementException
	 */
	public boolean passivateLicense(License license,
			BorrowerMetadata borrowerMetadata) throws LicenseManagementException;

	/**
	 * Validates the given license.
	 *
	 * @param license
	 *            the license to validate
	 * @return <code>true</code> if the license is valid
	 */
	public boolean validateLicense(License license);

	/**
	 * Unlike passivateLicense, this returns nothing and declares no checked exception, so the
	 * caller gets no signal whether the pool changed.
	 */
	public void destroyLicense(License license);
	
}
