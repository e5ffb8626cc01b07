/*
 * Issues and checks time-based one-time codes for challenge UUIDs, keeping per-challenge state in
 * a Spring cache. generateCode creates a random Base32 secret, stores it in an OtpWrapper under
 * the prefixed UUID and returns the current code, which is not itself stored. isValid and
 * getValidTo read that entry back, and invalidateIfNeeded evicts it after success or after too
 * many failures. Calls for a UUID therefore need a prior generateCode; a missing or expired entry
 * makes isValid return false and getValidTo return null.
 */
package cz.evtelor.mule.security.internal;

import cz.evtelor.mule.security.api.OtpWrapper;

import java.time.format.DateTimeFormatter;

import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Base32;
import org.jboss.aerogear.security.otp.api.Clock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Service storing OTPs to a cache and making computation
 * of OTP for concrete service. 
 * 
 */
public final class SecureCodeService implements SecureCodeProvider {

    private final CacheManager cacheManager;
    /**
     * Not final: the setter changes the period for codes generated later and for every later
     * getValidTo result.
     */
    private int otpTimeInSeconds;
    private final String otpCacheName;
    private final String defaultDateTimePattern;
    /**
     * The failure count at which a challenge is evicted; only used when challenge invalidation is
     * enabled.
     */
    private final int maxFailedAttemptsCount;
    private final boolean otpChallengeInvalidationEnabled;
    private final String keyPrefix;
 
    private static final Logger log = LoggerFactory.getLogger(SecureCodeService.class);
    
    /**
     * Constructor for the secure code service.
     * 
     * @param cacheManager
     *            Spring cache manager
     * @param keyPrefix
     *            cache key prefix
     * @param otpTimeInSeconds
     *            time in seconds for which the OTP remains valid
     * @param otpCacheName
     *            OTP cache name
     * @param defaultDateTimePattern
     *            default datetime pattern
     * @param maxFailedAttemptsCount
     *            maximum number of failed attempts if OTP challenge invalidation is enabled
     * @param otpChallengeInvalidationEnabled
     *            OTP challenge invalidation enabled
     */
    public SecureCodeService(final CacheManager cacheManager, final String keyPrefix, final int otpTimeInSeconds, 
            final String otpCacheName, final String defaultDateTimePattern, final int maxFailedAttemptsCount,
            final boolean otpChallengeInvalidationEnabled) {
        this.cacheManager = cacheManager;
        this.keyPrefix = keyPrefix;
        this.otpTimeInSeconds = otpTimeInSeconds;
        this.otpCacheName = otpCacheName;
        this.defaultDateTimePattern = defaultDateTimePattern;
        this.maxFailedAttemptsCount = maxFailedAttemptsCount;
        this.otpChallengeInvalidationEnabled = otpChallengeInvalidationEnabled;
    }
    
    /**
     * The returned code is valid for the current time step; the secret stays only in the cache
     * entry, so the entry's lifetime in the cache bounds how long the challenge can be checked.
     */
    @Override
    public String generateCode(final String uuid) {
        Cache otpCache = cacheManager.getCache(otpCacheName);
        final String base32 = Base32.random();
        final Totp totp = new Totp(base32, new Clock(otpTimeInSeconds));
        otpCache.put(buildCacheKey(uuid), new OtpWrapper(base32, otpTimeInSeconds));

        return totp.now();
    }

    @Override
    public boolean isValid(final String uuid, final String code) {
        final OtpWrapper wrapper = cacheManager.getCache(otpCacheName).get(buildCacheKey(uuid), OtpWrapper.class);
        if (wrapper == null) {
            log.debug("OTP expired in the cache for UUID {}", uuid);
            return false;
        }
        
        // A null TOTP from the wrapper counts as invalid rather than an error.
        Totp totp = wrapper.getTotp();
        if (totp == null) {
            log.debug("TOTP is null for UUID {}", uuid);
            return false;
        }

        try {
            // A non-numeric code can make verification throw NumberFormatException, which is
            // treated as a failed check.
            return totp.verify(code);
        } catch(NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getValidTo(final String uuid, final String pattern) {
        // A null pattern falls back to the default pattern given to the constructor.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern == null ? defaultDateTimePattern : pattern);
        final OtpWrapper wrapper = cacheManager.getCache(otpCacheName).get(buildCacheKey(uuid), OtpWrapper.class);
        if (wrapper == null) {
            log.debug("OTP expired in the cache for UUID {}", uuid);
            return null;
        }
        // Expiry is the wrapper's creation time plus the service's current period, not the period
        // stored in the wrapper; for example, created at 10:00:00 with 300 seconds gives 10:05:00.
        return wrapper.getCreateDate().plusSeconds(otpTimeInSeconds).format(formatter);
    }

    @Override
    public void setOtpTimeInSeconds(final int otpTimeInSeconds) {
        this.otpTimeInSeconds = otpTimeInSeconds;
    }
    
    @Override
    public int getOtpTimeInSeconds() {
        return otpTimeInSeconds;
    }

    /**
     * Returns true when the challenge is gone afterwards, whether it was already missing,
     * succeeded or reached the failure limit; false means it remains open for another attempt.
     */
    @Override
    public boolean invalidateIfNeeded(final String uuid, final boolean isValid) {
        Cache otpCache = cacheManager.getCache(otpCacheName);
        final String key = buildCacheKey(uuid);
        OtpWrapper wrapper = otpCache.get(key, OtpWrapper.class);
        if (wrapper == null) {
            return true;
        }
        
        if (isValid) {
            otpCache.evict(key);
            return true;
        }
        
        //OTP challenge is not valid
        if (otpChallengeInvalidationEnabled) {
            // With a limit of 3, failures one and two are written back and return false, and the
            // third reaches 3, evicts and returns true.
            final int count = wrapper.getFailedAttemptsCount().incrementAndGet();
            if (count >= maxFailedAttemptsCount) {
                log.warn("Number of maximum failed attempts {} has been reached for OTP challenge id {}", count, uuid);
                otpCache.evict(key);
                return true;
            } else {
                log.debug("Updating otp wrapper with failed count {} for OTP challenge id {}", count, uuid);
                // Written back with put so the cache holds the updated failure count.
                otpCache.put(key, wrapper);
            }
        } 
        return false;
    }
    
    /**
     * Prefix and UUID joined by an underscore, for example "otp" and "abc" give "otp_abc".
     */
    private String buildCacheKey(final String uuid) {
        return keyPrefix + '_' + uuid;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SecureCodeService [cacheManager=");
        builder.append(cacheManager);
        builder.append(", otpTimeInSeconds=");
        builder.append(otpTimeInSeconds);
        builder.append(", otpCacheName=");
        builder.append(otpCacheName);
        builder.append(", defaultDateTimePattern=");
        builder.append(defaultDateTimePattern);
        builder.append(", maxFailedAttemptsCount=");
        builder.append(maxFailedAttemptsCount);
        builder.append(", otpChallengeInvalidationEnabled=");
        builder.append(otpChallengeInvalidationEnabled);
        builder.append(", keyPrefix=");
        builder.append(keyPrefix);
        builder.append("]");
        return builder.toString();
    }
}
