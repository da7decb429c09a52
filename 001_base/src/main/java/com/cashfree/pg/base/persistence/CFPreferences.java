/*
 * Picks the storage backend once, at construction. The app manifest's meta-data can turn
 * encryption off with the shown boolean key, and encryption stays on if the key is absent or the
 * lookup throws. EncryptedPreference is used only on API level 23 (M) or higher with the flag on.
 * In every other case, including when building it throws, EncodedPreferences is used.
 */
package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public final class CFPreferences {

    private IPreferences preferences;

    public CFPreferences(Context context, String preferenceName) {

        boolean encryptedPrefEnabled = true;

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            encryptedPrefEnabled = bundle.getBoolean("cashfree_pg_core_encrypt_pref_enabled", true);
        } catch (Exception e) {
            // An unknown package, or no meta-data at all (a null bundle), keeps the default.
        }
        // A failure while building the encrypted store is not passed to the caller. It silently
        // falls back to the encoded store under the same preference name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (encryptedPrefEnabled) {
                    preferences = new EncryptedPreference(context, preferenceName);
                } else {
                    preferences = new EncodedPreferences(context, preferenceName);
                }
            } catch (Exception e) {
                preferences = new EncodedPreferences(context, preferenceName);
            }
        } else {
            preferences = new EncodedPreferences(context, preferenceName);
        }
    }

    public IPreferences getPreferences() {
        return preferences;
    }
}
