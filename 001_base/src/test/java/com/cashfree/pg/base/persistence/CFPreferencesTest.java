package com.cashfree.pg.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CFPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndReadsBackWhereTheKeyStoreIsMissing() {
        IPreferences preferences = new CFPreferences(context, "cf_test").getPreferences();
        // Robolectric has no AndroidKeyStore, so the encrypted store fails and the encoded one serves.
        assertTrue(preferences instanceof EncodedPreferences);
        preferences.putString("token", "session_1");
        preferences.putString("mode", "upi");
        assertEquals("session_1", new CFPreferences(context, "cf_test").getPreferences().getString("token"));
        preferences.clearKeys(new String[]{"token"});
        assertEquals("", preferences.getString("token"));
        assertEquals("upi", preferences.getString("mode"));
    }

    @Test
    public void encryptsWithAKeyStoreUnlessTheManifestOptsOut() {
        Security.addProvider(new TestKeyStoreProvider());
        try {
            IPreferences preferences = new CFPreferences(context, "cf_secure").getPreferences();
            assertTrue(preferences instanceof EncryptedPreference);
            preferences.putString("token", "session_2");
            assertEquals("session_2", new CFPreferences(context, "cf_secure").getPreferences().getString("token"));
            String stored = (String) context.getSharedPreferences("cf_secure_encrypted", Context.MODE_PRIVATE).getAll().values().iterator().next();
            assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP)).contains("session_2"));
            assertEquals("", preferences.getString("missing"));

            Bundle metaData = new Bundle();
            metaData.putBoolean("cashfree_pg_core_encrypt_pref_enabled", false);
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
            assertTrue(new CFPreferences(context, "cf_secure").getPreferences() instanceof EncodedPreferences);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /** Stands in for the device's AndroidKeyStore: AES keys kept in memory by alias. */
    public static final class TestKeyStoreProvider extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        TestKeyStoreProvider() {
            super("AndroidKeyStore", 1.0, "test key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) {}
            @Override protected void engineInit(int keySize, SecureRandom random) {}
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public void engineLoad(InputStream stream, char[] password) {}
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
            @Override public void engineDeleteEntry(String alias) {}
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) {}
        }
    }

    @Test
    public void storedFormIsShuffledUrlSafeBase64() {
        new EncodedPreferences(context, "cf_form").putString("key", "value");
        SharedPreferences raw = context.getSharedPreferences("cf_form", Context.MODE_PRIVATE);
        // Base64 "a2V5\n": the rest after two characters reversed, then those two characters.
        assertEquals("\n=UWdsFdm", raw.getString("\n5Va2", null));
    }
}
