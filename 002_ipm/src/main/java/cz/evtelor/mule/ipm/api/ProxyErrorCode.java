package cz.evtelor.mule.ipm.api;

/**
 * Error codes of the module; each exception message is prefixed with its code.
 */
public enum ProxyErrorCode {
	IPM_ANY_001,
	IPM_ANY_006,
	IPM_ANY_007,
	IPM_ANY_008,
	IPM_ANY_009,
	IPM_ANY_010,
	IPM_SND_002,
	IPM_SND_003,
	IPM_SND_004,
	IPM_SND_005,
	IPM_SND_006,
	IPM_SND_007
}
