package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The EncodedPreferences handle Shared Preference data storing and retrieval.
 * Keys and values are base64 encoded and shuffled before they are stored.
 */
public final class EncodedPreferences {

    private final SharedPreferences sharedPreferences;

    public EncodedPreferences(Context context, String preferenceName) {
        sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    public void putString(String key, String value) {

        SharedPreferences.Editor editor = getEditor();
        editor.putString(encode(key), encode(value));
        editor.apply();
    }

    public String getString(String key) {

        String retrievedStringValue = sharedPreferences.getString(encode(key), null);
        return decode(retrievedStringValue);
    }

    public void clearAll() {

        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        // Clearing uses synchronous commit, unlike putString's apply, which returns before the
        // write reaches disk.
        editor.commit();
    }

    public void clearKey(String key) {

        SharedPreferences.Editor editor = getEditor();
        editor.remove(encode(key));
        editor.commit();
    }

    public void clearKeys(String[] keys) {

        SharedPreferences.Editor editor = getEditor();

        // All removals go into one editor and one commit.
        for (String currKey : keys) {
            editor.remove(encode(currKey));
        }

        editor.commit();
    }

    /**
     * Deterministic, so a key always maps to the same stored name; "abcdef" is stored as "fedcab".
     */
    private String encode(String simpleData) {

        // getBytes uses the platform default charset, and decode rebuilds the string with the same
        // one; a null key or value throws here.
        String base64Data = android.util.Base64.encodeToString(simpleData.getBytes(), android.util.Base64.URL_SAFE);

        // Output under three characters is stored unshuffled; decode uses the same threshold, so
        // the two must change together.
        if (base64Data.length() < 3) {
            return base64Data;
        }

        // Reverse everything after the first two characters and move those two to the end
        return new StringBuilder()
                .append(base64Data.substring(2))
                .reverse()
                .append(base64Data.substring(0, 2))
                .toString();
    }

    private String decode(String encodedData) {

        if (encodedData == null) {
            return null;
        }

        if (encodedData.length() < 3) {
            return new String(android.util.Base64.decode(encodedData, android.util.Base64.URL_SAFE));
        }

        // Undo the shuffle done in encode before base64 decoding
        encodedData = encodedData.substring(encodedData.length() - 2) + new StringBuilder(encodedData.substring(0, encodedData.length() - 2)).reverse().toString();

        return new String(android.util.Base64.decode(encodedData, android.util.Base64.URL_SAFE));
    }
}
