/*
 * Holds a push registration outcome and a retry delay in milliseconds; defaultTimer is ten
 * seconds.
 */
package com.veldetix.sdk.push;

public class AFPushRegistrationResult {
    public PUSH_REG_STATUS status;
    public long retryTimerMilliseconds;
    public static final long defaultTimer = 10000L;
    
    public enum PUSH_REG_STATUS {
        STATUS_NONE,
        STATUS_DONE,
        STATUS_FAIL
    }
}
