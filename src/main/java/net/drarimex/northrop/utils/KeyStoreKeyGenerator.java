package net.drarimex.northrop.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Loads the AES key kept under an alias in a key store file in the app's files dir, or makes and
 * stores one on first use. A file is used rather than the AndroidKeyStore, which Robolectric
 * lacks. The type is the platform default (PKCS12 on the JVM, BKS on devices), both of which hold
 * secret keys.
 */
public class KeyStoreKeyGenerator {

    private final Context context;
    private final String alias;

    private KeyStoreKeyGenerator(Context context, String alias) {
        this.context = context;
        this.alias = alias;
    }

    public static KeyStoreKeyGenerator get(Context context, String alias) {
        return new KeyStoreKeyGenerator(context, alias);
    }

    public SecretKey loadOrGenerateKeys() throws GeneralSecurityException, IOException {
        File file = new File(context.getFilesDir(), alias + ".keystore");
        char[] password = alias.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // An absent file starts an empty store
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
        } else {
            keyStore.load(null, password);
        }

        Key key = keyStore.getKey(alias, password);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }

        // No key yet: make a 256-bit AES key and write the store back
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey secretKey = generator.generateKey();
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey),
                new KeyStore.PasswordProtection(password));
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
        return secretKey;
    }
}
