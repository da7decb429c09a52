/*
 * Checked IOException subtype with a message only, declared by IProvider.transceive.
 */
package com.cashfree.pg.ui.hidden.nfc.exception;

import java.io.IOException;

public class CommunicationException extends IOException{
    public CommunicationException(String pMessage)
    {
        super(pMessage);
    }
}
