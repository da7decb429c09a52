/*
 * Lists the five severity names, from fatal down to debug.
 */
package com.cashfree.pg.cf_analytics.crash;

public enum Level {
    fatal,
    error,
    warning,
    info,
    debug
}
