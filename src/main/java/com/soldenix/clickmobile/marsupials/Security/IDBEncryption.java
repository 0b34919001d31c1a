/*
 * Contract to encrypt, open and close a database typed by the connection parameter.
 */
package com.soldenix.clickmobile.marsupials.Security;

public interface IDBEncryption<DBConnection> {
    void encrypt() throws Exception;
    DBConnection open() throws Exception;
    void close();
    String generateKey();
    String getKey() throws Exception;
}
