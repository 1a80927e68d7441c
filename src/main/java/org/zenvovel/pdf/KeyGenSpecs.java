/*
 * Returns a key-generation spec builder for the given alias and purpose flags, with no other
 * options set.
 */
package org.zenvovel.pdf;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder keyGenBuilder(String keyStoreAlias, int mode) {
        return new KeyGenParameterSpec.Builder(keyStoreAlias, mode);
    }
}
