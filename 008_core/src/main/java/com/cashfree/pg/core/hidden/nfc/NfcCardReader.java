package com.cashfree.pg.core.hidden.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.cashfree.pg.core.hidden.nfc.NfcCardResponse.CardScheme;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse.EmvCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the card number, expiry and scheme of a contactless EMV card, the way a terminal starts a
 * payment: SELECT the payment directory (PPSE), SELECT each application it lists, GET PROCESSING
 * OPTIONS, then READ RECORD over the files the card names, until the number and expiry are found.
 * Nothing is written to the card and no cryptogram is kept.
 */
public class NfcCardReader {

    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    // Terminal data the card may ask for in its PDOL: qualifiers for a contactless EMV reader
    // with online PIN, signature and device CVM, and India as country and currency. Any other
    // asked-for value is sent as zeros.
    private static final Map<Integer, byte[]> TERMINAL_DATA = new HashMap<>();

    static {
        TERMINAL_DATA.put(0x9F66, new byte[]{0x36, 0x00, 0x40, 0x00});
        TERMINAL_DATA.put(0x9F1A, new byte[]{0x03, 0x56});
        TERMINAL_DATA.put(0x5F2A, new byte[]{0x03, 0x56});
    }

    public NfcCardReader() {
    }

    /**
     * Returns null for a tag that does not speak ISO 7816-4 (IsoDep); otherwise a response whose
     * EMV card is null when the read failed.
     */
    public NfcCardResponse readCard(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return null;
        }
        EmvCard emvCard = null;
        try {
            isoDep.connect();
            emvCard = readEmvCard(isoDep);
        } catch (IOException e) {
            // The card left the field before the read finished.
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
        return new NfcCardResponse(emvCard);
    }

    private EmvCard readEmvCard(IsoDep isoDep) throws IOException {
        byte[] directory = send(isoDep, select(PPSE));
        if (directory == null) {
            return null;
        }
        // Each application entry (tag 61) of the directory names its AID in tag 4F.
        for (byte[] aid : findAll(directory, 0x4F)) {
            byte[] fci = send(isoDep, select(aid));
            if (fci == null) {
                continue;
            }
            EmvCard emvCard = readApplication(isoDep, fci, CardScheme.fromAid(hex(aid)));
            if (emvCard != null) {
                return emvCard;
            }
        }
        return null;
    }

    /**
     * The number and expiry may come in the GPO answer itself or in any record the AFL lists,
     * possibly in different records, so every answer is kept and searched together.
     */
    private EmvCard readApplication(IsoDep isoDep, byte[] fci, CardScheme scheme) throws IOException {
        byte[] gpo = send(isoDep, getProcessingOptions(find(fci, 0x9F38)));
        if (gpo == null) {
            return null;
        }
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        answers.write(gpo);
        EmvCard emvCard = cardFrom(answers.toByteArray(), scheme);
        // The AFL is tag 94 of a format 2 answer (template 77), or follows the 2-byte AIP in
        // tag 80 of a format 1 answer. Each 4-byte entry: SFI << 3, first record, last record,
        // records used for offline authentication.
        byte[] afl = find(gpo, 0x94);
        byte[] format1 = find(gpo, 0x80);
        if (afl == null && format1 != null && format1.length > 2) {
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        }
        for (int i = 0; emvCard == null && afl != null && i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1] & 0xFF; emvCard == null && record <= (afl[i + 2] & 0xFF); record++) {
                byte[] data = send(isoDep, new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((afl[i] & 0xF8) | 0x04), 0x00});
                if (data != null) {
                    answers.write(data);
                    emvCard = cardFrom(answers.toByteArray(), scheme);
                }
            }
        }
        return emvCard;
    }

    /**
     * Takes the number from tag 5A and the expiry (YYMMDD) from tag 5F24, or both from the
     * track 2 equivalent data (tag 57: number, separator D, YYMM, service code...).
     */
    private static EmvCard cardFrom(byte[] data, CardScheme scheme) {
        byte[] pan = find(data, 0x5A);
        byte[] expiry = find(data, 0x5F24);
        byte[] track2 = find(data, 0x57);
        String number;
        String yymm;
        if (pan != null && expiry != null) {
            number = hex(pan);
            yymm = hex(expiry).substring(0, 4);
        } else if (track2 != null && hex(track2).indexOf('D') > 0) {
            String track = hex(track2);
            number = track.substring(0, track.indexOf('D'));
            yymm = track.substring(track.indexOf('D') + 1, track.indexOf('D') + 5);
        } else {
            return null;
        }
        // An odd-length number is padded with a trailing F nibble.
        number = number.replace("F", "");
        return new EmvCard(scheme, number, yymm.substring(2, 4) + "/" + yymm.substring(0, 2));
    }

    private static byte[] select(byte[] name) {
        byte[] command = new byte[name.length + 6];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[4] = (byte) name.length;
        System.arraycopy(name, 0, command, 5, name.length);
        return command;
    }

    /**
     * Fills the card's PDOL (a list of tags and lengths, no values) with terminal data, in the
     * order asked, inside tag 83. Without a PDOL the data is empty.
     */
    private static byte[] getProcessingOptions(byte[] pdol) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; pdol != null && i < pdol.length; ) {
            int tag = pdol[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (pdol[i] & 0xFF);
                } while ((pdol[i++] & 0x80) != 0);
            }
            byte[] value = new byte[pdol[i++] & 0xFF];
            byte[] known = TERMINAL_DATA.get(tag);
            if (known != null) {
                System.arraycopy(known, 0, value, 0, Math.min(known.length, value.length));
            } else if (tag == 0x9F37) {
                // The unpredictable number.
                new SecureRandom().nextBytes(value);
            }
            data.write(value, 0, value.length);
        }
        byte[] command = new byte[data.size() + 8];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0xA8;
        command[4] = (byte) (data.size() + 2);
        command[5] = (byte) 0x83;
        command[6] = (byte) data.size();
        System.arraycopy(data.toByteArray(), 0, command, 7, data.size());
        return command;
    }

    /**
     * Returns the answer without its status word, or null unless the status is 9000 (success).
     */
    private static byte[] send(IsoDep isoDep, byte[] command) throws IOException {
        byte[] answer = isoDep.transceive(command);
        int length = answer.length;
        if (length < 2 || answer[length - 2] != (byte) 0x90 || answer[length - 1] != 0x00) {
            return null;
        }
        return Arrays.copyOf(answer, length - 2);
    }

    private static byte[] find(byte[] data, int tag) {
        List<byte[]> values = findAll(data, tag);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<byte[]> findAll(byte[] data, int tag) {
        List<byte[]> values = new ArrayList<>();
        collect(data, 0, data.length, tag, values);
        return values;
    }

    /**
     * Walks BER-TLV data: a tag of one byte, or more when its low five bits are all set (each
     * further byte with bit 8 set announces another); a length of one byte, or 0x81/0x82
     * followed by one or two length bytes. Constructed tags (bit 6 of the first byte) are
     * searched inside. 00 and FF bytes between objects are padding.
     */
    private static void collect(byte[] data, int from, int to, int wanted, List<byte[]> values) {
        int i = from;
        while (i < to) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            boolean constructed = (data[i] & 0x20) != 0;
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int bytes = length & 0x7F;
                length = 0;
                while (bytes-- > 0) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > to) {
                return;
            }
            if (tag == wanted) {
                values.add(Arrays.copyOfRange(data, i, i + length));
            } else if (constructed) {
                collect(data, i, i + length, wanted, values);
            }
            i += length;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
