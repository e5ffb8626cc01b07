package cz.evtelor.mule.ilm.internal.config;

import cz.evtelor.mule.ilm.api.http.AllowedHttpMethod;
import cz.evtelor.mule.ilm.api.http.HttpHeader;
import cz.evtelor.mule.ilm.api.http.QueryParam;
import cz.evtelor.mule.ilm.internal.operation.LoggingLogOperation;
import cz.evtelor.mule.ilm.internal.operation.LoggingSupportOperation;
import cz.evtelor.mule.ilm.internal.provider.http.HttpClientProvider;

import java.util.List;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * The HTTP logging configuration.
 *
 */

@Operations({LoggingSupportOperation.class, LoggingLogOperation.class})
@Configuration(name = "http-logging-config")
@ConnectionProviders(HttpClientProvider.class)
@ExternalLibs({
    // Each entry names a library the user supplies as a Maven dependency rather than one bundled
    // with the module. The Spring Core range has no upper bound, so 5.1.0.RELEASE or any later
    // version satisfies it.
    @ExternalLib(name = "Spring Core", coordinates = "org.springframework:spring-core:[5.1.0.RELEASE,)", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(coordinates = "org.apache.httpcomponents:httpclient:4.5.3",
    description = "Apache HTTP Client connector library", name = "Http Client", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(coordinates = "org.apache.httpcomponents:httpcore:4.4.6",
    description = "Apache HTTP Client connector library", name = "Http Client Core", type = ExternalLibraryType.DEPENDENCY),
    @ExternalLib(coordinates = "commons-codec:commons-codec:1.9",
    description = "Apache Commons Codec", name = "Commons Codec", type = ExternalLibraryType.DEPENDENCY)
})
public class HttpLoggingConfig extends AbstractLoggingConfig {

    /**
     * The path for REST request.
     */
    @Parameter
    @Placement(tab="General", order=1)
    @Expression(ExpressionSupport.SUPPORTED)
    @Optional
    @Alias("path")
    private String requestPath = "/";

    /**
     * HTTP method for REST request.
     */
    @Parameter
    @Placement(tab="General", order=2)
    @Optional(defaultValue = "POST")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("method")
    private AllowedHttpMethod requestMethod;

    /**
     * Optional HTTP headers for REST request.
     */
    @Parameter
    @Optional
    @NullSafe
    @Placement(tab="General", order=3)
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias("http-headers")
    private List<HttpHeader> requestHeaders;

    /**
     * Optional query parameters for REST request.
     */
    @Parameter
    @Optional
    @NullSafe
    @DisplayName("Query Parameters")
    @Placement(tab="General", order=4)
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias("query-params")
    private List<QueryParam> requestQueryParams;

    /**
     * The success HTTP status codes for REST request.
     */
    @Parameter
 @Optional(defaultValue = "200..226")
 @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Example("200..202,205,400")
    @Placement(tab="Advanced", order=2)
    @Alias("success-http-status-codes")
    private String successStatusCodes;

    /**
     * Flag saying that whether output payload shall be compressed.
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(ExpressionSupport.SUPPORTED)
    @Alias(
            value = "allow-gzip",
            description = "This determines if the module should compress outgoing log message or not. " +
                          "If true, the HTTP client sends Content-Encoding:gzip HTTP header."
    )
    private boolean allowGzip;

    /**
     * Returns a HTTP method for REST request.
     *
     * @return the HTTP method for REST request
     */
    public AllowedHttpMethod getMethod() {
        // The runtime injects POST when the parameter is left out. An instance built in code
        // without calling setMethod returns null here.
        return requestMethod;
    }

    /**
     * Sets a HTTP method for REST request.
     *
     * @param method the HTTP method for REST request
     */
    public void setMethod(AllowedHttpMethod method) {
        this.requestMethod = method;
    }

    /**
     * Returns HTTP headers for REST request.
     *
     * @return the HTTP headers for REST request
     */
    public List<HttpHeader> getHeaders() {
        // @NullSafe makes the runtime inject an empty list when no headers are configured. After
        // setHeaders(null), or on an instance the runtime did not populate, this can still be
        // null.
        return requestHeaders;
    }

    /**
     * Sets HTTP headers for REST request.
     *
     * @param headers the HTTP headers for REST request
     */
    public void setHeaders(List<HttpHeader> headers) {
        this.requestHeaders = headers;
    }

    /**
     * Returns query parameters for REST request.
     *
     * @return the query parameters for REST request
     */
    public List<QueryParam> getQueryParams() {
        // Same as the headers: the runtime gives an empty list when none are configured, but
        // setQueryParams(null) can make this null.
        return requestQueryParams;
    }

    /**
     * Sets query parameters for REST request.
     *
     * @param queryParams the query parameters for REST request
     */
    public void setQueryParams(List<QueryParam> queryParams) {
        this.requestQueryParams = queryParams;
    }

    /**
     * Return path of REST request.
     *
     * @return the path of REST request
     */
    public String getPath() {
        return requestPath;
    }

    /**
     * Sets path of REST request.
     *
     * @param path the path of REST request
     */
    public void setPath(String path) {
        // Accepts any value, including null or a path without a leading slash. The field
        // initializer "/" applies only until this is called.
        this.requestPath = path;
    }

    /**
     * Returns the success HTTP status codes.
     *
     * @return the success HTTP status codes
     */
    public String getSuccessHttpStatuCodes() {
        // Returns the raw, unparsed specification, for example the default "200..226" or
        // "200..202,205,400". No setter exists in this class, so only parameter injection fills
        // it.
        return successStatusCodes;
    }

    /**
     * Returns the value for gzip compression.
     *
     * @return the value for gzip compression
     */
    public final boolean isAllowGzip() {
        // Declared final, so subclasses cannot change how the gzip flag is read or written.
        return allowGzip;
    }

    /**
     * Sets the value for gzip compression.
     *
     * @param allowGzip the value for gzip compression
     */
    public final void setAllowGzip(boolean allowGzip) {
        this.allowGzip = allowGzip;
    }

    // Null fields print as "null" and the lists print through their own toString. Any change to
    // the inherited getters shows up here as well.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HttpLoggingConfig [path=");
        builder.append(requestPath);
        builder.append(", method=");
        builder.append(requestMethod);
        builder.append(", headers=");
        builder.append(requestHeaders);
        builder.append(", queryParams=");
        builder.append(requestQueryParams);
        builder.append(", successHttpStatuCodes()=");
        builder.append(successStatusCodes);
        builder.append(", getConfigName()=");
        builder.append(getConfigName());
        builder.append(", getApplicationKey()=");
        builder.append(getApplicationKey());
        builder.append(", getApplicationName()=");
        builder.append(getApplicationName());
        builder.append(", getTemplateFilename()=");
        builder.append(getTemplateFilename());
        builder.append(", getReplaceMissingWith()=");
        builder.append(getReplaceMissingWith());
        builder.append(", isFailOnMissing()=");
        builder.append(isFailOnMissing());
        builder.append(", isIgnoreExceptions()=");
        builder.append(isIgnoreExceptions());
        builder.append(", isEscapeValues()=");
        builder.append(isEscapeValues());
        builder.append(", getEscaperClassName()=");
        builder.append(getEscaperClassName());
        builder.append(", isAllowGzip()=");
        builder.append(isAllowGzip());
        builder.append("]");
        return builder.toString();
    }
}
