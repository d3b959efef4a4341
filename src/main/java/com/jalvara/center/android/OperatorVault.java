/*
 * Supplies the 32-byte operator key, which is kept on disk only in wrapped form. An AES-256-GCM
 * key held in the Android Keystore under ALIAS encrypts it into operator-wrap.key as nonce,
 * ciphertext and tag. open unwraps the existing file, or else generates and stores a new key, so a
 * file that cannot be unwrapped is replaced and the earlier key is not recovered.
 */
package com.jalvara.center.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class OperatorVault {
    private static final String ALIAS = "jalvara-center-operator";
    private static final int NONCE_BYTES = 12;
    private static final int KEY_BYTES = 32;
    private static final int TAG_BITS = 128;

    private OperatorVault() {
    }

    /**
     * Synchronized so two callers cannot each create and write a different key.
     */
    static synchronized byte[] open(File dataRoot)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey keyEncryptionKey = (SecretKey) store.getKey(ALIAS, null);
        if (keyEncryptionKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keyEncryptionKey = generator.generateKey();
        }

        AtomicFile file = new AtomicFile(new File(dataRoot, "operator-wrap.key"));
        try {
            byte[] wrapped = file.readFully();
            // A valid file is exactly 12 + 32 + 16 = 60 bytes. Decryption starts after the 12-byte
            // nonce and yields the 32-byte key, and any other length falls through to
            // regeneration.
            if (wrapped.length == NONCE_BYTES + KEY_BYTES + TAG_BITS / 8) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keyEncryptionKey,
                        new GCMParameterSpec(TAG_BITS, wrapped, 0, NONCE_BYTES));
                return cipher.doFinal(wrapped, NONCE_BYTES, wrapped.length - NONCE_BYTES);
            }
        } catch (FileNotFoundException | AEADBadTagException ignored) {
            // Missing, malformed or undecryptable wrap file: a fresh secret is created below.
        }

        byte[] operatorKey = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(operatorKey);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a random nonce, which is read back with getIV and
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        byte[] nonce = cipher.getIV();
        if (nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("Unexpected session key nonce length");
        }
        byte[] ciphertext = cipher.doFinal(operatorKey);
        // AtomicFile puts the new contents in place only at finishWrite; failWrite drops the
        // partial write and keeps the earlier file.
        FileOutputStream output = file.startWrite();
        try {
            output.write(nonce);
            output.write(ciphertext);
            file.finishWrite(output);
            return operatorKey;
        } catch (IOException exception) {
            file.failWrite(output);
            throw exception;
        }
    }
}
