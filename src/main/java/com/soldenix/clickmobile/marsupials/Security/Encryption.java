/*
 * Hashes strings to SHA-256 hex and does RSA encryption and decryption with keys held by alias in
 * a key store, an AndroidKeyStore built in the constructor; decrypt must be given the alias that
 * encrypt used.
 */
package com.soldenix.clickmobile.marsupials.Security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Formatter;

import javax.crypto.Cipher;

public class Encryption {
    private IKeyStore keyStore;

    public Encryption() {
        this.keyStore = new AndroidKeyStore();
    }

    public String toSha256(String base) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes());

            return bytesToHexString(digest.digest());

    }

    private static String bytesToHexString(byte[] input)
    {
        StringBuilder context = new StringBuilder(input.length);
        Formatter formatter = new Formatter(context);
        for (byte b : input) {
            // Each byte is appended in lowercase hex, with no separator between bytes.
            formatter.format("%x", b);
        }

        return context.toString();
    }

    public byte[] encrypt (String alias, String text) throws Exception {
        // Asks the store to create the alias's key on every call, before its public key is read.
        keyStore.createKey(alias, EncryptionAlgorithm.RSA_ECB_PKCS1);
        PublicKey publicKey = keyStore.getPublicKey(alias);
        Cipher cipher = Cipher.getInstance(EncryptionAlgorithm.RSA_ECB_PKCS1.getValue());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS#1 padding, text longer than the key's modulus size minus 11 bytes makes
        // doFinal throw.
        return cipher.doFinal(text.getBytes());
    }

    public String decrypt (String alias, byte[] encryptText) throws Exception {
        PrivateKey privateKey = keyStore.getPrivateKey(alias);
        Cipher output = Cipher.getInstance(EncryptionAlgorithm.RSA_ECB_PKCS1.getValue());
        output.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] clearText = output.doFinal(encryptText);
        // Decoded with the platform default charset, matching getBytes in encrypt.
        return new String(clearText);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        keyStore = null;
    }
}
