/*
 * Creates, deletes and looks up RSA key pairs by alias in the Android Keystore provider. Every
 * operation opens and loads its own KeyStore instance, so no state is kept between calls. Key
 * creation does nothing when the alias already exists. Key lookups print any failure and return
 * null rather than throwing.
 */
package com.soldenix.clickmobile.marsupials.Security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

public class AndroidKeyStore implements IKeyStore {

    private static final String TAG = "AndroidKeyStoreProvider";
    private static final String PROVIDER = "AndroidKeyStore";

    /**
     * The Android Keystore takes no input stream or password, but load must still be called before
     * the store can be queried.
     */
    private java.security.KeyStore getKeyStore() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        return keyStore;
    }

    @Override
    public void createKey(String keyAlias, EncryptionAlgorithm algo) throws Exception {
        try {
            java.security.KeyStore keyStore = getKeyStore();
            // When the alias exists, the method returns at once without checking algo. An existing
            // key is kept even if it was made with other settings.
            if (!keyStore.containsAlias(keyAlias)) {
                // Create new key if needed
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                switch (algo)
                {
                    case RSA_ECB_PKCS1:
                        builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB);
                        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                        break;
                    default:
                        // Any algorithm other than RSA_ECB_PKCS1 fails here, before anything is
                        // generated, so no entry is created.
                        throw new NoSuchAlgorithmException();
                }

                kpg.initialize(builder.build());
                // Generating the pair stores it under keyAlias inside the keystore, which is why
                // the returned KeyPair is not kept.
                kpg.generateKeyPair();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and the exception is rethrown, so callers still see the
            // failure.
            throw e;
        }
    }

    @Override
    public void deleteKey(String keyAlias) throws Exception {
        getKeyStore().deleteEntry(keyAlias);
    }

    @Override
    public PrivateKey getPrivateKey(String keyAlias) {
        try {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            // The key password is null. An unknown alias gives a null key, so the method returns
            // null.
            return (PrivateKey) keyStore.getKey(keyAlias, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public PublicKey getPublicKey(String keyAlias) {
        try {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            // The public key comes from the certificate the keystore keeps with the pair. An
            // unknown alias makes getCertificate return null, and the resulting exception is
            // caught, so the method returns null.
            return keyStore.getCertificate(keyAlias).getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
