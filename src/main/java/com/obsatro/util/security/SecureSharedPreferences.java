/*
 * Wraps two private SharedPreferences files: one holds a random AES key for this installation and
 * the other holds the values. init must run first. It loads or creates the key, hands it to Crypto
 * and only then sets the singleton, so a non-null getInstance means encryption has a key. Plain
 * getters and puts pass straight through, while the encrypted pair stores Base64 cipher text as an
 * ordinary string.
 */
package com.obsatro.util.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Set;

/**
 * The app's private key-value store. Values written with putEncryptedString are kept AES
 * encrypted (see Crypto) with a key made for this installation, and read back with
 * getDecryptedString.
 */
public final class SecureSharedPreferences {

    private static final String PREFERENCES_NAME = "secure_preferences";
    /**
     * Kept apart from the value file, so the key entry is never reached through this store's own
     * getters or editor.
     */
    private static final String KEY_PREFERENCES_NAME = "secure_preferences_key";
    private static final String KEY_ENTRY = "key";
    /**
     * 16 random bytes give an AES-128 key, which Base64 stores as a 24-character string.
     */
    private static final int KEY_LENGTH = 16;

    private static SecureSharedPreferences sInstance;

    private final SharedPreferences mPreferences;

    private SecureSharedPreferences(final SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static void init(final Context context) {
        final SharedPreferences keyStore = context.getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String key = keyStore.getString(KEY_ENTRY, null);
        // Only the first init on an installation creates a key. Later runs reuse the stored key,
        // which encrypted values need in order to be decrypted.
        if (key == null) {
            final byte[] keyBytes = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(keyBytes);
            key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            // commit writes synchronously, so the key is on disk before anything is encrypted with
            // it.
            keyStore.edit().putString(KEY_ENTRY, key).commit();
        }
        Crypto.init(Base64.decode(key, Base64.NO_WRAP));
        sInstance = new SecureSharedPreferences(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    /**
     * @return the store, or null before init
     */
    public static SecureSharedPreferences getInstance() {
        return sInstance;
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(final String key, final int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(final String key, final long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(final String key, final String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return mPreferences.getStringSet(key, defValues);
    }

    /**
     * Reads a value written with Editor.putEncryptedString.
     */
    public String getDecryptedString(final String key, final String defValue) {
        // A value stored with plain putString would also be passed to decryption here. Only a
        // missing key returns defValue without decrypting.
        final String encrypted = mPreferences.getString(key, null);
        return encrypted == null ? defValue : Crypto.decryptAesCbc(encrypted);
    }

    public Editor edit() {
        // Nothing put on the returned Editor is stored until its commit is called.
        return new Editor(mPreferences.edit());
    }

    /**
     * Chainable changes, written by commit.
     */
    public static final class Editor {

        private final SharedPreferences.Editor mEditor;

        private Editor(final SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putBoolean(final String key, final boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        public Editor putInt(final String key, final int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public Editor putLong(final String key, final long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public Editor putString(final String key, final String value) {
            mEditor.putString(key, value);
            return this;
        }

        public Editor putStringSet(final String key, final Set<String> values) {
            mEditor.putStringSet(key, values);
            return this;
        }

        /**
         * Stores the value encrypted; a null value removes the key.
         */
        public Editor putEncryptedString(final String key, final String value) {
            if (value == null) {
                mEditor.remove(key);
            } else {
                // Encrypted when it is put, with the key current at that time. Each put draws a
                // new IV, so the stored text changes even when the value does not.
                mEditor.putString(key, Crypto.encryptAesCbc(value));
            }
            return this;
        }

        public Editor remove(final String key) {
            mEditor.remove(key);
            return this;
        }

        public boolean commit() {
            // Returns the platform's result, which is false when the write to disk failed.
            return mEditor.commit();
        }
    }
}
