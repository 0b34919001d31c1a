/*
 * Opens an SQLite database through the platform helper without defining any schema. Creation does
 * nothing, upgrade reruns that empty creation, and downgrade routes to upgrade, so a version
 * change alters no tables.
 */
package com.soldenix.clickmobile.marsupials.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClickMobileSQLiteOpenHelper extends SQLiteOpenHelper {

    public ClickMobileSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context,  name,  factory,  version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces the platform default, which throws when the stored version is
        // higher.
        onUpgrade(db, oldVersion ,newVersion);
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
}
