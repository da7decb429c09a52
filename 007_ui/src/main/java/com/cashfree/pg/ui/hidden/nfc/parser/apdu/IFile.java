/*
 * Contract for types that fill themselves from raw bytes and a tag-and-length list.
 */
package com.cashfree.pg.ui.hidden.nfc.parser.apdu;

import com.cashfree.pg.ui.hidden.nfc.iso7816emv.TagAndLength;

import java.util.List;

public interface IFile {

	public void parse(byte[] data, List<TagAndLength> listTLForPdolRelatedRead);

}
