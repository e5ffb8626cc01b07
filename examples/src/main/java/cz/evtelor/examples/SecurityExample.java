/*
 * Runs the security module end to end in one process. main turns the name=value arguments into one
 * parameter map and copies the bundled user list to a temporary file for KeycloakServer. It then
 * opens KeycloakServer, SmsGateway and MuleHost in nested try-with-resources, so they close in the
 * reverse order. The keycloak.url and MuleHost.MODULES system properties are set before the
 * MuleHost is built, and the licence provider and the otpLookup flow are registered before the
 * host starts. One AuthenticationHandlerRecorder serves the Basic login and both OTP calls, and
 * the otp helper turns name/value pairs into request headers for authorizeByOtp.
 */
package cz.evtelor.examples;

import cz.evtelor.mule.license.manager.api.DefaultLicenseManagerProvider;
import cz.evtelor.mule.security.api.exception.OtpBeginChallengeException;
import cz.evtelor.mule.security.internal.config.AuthenticationConfig;
import cz.evtelor.mule.security.internal.config.OtpConfig;
import cz.evtelor.mule.security.internal.operation.AuthenticationOperations;
import cz.evtelor.mule.security.internal.operation.OtpOperations;
import cz.evtelor.mule.security.internal.parameter.AuthenticationParameters;
import cz.evtelor.mule.security.internal.parameter.OtpParameters;
import cz.evtelor.stubs.host.AuthenticationHandlerRecorder;
import cz.evtelor.stubs.host.HostComponentLocation;
import cz.evtelor.stubs.host.HostFlow;
import cz.evtelor.stubs.host.MuleHost;
import cz.evtelor.stubs.keycloak.KeycloakServer;
import cz.evtelor.stubs.sms.SmsGateway;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;

/**
 * The security module's example: starts the Keycloak stand-in (users of security/users.txt), loads
 * the module as the runtime does (registry bootstrap and the application's import of
 * keycloak-security.xml), builds the authentication config with the parameters given on the
 * command line and authenticates a request with the given Basic credentials; then, with the SMS
 * gateway stand-in, the OTP config begins an OTP challenge for the request (the application's
 * lookup flow gives the mobile number, parameter {@code mobile}) and answers it with the code from
 * the SMS the gateway kept. The module's start borrows a licence first; without the vendor's
 * licence it is refused, and the example ends there.
 * <p>
 * Arguments: {@code <user> <password> [parameter=value ...]}, e.g. {@code jdoe secret enable-token-cache=true mobile=+420601123456}.
 */
public final class SecurityExample {

    private SecurityExample() {
        super();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: SecurityExample <user> <password> [parameter=value ...]");
            return;
        }
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            // Splits at the first '=' only, so a value may itself contain '=': a=b=c gives a ->
            // b=c, and an argument with no '=' such as enable-token-cache maps to an empty string;
            // a repeated name keeps its last value.
            String[] nameValue = args[i].split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        // KeycloakServer takes a Path, so the classpath resource is copied to a temporary file,
        // which the finally below deletes once the host has closed.
        Path users = Files.createTempFile("security-users", ".txt");
        try (InputStream in = SecurityExample.class.getResourceAsStream("/security/users.txt")) {
            // createTempFile has already made the file, so without REPLACE_EXISTING Files.copy
            // would throw FileAlreadyExistsException.
            Files.copy(in, users, StandardCopyOption.REPLACE_EXISTING);
        }
        // The lookup flow's lambda captures this value, so it is fixed here, before that flow is
        // registered.
        Object mobile = parameters.getOrDefault("mobile", "+420601123456");
        try (KeycloakServer keycloak = new KeycloakServer(users, 300, 1800); SmsGateway sms = new SmsGateway("otp", "otp-secret")) {
            System.setProperty("keycloak.url", keycloak.getUrl());
            System.out.println("Keycloak stand-in at " + keycloak.getUrl());
            System.setProperty(MuleHost.MODULES, "security");
            try (MuleHost host = new MuleHost("security-example", "classpath:keycloak-security.xml")) {
                host.register("licenseManagerProvider", new DefaultLicenseManagerProvider());
                // Its JSON answer carries requireOtp true and the mobile number; the OTP steps
                // below count on the first authorizeByOtp ending in OtpBeginChallengeException.
                host.register("otpLookup", HostFlow.answering("otpLookup", event -> Message.builder()
                        .payload(TypedValue.of("{\"requireOtp\": true, \"mobileNumber\": \"" + mobile + "\"}"))
                        .attributesValue(new HttpResponseAttributes(200, "OK", new MultiMap<>())).build()));
                // LicensedStart has already printed why the start was refused, so main only ends;
                // the finally still deletes the users file and the resources still close.
                if (!LicensedStart.start(host)) {
                    return;
                }
                AuthenticationConfig config = host.create(AuthenticationConfig.class, parameters);
                AuthenticationOperations operations = host.create(AuthenticationOperations.class, Map.of());
                MultiMap<String, String> headers = new MultiMap<>();
                // Builds the Basic header from user:password in Base64, using the platform's
                // default charset; for example, jdoe and secret give Basic amRvZTpzZWNyZXQ=.
                headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((args[0] + ":" + args[1]).getBytes()));
                AuthenticationHandlerRecorder handler = new AuthenticationHandlerRecorder(host);
                operations.authenticate(config, host.create(AuthenticationParameters.class, parameters), "security-example", null,
                        new HashMap<>(), new HttpRequestAttributes(headers, "GET", "/api", "/api", "127.0.0.1"), handler, null);
                // get() throws NoSuchElementException if authenticate never stored an
                // authentication, because the handler keeps only a result that a provider
                // returned.
                Authentication authentication = handler.getAuthentication().get();
                System.out.println("Authenticated " + operations.getPrincipal(handler) + ": " + authentication);
                System.out.println("Access token: " + operations.getAccessToken(handler));

                // Map.of takes at most ten key/value pairs and six are used here; the credentials
                // match the ones the SmsGateway was opened with, and the lookup-handler names the
                // flow registered above.
                OtpConfig otp = host.create(OtpConfig.class, Map.of("sms-service-uri", sms.getUrl(), "sms-service-username", "otp",
                        "sms-service-password", "otp-secret", "otp-cache-name", "otp", "lookup-handler", "otpLookup", "sms-sender-name", "Example"));
                OtpOperations otpOperations = host.create(OtpOperations.class, Map.of());
                String challenge;
                try {
                    // A normal return means the request passed without a challenge, so no SMS code
                    // is needed and main ends here.
                    otp(host, otpOperations, otp, handler);
                    return;
                } catch (OtpBeginChallengeException e) {
                    Message answer = e.getErrorMessage();
                    // The challenge id travels as the otp.challenge.id header of the error
                    // message's HTTP response attributes; if the attributes are of another type,
                    // the cast throws ClassCastException.
                    challenge = ((HttpResponseAttributes) answer.getAttributes().getValue()).getHeaders().get("otp.challenge.id");
                    System.out.println("OTP challenge begun: " + answer.getPayload().getValue());
                }
                // Takes the first run of six digits in the first SMS the gateway kept; get(0)
                // throws if no SMS arrived, and the result of find() is not checked, so text
                // without six digits makes group() throw IllegalStateException.
                Matcher code = Pattern.compile("\\d{6}").matcher(sms.getMessages().get(0).getText());
                code.find();
                // Answers the challenge by sending the id and the code as the OTP_CHALLENGE_ID and
                // OTP_CODE headers; the acceptance line prints only when this call returns
                // normally.
                otp(host, otpOperations, otp, handler, "OTP_CHALLENGE_ID", challenge, "OTP_CODE", code.group());
                System.out.println("OTP code " + code.group() + " accepted");
            } finally {
                Files.deleteIfExists(users);
            }
        }
    }

    /** otp-authorize on a request with the given headers. */
    private static void otp(MuleHost host, OtpOperations operations, OtpConfig config, AuthenticationHandlerRecorder handler, String... headers) {
        // Headers arrive as name, value pairs: an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException, and with no pairs the request carries no headers, as in
        // the first call.
        MultiMap<String, String> map = new MultiMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        HttpRequestAttributes request = new HttpRequestAttributes(map, "POST", "/payments", "/payments", "127.0.0.1");
        operations.authorizeByOtp(config, host.create(OtpParameters.class, Map.of()), Message.builder().payload(TypedValue.of("")).attributesValue(request).build(),
                "", new HashMap<>(), request, handler, new HostComponentLocation("security-example", 1), null, "security-example");
    }

}
