/*
 * Abstracts the card link: one method sends command bytes and returns the reply bytes.
 */
package com.cashfree.pg.ui.hidden.nfc.parser;

import com.cashfree.pg.ui.hidden.nfc.exception.CommunicationException;

public interface IProvider {

    /**
     * Transceive bytes to the card
     */
    public byte[] transceive(byte[] command) throws CommunicationException;
}
