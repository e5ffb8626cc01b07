/*
 * Guards a Mule HTTP flow with a one-time password sent by SMS, in two phases decided by the
 * OTP_CHALLENGE_ID request header. A request without the header calls the configured lookup flow
 * for the mobile number, generates a code under a random UUID challenge id, posts the SMS to an
 * HTTP service and ends by throwing OtpBeginChallengeException, which carries a 202 response with
 * the id and a masked number. A request with the header has its OTP_CODE checked against the
 * SecureCodeProvider; on success the challenge is invalidated and the success handler flow runs.
 * Failures become exceptions carrying a ready HTTP response built by throwErrorResponse, after the
 * error handler flow runs. The Jackson mapper and the HttpClient authentication objects are fields
 * reused by every call.
 */
package cz.evtelor.mule.security.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.i18n.phonenumbers.NumberParseException;

import cz.evtelor.mule.security.api.SecurityConstants;
import cz.evtelor.mule.security.api.SecurityErrorCode;
import cz.evtelor.mule.security.api.SecurityUtils;
import cz.evtelor.mule.security.api.exception.BadRequestException;
import cz.evtelor.mule.security.api.exception.GenericSecurityException;
import cz.evtelor.mule.security.api.exception.MobileInvalidException;
import cz.evtelor.mule.security.api.exception.MobileNotFoundException;
import cz.evtelor.mule.security.api.exception.OtpBeginChallengeException;
import cz.evtelor.mule.security.api.exception.OtpHandlerException;
import cz.evtelor.mule.security.api.exception.OtpInternalException;
import cz.evtelor.mule.security.api.exception.UnauthorizedException;
import cz.evtelor.mule.security.internal.component.TemplatePropertiesResolver;
import cz.evtelor.mule.security.internal.config.OtpConfig;
import cz.evtelor.mule.security.internal.parameter.OtpParameters;
import cz.evtelor.mule.security.internal.vo.ErrorResponseVO;
import cz.evtelor.mule.security.internal.vo.MobileNumberHandlerResponseVO;
import cz.evtelor.mule.security.internal.vo.OtpChallengeResponseVO;
import cz.evtelor.mule.security.internal.vo.SmsEntity;
import cz.evtelor.mule.security.internal.vo.SmsEntityResponse;
import cz.evtelor.sms.api.Priority;
import cz.evtelor.sms.api.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.keycloak.KeycloakSecurityContext;
import org.mule.extension.http.api.HttpListenerResponseAttributes;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.component.execution.ExecutionResult;
import org.mule.runtime.api.component.execution.InputEvent;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless per request apart from the mapper and HTTP authentication fields, so one instance can
 * serve every call of authorize.
 */
public class OTPSecurityFilter {
	
	public static final String AUDIT_LOG = "SECURITY_AUDIT";
	private static final Logger auditLogger = LoggerFactory.getLogger(AUDIT_LOG);
	
	private static final Logger logger = LoggerFactory.getLogger(OTPSecurityFilter.class);
	
	/**
	 * Upper bound in characters for the otp.message and otp.error_code response header values
	 * built in throwErrorResponse.
	 */
	private static final int MAX_MESSAGE_LENGTH = 4096; 
	
	/**
	 * Audit placeholders in order: OTP cache name, principal name, then the request URI or the
	 * error message.
	 */
	private static final String validationCalledLogFormat = "OTP[{}] validation called by user {} on URI {}."; 
	private static final String validationErrorLogFormat = "OTP[{}] validation called by user {} resulted in error {}."; 
	private static final String validationSuccessLogFormat = "OTP[{}] validation called by user {} completed successfully."; 
	
	/**
	 * With FAIL_ON_EMPTY_BEANS off, a value object without serializable properties is written as
	 * {} instead of failing serialization.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	/**
	 * Shared by every SMS call; sendOtpSms sets credentials on it for the SMS host and port before
	 * each authenticated request.
	 */
	private final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
	private final RegistryBuilder<AuthSchemeProvider> authSchemeRegistryBuilder = RegistryBuilder.create();
	/**
	 * Only the Basic scheme is registered, so authenticated SMS calls can negotiate no other
	 * scheme.
	 */
	private final Lookup<AuthSchemeProvider> authSchemeLookup = authSchemeRegistryBuilder.register("Basic", new BasicSchemeFactory()).build();
	/**
	 * Also shared across calls: a BasicScheme stored here for a host by a preemptive call stays in
	 * the cache for later requests to that host.
	 */
	private final AuthCache authCache = new BasicAuthCache();
	/**
	 * Template copied into each authenticated request so Basic is tried first.
	 */
	private final RequestConfig requestConfig = RequestConfig.custom().setAuthenticationEnabled(true).setTargetPreferredAuthSchemes(Arrays.asList("Basic")).build();
	
	/**
	 * 
	 * @param otpConfig
	 * @param parameters
	 * @param codeProvider
	 * @param message
	 * @param vars
	 * @param attributes
	 * @param handler
	 * @param location
	 * @param payload
	 * @param error
	 * @param correlationId
	 */
	public void authorize(OtpConfig otpConfig, 
			OtpParameters parameters, 
			SecureCodeProvider codeProvider, 
			Message message,
			Map<String, Object> vars, 
			HttpRequestAttributes attributes, 
			AuthenticationHandler handler, 
			ComponentLocation location, 
			Object payload, 
			org.mule.runtime.api.message.Error error, 
			String correlationId) {
		
		// The value arrives already evaluated; only its text is inspected below.
		String skipWhen = parameters.getSkipWhen();
		String otpCacheName = otpConfig.getOtpCacheName();
		
		try {
			
			// Logged on entry so every later success or error audit line has a matching start
			// line.
			auditLogger.info(validationCalledLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), attributes.getRequestUri());
			
			//evaluate SkipWhen parameter
			if (StringUtils.isNotBlank(skipWhen)) {
				// Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" skips
				// validation while "yes" or "1" continue to the checks below.
				if (Boolean.parseBoolean(skipWhen)) {
					logger.info("Skipping OTP validation process, since {} has been evaluated to true.", skipWhen);
					auditLogger.info(validationSuccessLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler));
					return;
				}
			}
			
			//evaluate autorized token realm and exclude list
			if (isRealmExcluded(parameters)) {
				logger.info("Skipping OTP validation process, since {} matches autorized token realm", parameters.getExcludeRealms());
				auditLogger.info(validationSuccessLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler));
				return;
			}
			
			//check if validation OTP code or begin challenge after?
			boolean hasChallengeId = hasChallengeIdHeader(message);
			if (hasChallengeId) {
				
				//we have challenge saved, so validate the code and break
				String challengeId = SecurityUtils.getHeaderIgnoreCase(attributes, "OTP_CHALLENGE_ID");
				String otpCode = SecurityUtils.getHeaderIgnoreCase(attributes, "OTP_CODE");
				
				// An id that is not a UUID, for example "abc", or a blank code is answered with
				// 400 before the code provider is asked.
				if (StringUtils.isBlank(otpCode) || !SecurityUtils.isValidUUID(challengeId)) {
					throwErrorResponse(BadRequestException.class, new ErrorResponseVO("Could not validate OTP challenge since wrong input data were provided. Please check headers 'OTP_CHALLENGE_ID' and 'OTP_CODE'."), message, attributes);
					return;
				}
				
				//check OTP code
				boolean isCodeValid = codeProvider.isValid(challengeId, otpCode);
				if (!isCodeValid) {
					// false reports a failed attempt; the provider decides whether the challenge
					// stays usable for a retry.
					codeProvider.invalidateIfNeeded(challengeId, false);
					throwErrorResponse(UnauthorizedException.class, new ErrorResponseVO("Invalid OTP code."), message, attributes);
					return;
				}
				
				//code is valid and OTP challenge is successfull, so finish and go to success handler
				logger.debug("Invalidating OTP challenge id {} after a successfull attempt. So this id cannot be used no more.", challengeId);
				// true reports the successful attempt, after which the id is meant to be retired.
				codeProvider.invalidateIfNeeded(challengeId, true);
				
			} else {
				
				//start a new OTP challenge
				MobileNumberHandlerResponseVO lookupResponse = lookupMobileNumber(otpConfig, message, vars);
				logger.debug("Found mobile number response: {}", lookupResponse);
				
				// When the lookup says no OTP is needed, the flow continues as a success but
				// without running the success handler.
				if (lookupResponse.isRequireOtp()) {
					
					//OTP required
					if (StringUtils.isBlank(lookupResponse.getMobileNumber())) {
						throwErrorResponse(MobileNotFoundException.class, new ErrorResponseVO("Mobile number was not found, but OTP is required."), message, attributes);
						return;
					}
					
					// A random UUID, which is also what isValidUUID demands in the second phase.
					String challengeId = UUID.randomUUID().toString();
					// Must run before sendOtpSms, which reads the expiry for this same challenge
					// id from the provider to fill the SMS text.
					String otpCode = codeProvider.generateCode(challengeId);
					logger.debug("OTP code generated for OTP_ID: {}", challengeId);
					
					SmsEntityResponse smsResponse = sendOtpSms(lookupResponse.getMobileNumber(), otpCode, challengeId, otpConfig, parameters, codeProvider, handler, location, payload, message, attributes, vars, error, correlationId, lookupResponse);
					
					// The SMS service can answer 2xx and still report ERROR in its body; that case
					// is turned into a 500 here.
					if (smsResponse.getStatus().equals(SmsEntityResponse.SmsResponseEntityStatus.ERROR)) {
						throwErrorResponse(OtpInternalException.class, new ErrorResponseVO("Failed to send SMS."), message, attributes);
						return;
					}
					
					//send challenge id, mobile number and response message
					String hiddenMobileNumber = lookupResponse.getHiddenMobileNumber(parameters.getLastVisibleChars());
					OtpChallengeResponseVO challengeResponse = new OtpChallengeResponseVO("OTP code sent.", hiddenMobileNumber, challengeId);
					
					// The headers repeat the JSON body fields so clients can read the challenge
					// without parsing the payload.
					MultiMap<String,String> responseHeaders = new MultiMap<>();
					responseHeaders.put("otp.challenge.id", challengeId);
					responseHeaders.put("otp.mobile", hiddenMobileNumber);
					responseHeaders.put("otp.message", "OTP code sent.");
					responseHeaders.put("Content-Type", "application/json");
					
					String challengeResponseJSON = objectMapper.writeValueAsString(challengeResponse);
					logger.debug("OTP challenge response JSON: {}", challengeResponseJSON);
					
					// 202 Accepted marks that the request was not served yet and must be repeated
					// with the challenge id and code.
					Message challengeMessage = Message.builder().payload(TypedValue.of(challengeResponseJSON)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.ACCEPTED.getStatusCode(), HttpStatus.ACCEPTED.getReasonPhrase(), responseHeaders)).build();
					// The challenge response travels inside the exception, so the protected flow
					// does not run on this request.
					throw new OtpBeginChallengeException(SecurityErrorCode.SEC_OTP_008, MessageFormat.format("Starting OTP challenge for request {0}", attributes.getRequestUri()), challengeMessage);
				}
				
				auditLogger.info("Lookup handler returned that OTP is not required, so skipping it.");
				
			}
			
			//report success
			auditLogger.info(validationSuccessLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler));
			
			//run success handler
			if (hasChallengeId) {
				runSuccessHandler(otpConfig, message, vars);
			}
			
		} catch (MobileInvalidException ex) {
			auditLogger.info(validationErrorLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), ex.getMessage());
			runErrorHandler(otpConfig, message, vars);
			// The wrapped error code name, or null when absent, is carried into the response body
			// and otp.error_code header.
			throwErrorResponse(MobileInvalidException.class, new ErrorResponseVO(ex.getErrorCode() == null ? null : ex.getErrorCode().name(), ex.getLocalizedMessage()), message, attributes);
		} catch (OtpHandlerException ex) {
			auditLogger.info(validationErrorLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), ex.getMessage());
			runErrorHandler(otpConfig, message, vars);
			throwErrorResponse(OtpHandlerException.class, new ErrorResponseVO(ex.getErrorCode() == null ? null : ex.getErrorCode().name(), ex.getLocalizedMessage()), message, attributes);
		} catch (ModuleException ex) {
			auditLogger.info(validationErrorLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), ex.getMessage());
			runErrorHandler(otpConfig, message, vars);
			// Other module exceptions are rethrown unchanged, keeping whatever response message
			// they already carry.
			throw ex;
		} catch (RuntimeException ex) {
			auditLogger.info(validationErrorLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), ex.getMessage());
			runErrorHandler(otpConfig, message, vars);
			// Unexpected runtime failures, for example a ClassCastException from the lookup
			// response, become a 500 with the exception text.
			throwErrorResponse(OtpInternalException.class, new ErrorResponseVO(ex.getLocalizedMessage()), message, attributes);
		} catch (Exception ex) {
			auditLogger.info(validationErrorLogFormat, otpCacheName, SecurityUtils.getPrincipalName(handler), ex.getMessage());
			runErrorHandler(otpConfig, message, vars);
			throwErrorResponse(OtpInternalException.class, new ErrorResponseVO(ex.getLocalizedMessage()), message, attributes);
		}
	}
	
	/**
	 *  
	 * @param mobileNumber
	 * @param code
	 * @param challengeId
	 * @param otpConfig
	 * @param parameters
	 * @param codeProvider
	 * @param handler
	 * @param location
	 * @param payload
	 * @param message
	 * @param attributes
	 * @param vars
	 * @param error
	 * @param correlationId
	 * @param lookupResponse
	 * @return SmsEntityResponse 
	 * @throws Exception 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private SmsEntityResponse sendOtpSms(
			String mobileNumber,
			String code, 
			String challengeId, 
			OtpConfig otpConfig, 
			OtpParameters parameters,
			SecureCodeProvider codeProvider,
			AuthenticationHandler handler, 
			ComponentLocation location, 
			Object payload, 
			Message message,
			HttpRequestAttributes attributes, 
			Map<String, Object> vars, 
			org.mule.runtime.api.message.Error error, 
			String correlationId,
			MobileNumberHandlerResponseVO lookupResponse) throws Exception {
		
		// Starts with the configured default so the template lookup still has a locale when the
		// number cannot be parsed.
		Locale locale = otpConfig.getDefaultLocale();
		try {
			// The locale comes from the number's country, which selects the language of the SMS
			// template.
			locale = Utils.getLocaleFromNumber(mobileNumber);
		} catch (NumberParseException ex) {
			logger.warn("Could not determine locale from mobile number {}. Using default locale. {}", mobileNumber, otpConfig.getDefaultLocale());
		}
		
		TemplatePropertiesResolver templatePropertiesResolver = otpConfig.getPropertiesResolver();
		
		//init bindings for the template resolver
		BindingContext.Builder bindingContextBuilder = BindingContext.builder();
		// These bindings let expressions inside the SMS template refer to the current event like a
		// flow expression would.
		bindingContextBuilder
			.addBinding("correlationId", TypedValue.of(correlationId))
			.addBinding("payload", TypedValue.of(payload))
			.addBinding("message", new LazyValue(() -> new TypedValue(new MessageView(message), SecurityConstants.MESAGE_DATA_TYPE)))
			.addBinding("attributes", TypedValue.of(attributes))
			.addBinding("dataType", new LazyValue(() -> new TypedValue(TypedValue.of(payload).getDataType(), SecurityConstants.DATA_TYPE_DATA_TYPE)))
			.addBinding("vars", new LazyValue(() -> new TypedValue(vars, SecurityConstants.VARS_DATA_TYPE)))
			.addBinding("error", new LazyValue(() -> new TypedValue(error, SecurityConstants.ERROR_DATA_TYPE)));
		
		// Without an authenticated principal the binding still exists but resolves to a null
		// value, so expressions referring to it do not fail as unknown.
		if (handler.getAuthentication().isPresent()) {
			bindingContextBuilder.addBinding("authentication", new LazyValue(() -> new TypedValue(handler.getAuthentication().get(), SecurityConstants.AUTH_DATA_TYPE)));
		} else {
			bindingContextBuilder.addBinding("authentication", SecurityConstants.NULL_TYPED_VALUE_SUPPLIER);
		}
		
		// Reserved placeholders are filled directly by the resolver, independent of the expression
		// bindings.
		Map smsMessageReservedValues = new HashMap<>();
		smsMessageReservedValues.put(SecurityConstants.SmsMessageReservedPlaceholders.smsCode, code);
		// The expiry of this challenge, formatted with the configured date-time pattern.
		smsMessageReservedValues.put(SecurityConstants.SmsMessageReservedPlaceholders.smsCodeExpiration, codeProvider.getValidTo(challengeId, parameters.getDateTimePattern()));
		smsMessageReservedValues.put(SecurityConstants.SmsMessageReservedPlaceholders.user, SecurityUtils.getPrincipalName(handler));
		smsMessageReservedValues.put(SecurityConstants.SmsMessageReservedPlaceholders.flowName, location.getRootContainerName());
		smsMessageReservedValues.put(SecurityConstants.SmsMessageReservedPlaceholders.lookupContext, lookupResponse.getContext());
		
		//resolve sms message
		String smsMessage = templatePropertiesResolver.resolve(otpConfig.getMessages().getMessagesAccessor().getMessage(parameters.getSmsTemplateKey(), locale), otpConfig.isFailOnMissing(), smsMessageReservedValues, bindingContextBuilder.build(), location);
		
		//now send the SMS messsage
		SmsEntity smsEntity = new SmsEntity(smsMessage, mobileNumber, otpConfig.getSmsSenderName(), Priority.high);
		// Cost centers are optional; without them the request is still sent and only a warning is
		// logged.
		if (otpConfig.getCostCenters() != null) {
			smsEntity.setCostCenters(otpConfig.getCostCenters());
		} else {
			logger.warn("The cost centers are empty.");
		}
		String json = objectMapper.writeValueAsString(smsEntity);
		//the payload holds the OTP code, so it is not logged
		logger.debug("Prepared SMS request payload.");
		
		// A new client per call, closed in the finally block; only the authentication objects are
		// shared between calls.
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost request = new HttpPost(otpConfig.getSmsServiceUrl());
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		CloseableHttpResponse response = null;
		
		try {
			logger.debug("HTTP sending: {}", request.getRequestLine());
			
			//when authentication is enabled, use it
			HttpClientContext context = HttpClientContext.create();
			// Authentication is configured only when a username is set; otherwise the request goes
			// out with no credentials.
			if (otpConfig.getSmsUsername() != null) {
				
				//prepare credentials
				credentialsProvider.setCredentials(new AuthScope(request.getURI().getHost(), request.getURI().getPort()), new UsernamePasswordCredentials(otpConfig.getSmsUsername(), otpConfig.getSmsPassword()));
				context.setCredentialsProvider(credentialsProvider);
				context.setAuthSchemeRegistry(authSchemeLookup);
				
				//pre-apply preemptive authentication if configured
				if (otpConfig.isPreemptiveAuth()) {
					authCache.put(new HttpHost(otpConfig.getSmsServiceUrl().getHost(), otpConfig.getSmsServiceUrl().getPort(), otpConfig.getSmsServiceUrl().getScheme()), new BasicScheme());
				} 
				context.setAuthCache(authCache);
				
				//set HTTP client to use basic authorization
				request.setConfig(RequestConfig.copy(requestConfig).build());
			}
		    
			//call remote
			response = client.execute(request, context);
			logger.debug("HTTP response status: {}", response.getStatusLine());
			
			int statusCode = response.getStatusLine().getStatusCode();
		    HttpEntity entity = response.getEntity();
		    // The body is read into a string once because it is needed both for parsing and for
		    // the error messages below.
		    String stringEntity = EntityUtils.toString(entity);
		    logger.debug("HTTP response entity: {}", stringEntity);
		    EntityUtils.consume(entity);
		    
		    //if OK, parse the response entity
		    if (statusCode >= HttpStatus.OK.getStatusCode() && statusCode < HttpStatus.MULTIPLE_CHOICES.getStatusCode()) {
		    	// JsonProcessingException extends IOException, so an unparsable body lands in the
		    	// IOException clause and becomes SEC_SMS_001.
		    	return objectMapper.readValue(stringEntity, SmsEntityResponse.class);
		    } else 
		    //if 400 - client error, check the error and if needed throw MobileInvalidException
		    if (statusCode == HttpStatus.BAD_REQUEST.getStatusCode()) {
		    	JsonNode errorCode = objectMapper.readTree(stringEntity).get("error_code");
		    	// A 400 whose JSON has error_code SMS_INV_MOBILE becomes MobileInvalidException,
		    	// which authorize answers with 400; any other 400 becomes OtpHandlerException,
		    	// answered with 500.
		    	if (errorCode != null && "SMS_INV_MOBILE".equals(errorCode.asText())) {
		    		logger.warn("SMS Service responded with error: invalid mobile number");
		    		throw new MobileInvalidException(SecurityErrorCode.SEC_SMS_004, MessageFormat.format("Error invoking SMS service - wrong mobile number! Status: {0} Entity: {1}", statusCode, stringEntity), null);
		    	} else {
		    		throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_001, MessageFormat.format("Error invoking SMS service! Status: {0} Entity: {1}", statusCode, stringEntity), null);
		    	}
		    } 
		    //throw generic error
		    else {
		    	// Redirects, 401, 5xx and every other non-2xx status except 400 end here.
		    	throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_001, MessageFormat.format("Error invoking SMS service! Status: {0} Entity: {1}", statusCode, stringEntity), null);
		    }
		    
		} catch (IOException ex) {
			// Connection and read failures are reported with the same SEC_SMS_001 code as bad
			// statuses.
			throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_001, MessageFormat.format("Error invoking SMS service! {0}", ex.getLocalizedMessage()), null);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException ex) {}
			}
			try {
				client.close();
			} catch (IOException ex) {}
		}
	}
	
	/**
	 * 
	 * @param exceptionClass
	 * @param errorResponse
	 * @param message
	 * @param attributes
	 */
	private void throwErrorResponse(Class<? extends GenericSecurityException> exceptionClass, ErrorResponseVO errorResponse, Message message, HttpRequestAttributes attributes) {
		
		// Every error response is JSON; the otp.* headers are added only when their value is not
		// blank.
		MultiMap<String,String> headers = new MultiMap<>();
		headers.put("Content-Type", "application/json");
		if (StringUtils.isNotBlank(errorResponse.getErrorMessage())) {
			// Values longer than MAX_MESSAGE_LENGTH are cut, for example a 5000 character message
			// keeps only its first 4096 characters.
			headers.put("otp.message", errorResponse.getErrorMessage().length() > MAX_MESSAGE_LENGTH ? errorResponse.getErrorMessage().substring(0, MAX_MESSAGE_LENGTH) : errorResponse.getErrorMessage());
		}
		if (StringUtils.isNotBlank(errorResponse.getErrorCode())) {
			headers.put("otp.error_code", errorResponse.getErrorCode().length() > MAX_MESSAGE_LENGTH ? errorResponse.getErrorCode().substring(0, MAX_MESSAGE_LENGTH) : errorResponse.getErrorCode());
		}
		
		// The method throws in every branch; exceptionClass only selects the HTTP status and the
		// exception type thrown.
		Message responseMessage = null;

		// Mapping: bad request and invalid mobile give 400, mobile not found gives 404,
		// unauthorized gives 401, internal and handler errors give 500.
		if (BadRequestException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				// If Jackson fails, a minimal JSON body is assembled by hand from the message
				// text.
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.BAD_REQUEST.getStatusCode(), HttpStatus.BAD_REQUEST.getReasonPhrase(), headers)).build();
			// Every response exception uses SEC_ANY_003; the specific code is kept only in the
			// body and header.
			throw new BadRequestException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Bad request for request {0}", attributes.getRequestUri()), responseMessage);
		}
		if (MobileInvalidException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.BAD_REQUEST.getStatusCode(), HttpStatus.BAD_REQUEST.getReasonPhrase(), headers)).build();
			throw new MobileInvalidException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Mobile number is invalid for request {0}", attributes.getRequestUri()), responseMessage);
		}
		if (MobileNotFoundException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			// A missing number is answered with 404 so the caller can tell it apart from a bad
			// request.
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.NOT_FOUND.getStatusCode(), HttpStatus.NOT_FOUND.getReasonPhrase(), headers)).build();
			throw new MobileNotFoundException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Mobile number not found for request {0}", attributes.getRequestUri()), responseMessage);
		}
		if (UnauthorizedException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			// Returned for a wrong OTP code.
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.UNAUTHORIZED.getStatusCode(), HttpStatus.UNAUTHORIZED.getReasonPhrase(), headers)).build();
			throw new UnauthorizedException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Unauthorized for request {0}", attributes.getRequestUri()), responseMessage);
		}
		if (OtpInternalException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), headers)).build();
			throw new OtpInternalException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Internal server error for request {0}", attributes.getRequestUri()), responseMessage);
		}
		if (OtpHandlerException.class.equals(exceptionClass)) {
			String payload;
			try {
				payload = objectMapper.writeValueAsString(errorResponse);
			} catch (JsonProcessingException ex) {
				logger.error("Error converting error object into string.", ex);
				payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
			}
			// Handler errors share status 500 with internal errors but are thrown as
			// OtpHandlerException.
			responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), headers)).build();
			throw new OtpHandlerException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("OTP handler error for request {0}", attributes.getRequestUri()), responseMessage);
		}
		
		//fallback generic error
		String payload;
		try {
			payload = objectMapper.writeValueAsString(errorResponse);
		} catch (JsonProcessingException ex) {
			logger.error("Error converting error object into string.", ex);
			payload = "{ \"message\": \""+errorResponse.getErrorMessage()+"\"}";
		}
		responseMessage = Message.builder().payload(TypedValue.of(payload)).attributesValue(new HttpListenerResponseAttributes(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), headers)).build();
		throw new OtpInternalException(SecurityErrorCode.SEC_ANY_003, MessageFormat.format("Internal server error for request {0}", attributes.getRequestUri()), responseMessage);
	}
	
	private boolean hasChallengeIdHeader(Message message) {
		// Assumes the message came from an HTTP listener; other attribute types make the cast
		// throw.
		HttpRequestAttributes requestAttributes = (HttpRequestAttributes) message.getAttributes().getValue();
		String challengeId = SecurityUtils.getHeaderIgnoreCase(requestAttributes, "OTP_CHALLENGE_ID");
		// A blank header counts as missing, so a request with only spaces in OTP_CHALLENGE_ID
		// starts a new challenge.
		return StringUtils.isNotBlank(challengeId);
	}
	
	/**
	 * 
	 * @param otpConfig
	 * @param message
	 * @param vars
	 */
	@SuppressWarnings("unchecked")
	private void runSuccessHandler(OtpConfig otpConfig, Message message, Map<String, Object> vars) {
		try {
			
			// The handler flow gets a new message built from the same payload and attributes,
			// together with the current variables.
			CompletableFuture<ExecutionResult> result = otpConfig.getSuccessHandler().execute(InputEvent.create()
					//use copy of the message
					.message(Message.builder().payload(message.getPayload()).attributes(message.getAttributes()).build())
					.variables(vars));
			
			// Does not block: authorize returns while the handler may still run, and the callback
			// completes the result to release the handler event.
			result.whenCompleteAsync((e, th) -> {
				if (e != null) {
					logger.debug("Completing success handler execution");
					e.complete();
				} else {
					// A null result means execution failed; the throwable is not inspected and
					// only a warning is logged.
					logger.warn("Problem completing success handler execution");
				}
			});
			
		} catch (Exception ex) {
			// Handler failures are only logged, so they never change the answer sent to the
			// client.
			logger.error("Error while executing success handler.", ex);
		}
	}
	
	/**
	 * 
	 * @param otpConfig
	 * @param message
	 * @param vars
	 */
	@SuppressWarnings("unchecked")
	private void runErrorHandler(OtpConfig otpConfig, Message message, Map<String, Object> vars) {
		try {
			
			// Same pattern as runSuccessHandler: copied message, current variables, no waiting for
			// the flow to finish.
			CompletableFuture<ExecutionResult> result = otpConfig.getErrorHandler().execute(InputEvent.create()
					.message(Message.builder().payload(message.getPayload()).attributes(message.getAttributes()).build())
					.variables(vars));
			
			result.whenCompleteAsync((e, th) -> {
				if (e != null) {
					logger.debug("Completing error handler execution");
					e.complete();
				} else {
					logger.warn("Problem completing error handler execution");
				}
			});
			
		} catch (Exception ex) {
			// Errors are swallowed so the original error response still reaches the client.
			logger.error("Error while executing error handler.", ex);
		}
	}
	
	/**
	 * 
	 * @param otpConfig
	 * @param message
	 * @param vars
	 * @return MobileNumberHandlerResponseVO
	 */
	@SuppressWarnings("unchecked")
	private MobileNumberHandlerResponseVO lookupMobileNumber(OtpConfig otpConfig, Message message, Map<String, Object> vars) {
		// A new message is built from the same payload and attributes before being handed to the
		// lookup flow.
		InputEvent inputEvent = InputEvent.create()
				//use copy of the message
				.message(Message.builder().payload(message.getPayload()).attributes(message.getAttributes()).build());
		
		//add variables to input event
		if (vars != null && !vars.isEmpty()) {
			// Variables are added one by one; a null or empty map leaves the event without
			// variables.
			for (Map.Entry<String,Object> e : vars.entrySet()) {
				logger.trace("Adding variable {} under key {}", e.getValue(), e.getKey());
				inputEvent = inputEvent.addVariable(e.getKey(), e.getValue());
			}
		}
		
		CompletableFuture<ExecutionResult> future = otpConfig.getLookupHandler().execute(inputEvent);
		ExecutionResult result = null;
		
		try {
		
			// Blocks the calling thread until the lookup flow has finished.
			result = future.get();
			
			Message responseMessage = result.getEvent().getMessage();
			TypedValue<Object> responsePayload = responseMessage.getPayload();
			logger.debug("Response message from lookup call: {}", responseMessage);
			
			//check status of response
			int status = ((HttpResponseAttributes)responseMessage.getAttributes().getValue()).getStatusCode();
			// Only 200 to 299 pass; a 404 from the lookup service, for example, becomes
			// SEC_SMS_002.
			if (status < HttpStatus.OK.getStatusCode() || status >= HttpStatus.MULTIPLE_CHOICES.getStatusCode()) {
				try {
					// Logging is guarded so a payload that cannot be rendered still lets the real
					// error be thrown.
					auditLogger.error("Failed to call mobile number lookup service. Response status: {}, response payload: {}", status, responsePayload);
				} catch (Exception ex) {}
				throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_002, "Failed to call mobile number lookup service. Response status: " + status, null);
			}
			
			return parseLookupResponse(responseMessage);
			
		} catch (InterruptedException | ExecutionException ex) {
			// Interruption or a failed flow execution is wrapped with the cause kept.
			throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_002, "Failed to call mobile number lookup service. Flow execution problem. ", ex, null);
		} finally {
			// The result is completed even when the status check or parsing throws, so the lookup
			// event is always released once obtained.
			if (result != null) {
				logger.debug("Completing lookup handler execution");
				result.complete();
			}
		}
	}
	
	/**
	 * 
	 * @param message
	 * @return MobileNumberHandlerResponseVO
	 */
	private MobileNumberHandlerResponseVO parseLookupResponse (Message message) {
		MobileNumberHandlerResponseVO handlerResponse = null;
		InputStream inputStream = null;
		// The raw payload value decides below how the JSON is read.
		Object payload = message.getPayload().getValue();
		InputStreamReader streamReader = null;
		
		try {
			// Byte-based payloads are first turned into an InputStream; a cursor provider opens a
			// new cursor that is closed in finally.
			if (payload instanceof InputStream) {
				inputStream = (InputStream) payload;
			} else if (payload instanceof byte[]) {
				inputStream = new ByteArrayInputStream((byte[]) payload);
			} else if (payload instanceof CursorStreamProvider) {
				inputStream = ((CursorStreamProvider) payload).openCursor();
			} 
			
			// Reader and String payloads are parsed directly and never use the stream.
			if (payload instanceof Reader)  {
				handlerResponse = objectMapper.readValue((Reader)payload, MobileNumberHandlerResponseVO.class);
			} else if (payload instanceof java.lang.String) {
				handlerResponse = objectMapper.readValue((java.lang.String)payload, MobileNumberHandlerResponseVO.class);
			} else {
				// Bytes are decoded as UTF-8; for a payload of any unlisted type inputStream is
				// still null here and the reader constructor throws, which becomes SEC_SMS_003.
				streamReader = new InputStreamReader(inputStream, "UTF-8"); 
				handlerResponse = objectMapper.readValue(streamReader, MobileNumberHandlerResponseVO.class);
			}
			logger.info("Reading response from the lookup handler completed: {}", handlerResponse);
			return handlerResponse;
			
		} catch (Exception ex) {
			// Every failure, from decoding to JSON mapping, is reported as a parse error of the
			// lookup response.
			throw new OtpHandlerException(SecurityErrorCode.SEC_SMS_003, "Error while parsing response from mobile number lookup service.", ex, null);
		} finally {
			// Closing the reader also closes the wrapped stream; closing the stream again quietly
			// covers the case where no reader was created.
			IOUtils.closeQuietly(streamReader);
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * 
	 * @param parameters
	 * @return boolean
	 */
	private boolean isRealmExcluded(OtpParameters parameters) {
		// "*" excludes every caller, even requests without a token.
		if ("*".equals(parameters.getExcludeRealms())) return true;
		KeycloakSecurityContext keycloakContext = SecurityUtils.getCurrentKeycloakContext();
		// Without a Keycloak context or issuer no realm is known, so OTP stays required.
		if (keycloakContext == null) return false;
		String issuer = keycloakContext.getToken().getIssuer();
		if (issuer == null) return false;
		// The realm is the text after the last slash of the issuer, so an issuer ending in
		// "/realms/internal" yields "internal"; an issuer without a slash is used whole.
		String realm = issuer.substring(issuer.lastIndexOf('/') + 1, issuer.length());
		String[] realms = parameters.getExcludeRealmsArray();
		// Realm names are compared ignoring case.
		return Arrays.stream(realms).anyMatch(r -> r.equalsIgnoreCase(realm));
	}
	
	/*
	 * Nested classes
	 */
	private static class MessageCopy implements Message {
		/**
		 * Forwards payload, attributes and toString to the wrapped message without copying them.
		 */
		private static final long serialVersionUID = 2877568590876260343L;
		private final Message delegate;
		MessageCopy(Message delegate) {
			this.delegate = delegate;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypedValue<T> getPayload() {
			return this.delegate.getPayload();
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypedValue<T> getAttributes() {
			return this.delegate.getAttributes();
		}
		@Override
		public String toString() {
			return delegate.toString();
		}
	};
	
	/**
	 * Wraps the current message for the "message" template binding, forwarding payload, attributes
	 * and toString to it.
	 */
	private static class MessageView implements Message {
		private static final long serialVersionUID = 2877568590876260343L;
		private final Message delegate;
		MessageView(Message delegate) {
			this.delegate = delegate;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypedValue<T> getPayload() {
			return this.delegate.getPayload();
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypedValue<T> getAttributes() {
			return this.delegate.getAttributes();
		}
		@Override
		public String toString() {
			return delegate.toString();
		}
	};
	
}
