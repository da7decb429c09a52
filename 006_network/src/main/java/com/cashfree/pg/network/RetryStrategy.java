package com.cashfree.pg.network;

/**
 * Allows DEFAULT_RETRIES attempts per call, with DEFAULT_WAIT_TIME_IN_MILLI between them.
 * errorOccurred counts a failed attempt: it waits before the next one, or throws once the
 * attempts are used up, after which shouldRetry is false.
 */
class RetryStrategy {
    private final long waitTimeInMilli = BuildConfig.DEFAULT_WAIT_TIME_IN_MILLI;
    private int attemptsLeft = BuildConfig.DEFAULT_RETRIES;

    boolean shouldRetry() {
        return attemptsLeft > 0;
    }

    void errorOccurred() throws Exception {
        attemptsLeft--;
        if (!shouldRetry()) {
            throw new Exception("Request failed after " + BuildConfig.DEFAULT_RETRIES + " attempts");
        }
        Thread.sleep(waitTimeInMilli);
    }
}
