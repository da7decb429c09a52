/*
 * A string key-value store contract, with single-key, batch and full removal.
 */
package com.cashfree.pg.base.persistence;

public interface IPreferences {
    void putString(String key, String value);

    String getString(String key);

    void clearAll();

    void clearKey(String key);

    void clearKeys(String[] keys);
}
