/*
 * STAND-IN for a contactless payment card: not a real card. It answers the EMV commands a reader
 * sends, computed from the card number and expiry (MM/YY) it is made with:
 *   SELECT "2PAY.SYS.DDF01" (PPSE)  -> the directory listing its one application (AID, label)
 *   SELECT AID                      -> its FCI; 6A82 for any other name
 *   GET PROCESSING OPTIONS          -> see below; 6985 before an application is selected
 *   READ RECORD                     -> the records below; 6A83 for any other
 *   anything else                   -> 6D00
 * A number starting with 4 behaves as Visa (qVSDC): AID A0000000031010, a PDOL asking for
 * 9F66 TTQ(4) 9F02 amount(6) 9F37 unpredictable number(4) 5F2A currency(2); GPO data of another
 * length -> 6700, a TTQ without "EMV mode supported" -> 6985, else a format 2 answer (77) with
 * the number and expiry as track 2 equivalent data (57). Any other number behaves as Mastercard:
 * AID A0000000041010, no PDOL, a format 1 answer (80: AIP + AFL of SFI 1 record 1 and SFI 2
 * records 1-2); SFI 1/1 holds the cardholder name, SFI 2/1 the number (5A), SFI 2/2 the expiry
 * (5F24, last day of the month). A locked card answers 6A81 to the PPSE select, as a card blocked
 * for contactless use does.
 * Under Robolectric, tap() puts the card in the reader's field and returns its Tag; a test run
 * with @Config(shadows = StubNfcCard.CardIsoDep.class) has IsoDep.transceive talk to that card.
 */
package com.cashfree.pg.stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.time.YearMonth;
import java.util.Arrays;

public final class StubNfcCard {

    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    private static volatile StubNfcCard inField;

    private final boolean visa;
    private final boolean locked;
    private final byte[] aid;
    private final String number;
    private final String yymm;
    private boolean selected;

    public StubNfcCard(String number, String expiry, boolean locked) {
        this.visa = number.startsWith("4");
        this.locked = locked;
        this.aid = bytes(visa ? "A0000000031010" : "A0000000041010");
        this.number = number;
        this.yymm = expiry.substring(3, 5) + expiry.substring(0, 2);
    }

    /** Puts this card in the field and returns the tag the system would hand to the app. */
    public Tag tap() {
        inField = this;
        selected = false;
        return Tag.createMockTag(new byte[]{4, 3, 2, 1}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    public byte[] transceive(byte[] command) {
        int ins = command[1] & 0xFF;
        byte[] label = (visa ? "VISA" : "MASTERCARD").getBytes();
        if (ins == 0xA4) {
            byte[] name = Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF));
            if (Arrays.equals(name, PPSE)) {
                return locked ? sw(0x6A81) : ok(tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C,
                        tlv(0x61, tlv(0x4F, aid), tlv(0x50, label), tlv(0x87, new byte[]{1}))))));
            }
            selected = Arrays.equals(name, aid);
            if (!selected) {
                return sw(0x6A82);
            }
            byte[] pdol = visa ? bytes("9F66049F02069F37045F2A02") : new byte[0];
            return ok(tlv(0x6F, tlv(0x84, aid), tlv(0xA5, tlv(0x50, label), pdol.length > 0 ? tlv(0x9F38, pdol) : pdol)));
        }
        if (ins == 0xA8) {
            if (!selected) {
                return sw(0x6985);
            }
            if (!visa) {
                return ok(tlv(0x80, bytes("1980" + "08010100" + "10010200")));
            }
            // Data: 83, its length, then the PDOL values in order; TTQ is the first.
            if (command.length < 8 || command[6] != 16) {
                return sw(0x6700);
            }
            if ((command[7] & 0x20) == 0) {
                return sw(0x6985);
            }
            String track2 = number + "D" + yymm + "2010000000000";
            return ok(tlv(0x77, tlv(0x82, bytes("0020")), tlv(0x57, bytes(track2.length() % 2 == 0 ? track2 : track2 + "F")),
                    tlv(0x5F34, new byte[]{0})));
        }
        if (ins == 0xB2 && selected && !visa) {
            int record = command[2];
            int sfi = (command[3] & 0xFF) >> 3;
            if (sfi == 1 && record == 1) {
                return ok(tlv(0x70, tlv(0x5F20, "CARDHOLDER/TEST".getBytes())));
            }
            if (sfi == 2 && record == 1) {
                return ok(tlv(0x70, tlv(0x5A, bytes(number.length() % 2 == 0 ? number : number + "F")), tlv(0x5F34, new byte[]{0})));
            }
            if (sfi == 2 && record == 2) {
                int day = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2))).lengthOfMonth();
                return ok(tlv(0x70, tlv(0x5F24, bytes(yymm + day))));
            }
        }
        return sw(ins == 0xB2 ? 0x6A83 : 0x6D00);
    }

    private static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : values) {
            out.write(value, 0, value.length);
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            tlv.write(tag >> 8);
        }
        tlv.write(tag & 0xFF);
        tlv.write(out.size());
        tlv.write(out.toByteArray(), 0, out.size());
        return tlv.toByteArray();
    }

    private static byte[] ok(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private static byte[] sw(int statusWord) {
        return new byte[]{(byte) (statusWord >> 8), (byte) statusWord};
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Routes IsoDep.transceive to the card in the field. */
    @Implements(IsoDep.class)
    public static class CardIsoDep extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            return inField.transceive(command);
        }
    }
}
