/*
 * Maps each algorithm to the transformation string passed to Cipher.getInstance.
 */
package com.soldenix.clickmobile.marsupials.Security;

public enum EncryptionAlgorithm {
    RSA_ECB_PKCS1("RSA/ECB/PKCS1Padding");
    String value;
    EncryptionAlgorithm(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
