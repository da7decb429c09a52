/*
 * HTTP verbs; each API class passes name() to setRequestMethod and to logging.
 */
package com.cashfree.pg.network;

enum MethodType {
    POST,
    GET,
    PUT,
    DELETE,
}
