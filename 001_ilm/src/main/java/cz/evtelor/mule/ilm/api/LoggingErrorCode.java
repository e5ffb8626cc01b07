package cz.evtelor.mule.ilm.api;

/**
 * Error codes of the module; each exception message is prefixed with its code.
 */
public enum LoggingErrorCode {
	/** Any error without a more specific code */
	ILM_ANY_001,
	/** Template file missing or unreadable */
	ILM_ANY_002,
	/** Execution context rejected */
	ILM_ANY_003,
	/** Escaper, validator, post-processor or persistence class not instantiable */
	ILM_ANY_004,
	/** Connection provider misconfigured */
	ILM_ANY_005,
	/** Rolling policy misconfigured */
	ILM_ANY_006,
	/** Connection not acquired */
	ILM_CON_001,
	/** Data larger than the file size limit */
	ILM_CON_002,
	/** Sending failed */
	ILM_SND_001,
	/** Config of a wrong class for the provider */
	ILM_SND_002,
	/** Read timeout while sending */
	ILM_SND_003,
	/** Response status not successful */
	ILM_SND_004,
	/** Placeholder not resolved */
	ILM_TPL_001,
	/** Placeholder not matching the pattern */
	ILM_TPL_002,
	/** Offset beyond the template */
	ILM_TPL_003,
	/** Execution not found */
	ILM_TPL_004,
	/** Start or end mark missing */
	ILM_TPL_005,
	/** Placeholder value not an expression */
	ILM_TPL_006,
	/** Duration with one offset only */
	ILM_TPL_007,
	/** Duration offset not found */
	ILM_TPL_008,
	/** Payload null */
	ILM_VAL_001,
	/** Payload invalid */
	ILM_VAL_002
}
