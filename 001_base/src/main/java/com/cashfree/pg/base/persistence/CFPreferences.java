package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.os.Build;

public final class CFPreferences {

    private IPreferences preferences;

    public CFPreferences(Context context, String uniqueKey) {
        // Encrypted storage is tried only on API 23 and later. Any failure there falls back to
        // encoded storage under the same uniqueKey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                preferences = new EncryptedPreference(context, uniqueKey);
            } catch (Exception e) {
                preferences = new EncodedPreferences(context, uniqueKey);
            }
        } else {
            preferences = new EncodedPreferences(context, uniqueKey);
        }
    }

    public IPreferences getPreferences() {
        return preferences;
    }
}
