package cz.evtelor.mule.security.internal;

/**
 * Interface defining operations with TOTP (Time based OTP).
 * 
 */
public interface SecureCodeProvider {

    /**
     * Generate a code for UUID. Once the code is generated, the TOTP is 
     * saved to the cache under the UUID.
     * 
     * @param uuid
     *            UUID
     * @return generated secure code
     */
    String generateCode(String uuid);
    
    /**
     * Verify the code for given UUID.
     * 
     * @param uuid
     *            UUID
     * @param code
     *            code
     * @return true if the code matches the TOTP stored for the given UUID,
     *         otherwise false
     */
    boolean isValid(String uuid, String code);
    
    /**
     * Set OTP time in seconds.
     * 
     * @param otpTimeInSeconds
     *            number of seconds
     */
    void setOtpTimeInSeconds(int otpTimeInSeconds);
    
    /**
     * Get OTP time in seconds.
     * 
     * @return number of seconds
     */
    int getOtpTimeInSeconds();
    
    /**
     * Get date until which the OTP remains valid.
     * @param uuid
     *            UUID
     * @param pattern
     *            pattern
     * @return formatted date string, or null if the OTP is not in the cache
     */
    String getValidTo(String uuid, String pattern); 
    
    /**
     * Try to invalidate OTP for given challenge UUID.
     * @param uuid
     *            UUID
     * @param isValid
     *            if true, cache record is deleted
     * @return true if the challenge was invalidated
     */
    boolean invalidateIfNeeded(String uuid, boolean isValid);
}
