package com.cashfree.pg.ui.hidden.nfc.iso7816emv;

/**
 * A tag and the length asked for it in a data object list, as IFile.parse receives them. Nothing
 * in this package creates one yet.
 */
public class TagAndLength {
}
