/*
 * Stores strings in private SharedPreferences, with both keys and values encoded by the same
 * reversible scheme. Each string is Base64-encoded (URL-safe) from its default-charset bytes and
 * then reordered. Reads encode the key the same way and undo the reordering on the stored value.
 * Writes use apply, which is asynchronous, while every removal uses commit and blocks until
 * written.
 */
package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class EncodedPreferences implements IPreferences {

    private final SharedPreferences sharedPreferences;

    public EncodedPreferences(Context context, String preferenceName) {
        sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        // Key and value must be non-null, since encode calls getBytes on them.
        editor.putString(encode(key), encode(value));
        editor.apply();
    }

    @Override
    public String getString(String key) {
        // A missing key yields "" rather than null, because decode maps null to "".
        return decode(sharedPreferences.getString(encode(key), null));
    }

    @Override
    public void clearAll() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.commit();
    }

    @Override
    public void clearKey(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(encode(key));
        editor.commit();
    }

    @Override
    public void clearKeys(String[] keys) {
        SharedPreferences.Editor editor = getEditor();
        for (String key : keys) {
            editor.remove(encode(key));
        }
        editor.commit();
    }


    // Encode
    private String encode(String value) {
        String encodedString = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE);
        // Encodings shorter than 3 characters are stored unchanged, because the reordering would
        // leave them the same.
        if (encodedString.length() < 3) {
            return encodedString;
        }
        // Moves the first two characters to the end and reverses the rest. For example, encoded
        // text ABCDE is stored as EDCAB.
        return new StringBuilder(encodedString.substring(2)).reverse() + encodedString.substring(0, 2);
    }

    private String decode(String encodedString) {
        if (encodedString == null) {
            return "";
        }
        if (encodedString.length() < 3) {
            return new String(
                    Base64.decode(encodedString, Base64.URL_SAFE));
        }
        // Undoes encode by taking the last two characters back to the front and un-reversing the
        // rest. For example, EDCAB becomes AB followed by CDE, which gives ABCDE.
        String preparedString = encodedString.substring(encodedString.length() - 2) + new StringBuilder(encodedString.substring(0, encodedString.length() - 2)).reverse().toString();
        return new String(
                Base64.decode(preparedString,
                        Base64.URL_SAFE));
    }


}
