package cz.evtelor.mule.license.api;

/**
 * General constants to be used in the entire application.
 *
 */
public final class Constants {

    /**
     * System property name for the folder containing all of the license files for the application.
     */
    public static final String LICENSE_FOLDER_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.folder";

    /**
     * System property name for the URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_URL_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.url";

    /**
     * System property name for the proxy host used by URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_PROXY_HOST_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.proxy.host";

    /**
     * System property name for the proxy port used by URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_PROXY_PORT_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.proxy.port";

    /**
     * System property name for the proxy username used by URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_PROXY_USERNAME_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.proxy.username";

    /**
     * System property name for the proxy password used by URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_PROXY_PASSWORD_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.proxy.password";

    /**
     * System property name for the non-proxy hosts used by URL resource containing license file for the application.
     */
    public static final String LICENSE_RESOURCE_PROXY_NON_PROXY_HOSTS_SYSTEM_PROPERTY_NAME = "integrationeye.licenses.proxy.nonProxyHosts";

    /**
     * System property name for MULE HOME.
     */
    public static final String MULE_HOME_SYSTEM_PROPERTY_NAME = "mule.home";

    public static final String LICENSE_FILE_NAME_PREFIX = "integrationeye_";

    public static final String LICENSE_FILE_NAME_EXTENSION = ".lic";

    public static final String LICENSE_DATA_SEPARATOR = "|";
    public static final String LICENSE_DATA_VERSION_PREFIX = "Version:";
    public static final String LICENSE_FILE_PATTERN = LICENSE_DATA_VERSION_PREFIX + "{0}" + LICENSE_DATA_SEPARATOR + "{1}" + LICENSE_DATA_SEPARATOR + "{2}" + LICENSE_DATA_SEPARATOR + "{3}" + LICENSE_DATA_SEPARATOR + "{4}" + LICENSE_DATA_SEPARATOR + "{5}";

    public static final int LICENSE_FILE_PARTS_NUMBER = 6;
    public static final int LICENSE_FILE_PARTS_SIGNATURE_INDEX = 5;
    public static final int LICENSE_FILE_PARTS_LICENSE_INDEX = 4;

    public static final String PKI_SIGN_ALG = "SHA256withRSA";
    public static final String PKI_ENC_ALG = "PBKDF2WithHmacSHA256";
    public static final String PKI_ENC_KEY_SPEC = "AES";
    public static final String PKI_ENC_CIPHER = "AES/CBC/PKCS5Padding";

    public static final String DEFAULT_LICENSE_LOCATION = "conf/integrationeye-licenses";

    public static final String MBEAN_MANAGER_NAME = "cz.evtelor.integrationeye.license.manager:type=LicenseManager";
    public static final String MBEAN_DEMO_POOL = "cz.evtelor.integrationeye.license.pool:type=DemoLicensePool";
    public static final String MBEAN_STARTUP_POOL = "cz.evtelor.integrationeye.license.pool:type=StartupLicensePool";
    public static final String MBEAN_OFFLINE_POOL = "cz.evtelor.integrationeye.license.pool:type=OfflineLicensePool";
    public static final String MBEAN_ONLINE_POOL = "cz.evtelor.integrationeye.license.pool:type=OnlineLicensePool";

    public static final String LICENSE_MANAGER_PROVIDER_BEAN_NAME = "licenseManagerProvider";
    public static final String DEFAULT_LICENSE_MANAGER_PROVIDER_CLASS_NAME = "cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider";

    private Constants() {
        super();
    }

}
