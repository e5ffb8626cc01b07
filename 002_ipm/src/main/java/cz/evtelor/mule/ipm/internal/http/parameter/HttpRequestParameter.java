/*
 * Groups the settings for one outbound HTTP request: target address, optional method override,
 * query parameters, timeouts, body and streaming modes, and SSL retry count. Fields without a
 * setter are filled by the extension framework from their @Parameter annotations, with the
 * @Optional default values applied when the user omits them. Getters return the stored values
 * unchanged, so optional fields without a default come back null. equals and hashCode cover all
 * nine fields, including the two deprecated ones.
 */
package cz.evtelor.mule.ipm.internal.http.parameter;

import cz.evtelor.mule.ipm.api.http.HttpSendBodyMode;
import cz.evtelor.mule.ipm.api.http.HttpStreamingType;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;

/**
 *       Request parametr
 *
 */
public class HttpRequestParameter {

	@Parameter
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "address", description = "Outbound address. Can be expression.")
	private String address;

	/**
	 * No default, so null means the method is left as it arrives; allowed values come from
	 * HttpMethodValueProvider.
	 */
	@Parameter
	@Optional
	@OfValues(HttpMethodValueProvider.class)
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "method", description = "Defines HTTP method to use. Basically it overrides the incoming HTTP method. It's optional with no default.")
	private String method;

	@Parameter
	@Optional
	@Content
	@NullSafe
	@Alias("query-parameters")
	private MultiMap<String, String> queryParameters = MultiMap.emptyMultiMap();

	/**
	 * Still accepted as a parameter and still part of equals and hashCode, although its summary
	 * marks it as having no effect.
	 */
	@Parameter
	@Optional(defaultValue = "false")
	@Expression(ExpressionSupport.SUPPORTED)
	@Alias(value = "log-http-traffic", description = "Boolean parameter to specify if to log HTTP traffic. It's optional with default value false.")
	@Summary("Deprecated. Has no effect.")
	@Deprecated
	private boolean logTraffic;

	/**
	 * Not expression-enabled, so only a literal value is accepted; null when not given.
	 */
	@Parameter
	@Optional
	@Expression(ExpressionSupport.NOT_SUPPORTED)
	@Alias("request-hard-timeout")
	@Summary("Deprecated. Has no effect.")
	@Deprecated
	private Long requestHardTimeout;

	/**
	 * Null when not given, unlike the fields below, which fall back to a default.
	 */
	@Parameter
	@Optional
	@Alias("response-timeout")
	private Integer responseTimeout;

	@Parameter
	@Optional(defaultValue = "AUTO")
	@Alias("send-body-mode")
	private HttpSendBodyMode sendBodyMode;

	/**
	 * AUTO by default; per its summary, streaming then depends on the payload type and happens
	 * only for an InputStream.
	 */
	@Parameter
	@Optional(defaultValue = "AUTO")
	@Summary("Defines if the request should be sent using streaming or not. If this attribute is not present, the behavior will depend on the type of the payload (it will stream only for InputStream).")
	@Alias("request-streaming-mode")
	private HttpStreamingType requestStreamingMode;

	/**
	 * Defaults to 3 when omitted.
	 */
	@Parameter
	@Optional(defaultValue = "3")
    @Alias("ssl-failure-retry-attempts")
	private Integer sslFailureRetryAttempts;

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the queryParameters
	 */
	public MultiMap<String, String> getQueryParameters() {
		return queryParameters;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	public void setQueryParameters(MultiMap<String, String> queryParameters) {
		this.queryParameters = queryParameters != null ? queryParameters : MultiMap.emptyMultiMap();
	}

	public Integer getSslFailureRetryAttempts() {
		return sslFailureRetryAttempts;
	}

	/**
	 * @return the logTraffic
	 */
	public final boolean isLogTraffic() {
		return this.logTraffic;
	}

	/**
	 * @return the requestHardTimeout
	 */
	public final Long getRequestHardTimeout() {
		return this.requestHardTimeout;
	}

	/**
	 * Boxed Integer, so callers must handle null before unboxing.
	 */
	public final Integer getResponseTimeout() {
		return this.responseTimeout;
	}

	/**
	 * @return the sendBodyMode
	 */
	public final HttpSendBodyMode getSendBodyMode() {
		return this.sendBodyMode;
	}

	/**
	 * @return the requestStreamingMode
	 */
	public final HttpStreamingType getRequestStreamingMode() {
		return this.requestStreamingMode;
	}

	/**
	 * Lists address, method, query parameters, both deprecated fields and the SSL retry count;
	 * responseTimeout, sendBodyMode and requestStreamingMode are not printed, so two instances can
	 * print alike yet not be equal.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpRequestParameter [address=");
		builder.append(address);
		builder.append(", method=");
		builder.append(method);
		builder.append(", queryParameters=");
		builder.append(queryParameters);
		builder.append(", logTraffic=");
		builder.append(logTraffic);
		builder.append(", requestHardTimeout=");
		builder.append(requestHardTimeout);
		builder.append(", sslFailureRetryAttempts=");
		builder.append(sslFailureRetryAttempts);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, logTraffic, method, queryParameters, requestHardTimeout, responseTimeout, sendBodyMode, requestStreamingMode,
		        sslFailureRetryAttempts);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		HttpRequestParameter other = (HttpRequestParameter) obj;
		return Objects.equals(address, other.address) && logTraffic == other.logTraffic && Objects.equals(method, other.method)
		        && Objects.equals(queryParameters, other.queryParameters) && Objects.equals(requestHardTimeout, other.requestHardTimeout)
		        && Objects.equals(responseTimeout, other.responseTimeout) && Objects.equals(sendBodyMode, other.sendBodyMode)
		        && Objects.equals(requestStreamingMode, other.requestStreamingMode) && Objects.equals(sslFailureRetryAttempts, other.sslFailureRetryAttempts);
	}
}
