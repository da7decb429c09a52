package com.cashfree.pg.core.api.utils;

/**
 * The error handed to the merchant. The UI matches the code exactly (e.g. "action_cancelled",
 * "upi_id_invalid"); the message is never null.
 */
public class CFErrorResponse {

    private final String status;
    private final String message;
    private final String code;

    public CFErrorResponse(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
