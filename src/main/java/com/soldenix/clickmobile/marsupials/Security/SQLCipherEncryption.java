/*
 * Provides the app's encrypted SQLCipher database. On first construction it copies a plain
 * database bundled in the assets to the app's database path and converts it in place to an
 * encrypted file. The key is a random UUID. That UUID is itself encrypted by Encryption and stored
 * in SharedPreferences under a name derived from the database name, and open reads it back through
 * getKey. encrypt must have finished before open is called, or getKey throws, and a static lock
 * lets only one constructor at a time check for and copy a file.
 */
package com.soldenix.clickmobile.marsupials.Security;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQLCipherEncryption extends SQLiteOpenHelper implements IDBEncryption<SQLiteDatabase> {

    public static final String DEFAULT_DATABASE_NAME = "ClickMobile.db";
    public static final String DEFAULT_LOG_DATABASE_NAME = "LOG.db";

    private static final Object syncObj = new Object();
    public static final String TAG = "SQLCipherEncryption";

    private File databaseFile;

    private String dbName;

    private Encryption mEncryption;

    /**
     * The copy and encryption run only when no file exists yet at the database path; later
     * constructions reuse the encrypted file.
     */
    public SQLCipherEncryption(Context context, String databaseFile, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, databaseFile, factory, version);
        dbName = databaseFile;
        mEncryption = new Encryption();
        synchronized (syncObj) {
            this.databaseFile = context.getDatabasePath(dbName);
            if (!this.databaseFile.exists()) {
                try {
                    String fullPath =  context.getDatabasePath(dbName).getAbsolutePath();
                    File file = new File(fullPath);
                    file.getParentFile().mkdirs();
                    InputStream response;
                    // Only a name exactly equal to LOG takes the log asset; every other name takes
                    // the main asset.
                    if (databaseFile.equals("LOG")) {
                        response = context.getAssets().open("database/LOG.db");
                    } else {
                        response = context.getAssets().open("database/ClickMobile.db");
                    }
                    OutputStream os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = response.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    os.close();
                    response.close();
                    // Runs after the streams are flushed and closed, so the whole plain file is on
                    // disk before it is exported.
                    encrypt();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A partial or unencrypted copy is removed so the next construction starts over.
                    this.databaseFile.delete();
                }
            }
            syncObj.notify();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // onCreate is empty, so a version change runs no migration here.
        onCreate(db);
    }

    @Override
    public SQLiteDatabase open() throws Exception {
        return SQLiteDatabase.openDatabase(this.databaseFile.getAbsolutePath(), getKey(), null, Context.MODE_PRIVATE);
    }

    @Override
    public void encrypt() throws Exception {
        Context context = ClickMobileApplication.getAppContext();
        File oldFile = context.getDatabasePath(this.dbName);
        if (!oldFile.exists())
            return;
        String key = generateKey();
        // The UUID key is encrypted under the preference name, and its bytes are stored as
        // Arrays.toString text, for example "[12, -3, 40]", which getKey parses back.
        byte[] encyrptedKey = mEncryption.encrypt(getSpKey(), key);
        SharedPreferences prefs = context.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        prefs.edit().putString(getSpKey(), Arrays.toString(encyrptedKey)).apply();
        File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
        // The bundled copy is plain, so it is opened with an empty password.
        SQLiteDatabase existingDB = SQLiteDatabase.openDatabase(oldFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
        // The temporary file is attached with the new key, and sqlcipher_export copies the schema
        // and data into it, giving an encrypted copy.
        existingDB.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), key));
        existingDB.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        existingDB.rawExecSQL("DETACH DATABASE encrypted;");
        // The version is read from the plain file and set on the encrypted copy, so onUpgrade
        // still compares against the same number.
        int version = existingDB.getVersion();
        existingDB.close();
        SQLiteDatabase newDatabase = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), key, null, SQLiteDatabase.OPEN_READWRITE);
        newDatabase.setVersion(version);
        newDatabase.close();

        // The plain file is removed and the encrypted copy takes its path, which is the path open
        // uses.
        oldFile.delete();
        newFile.renameTo(oldFile);
    }

    private String getSpKey() {
        // A duplicated temporary database shares the original's stored key:
        // ClickMobile_DuplicatedDB_temp.db maps to ClickMobile.db.
        return (dbName.contains("_DuplicatedDB_temp")) ? dbName.replace("_DuplicatedDB_temp", "") : dbName;
    }

    @Override
    public String generateKey() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getKey() throws Exception {
        Context context = ClickMobileApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        String key = prefs.getString(getSpKey(), "");
        // An empty value means encrypt has not yet stored a key under this name.
        if (key.isEmpty()){
            throw new Exception("There is no encrypted key for " + getSpKey());
        }
        // Reverses the stored text: "[5, -12]" loses its brackets and splits into "5" and " -12",
        // and each trimmed part parses to one byte.
        String[] stringInputs = key.substring(1, key.length() - 1).split(",");
        byte[] encyrptedKey = new byte[stringInputs.length];
        for (int i = 0; i < encyrptedKey.length; i++) {
            encyrptedKey[i] = Byte.parseByte(stringInputs[i].trim());
        }
        return mEncryption.decrypt(getSpKey(), encyrptedKey);
    }

    public synchronized void close() {
        super.close();
        SQLiteDatabase.releaseMemory();
    }

    protected void finalize() throws Throwable {
        super.finalize();
        mEncryption = null;
    }
}
