/*
 * Encrypts and decrypts short strings with AES/GCM under a named secret key in the Android key
 * store, creating the key on first use. encrypt packs a length byte, the IV the cipher picked and
 * the cipher text into one buffer and Base64-encodes it without line breaks; decrypt reads the
 * same layout back in that order. Both methods go through key, so the first call with a new alias
 * generates the key and later calls reuse it.
 */
package org.zenvovel.pdf;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts short strings with an AES key kept in the Android key store under the given alias; the
 * key is created on first use. The result is Base64 text of the IV length, the IV and the
 * AES/GCM cipher text. Any failure (no key store, a changed key, damaged data) throws.
 */
final class KeyStoreCipher {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH_BITS = 128;

    private KeyStoreCipher() {
    }

    private static SecretKey key(String alias) throws GeneralSecurityException, java.io.IOException {
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // A key store must be loaded before its entries can be read; the AndroidKeyStore type
        // takes null here.
        keyStore.load(null);
        final KeyStore.Entry entry = keyStore.getEntry(alias, null);
        // An existing secret key under the alias is reused, so data encrypted earlier stays
        // readable.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is restricted to GCM with no padding, which matches TRANSFORMATION; any other
        // mode would be refused by the key store.
        generator.init(KeyGenSpecs.keyGenBuilder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static String encrypt(Context context, String text, String alias) throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher chooses a fresh random one for every call, and it has to
        // be stored with the result.
        cipher.init(Cipher.ENCRYPT_MODE, key(alias));
        final byte[] iv = cipher.getIV();
        final byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        final ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + encrypted.length);
        // The IV length fits one byte; decrypt reads it back unsigned, so lengths from 0 to 255
        // survive the round trip.
        buffer.put((byte) iv.length).put(iv).put(encrypted);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    static String decrypt(Context context, String data, String alias) throws Exception {
        final ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(data, Base64.NO_WRAP));
        // The & 0xff turns the signed byte into 0 to 255. Empty or too short data makes buffer.get
        // throw a BufferUnderflowException.
        final byte[] iv = new byte[buffer.get() & 0xff];
        buffer.get(iv);
        final byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(alias), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        // doFinal checks the 128-bit GCM tag, so a wrong key or any changed byte throws instead of
        // returning text.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
