/*
 * Creates, deletes and reads keys by alias; Encryption calls createKey before each encryption and
 * getPrivateKey to decrypt.
 */
package com.soldenix.clickmobile.marsupials.Security;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface IKeyStore {
    void createKey(String keyAlias, EncryptionAlgorithm algo) throws Exception;
    void deleteKey(String keyAlias) throws Exception;
    PrivateKey getPrivateKey(String text) throws Exception;
    PublicKey getPublicKey(String text) throws Exception;
}
