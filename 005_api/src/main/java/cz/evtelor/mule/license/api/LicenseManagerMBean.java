package cz.evtelor.mule.license.api;

import javax.management.MXBean;

/**
 * Expose some values externally to a monitoring tool.
 * 
 *
 */
@MXBean
public interface LicenseManagerMBean {

    String getLicenseManagerId();
}
