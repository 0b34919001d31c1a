/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see SQLiteDatabase beside it):
 * the base class the app's helpers extend. The app opens its databases itself through
 * SQLiteDatabase.openDatabase, so this keeps the lifecycle calls and nothing more.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    protected SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Closes nothing here, unlike SQLCipher's helper.
     */
    public synchronized void close() {
    }
}
