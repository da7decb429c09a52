package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class EncodedPreferences implements IPreferences {
    private final SharedPreferences sharedPreferences;

    public EncodedPreferences(Context context, String storeName) {
        this.sharedPreferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return this.sharedPreferences.edit();
    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(encode(key), encode(value));
        // Writes asynchronously. The clear methods use commit, which writes synchronously.
        editor.apply();
    }

    @Override
    public String getString(String key) {
        // The key is encoded the same way so lookups match. A missing key yields null.
        return decode(this.sharedPreferences.getString(encode(key), null));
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
        // All keys are removed in one synchronous write.
        editor.commit();
    }

    // URL-safe Base64, then the part after the first two characters reversed, followed by those two characters
    private String encode(String value) {
        // A null value throws here. Bytes use the platform default charset, as decode does.
        String encodedString = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE);
        // Encoding keeps the length, so decode sees the same under-3 case and skips the shuffle.
        if (encodedString.length() < 3) {
            return encodedString;
        }
        // For example, Base64 "ABCDEF" becomes "FEDCAB".
        encodedString =  new StringBuilder(encodedString.substring(2)).reverse() + encodedString.substring(0, 2);
        return encodedString;
    }

    // Reverses encode: moves the last two characters back to the front and un-reverses the rest
    private String decode(String encodedString) {
        if (encodedString == null) {
            return null;
        }
        if (encodedString.length() < 3) {
            return new String(Base64.decode(encodedString, Base64.URL_SAFE));
        }
        // For example, "FEDCAB" becomes "ABCDEF" before decoding.
        encodedString = encodedString.substring(encodedString.length() - 2) + new StringBuilder(encodedString.substring(0, encodedString.length() - 2)).reverse();
        return new String(Base64.decode(encodedString, Base64.URL_SAFE));
    }
}
