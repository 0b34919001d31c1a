/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. The real library's native code is
 * built for Android's libc and cannot load on the build machine's JVM, so this class hands every call
 * on to Android's own SQLite (which Robolectric runs). It does not encrypt: the passwords are taken
 * and ignored, and sqlcipher_export is carried out as a plain copy of the schema and the rows.
 * Only the members that the app calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance wraps one Android database handle and forwards every call to it unchanged, except
 * openDatabase and rawExecSQL.
 */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH_WITH_KEY =
            Pattern.compile("(?is)\\s*(ATTACH\\s+DATABASE\\s+'[^']*'\\s+AS\\s+\\w+)\\s+KEY\\s+'[^']*'\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\('(\\w+)'\\)\\s*;?\\s*");

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The real call loads the native libraries; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    /** The real call trims SQLCipher's page caches; Android's SQLite manages its own. */
    public static void releaseMemory() {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        // This stub always adds CREATE_IF_NECESSARY and ignores the factory, so a missing file is
        // created whatever flags are passed. SQLCipher throws instead when the file is absent and
        // that flag is not set.
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                flags | CREATE_IF_NECESSARY));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** Runs SQLCipher's own statements (ATTACH ... KEY, sqlcipher_export) without the encryption. */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            exportTo(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    private void exportTo(String schema) {
        // As SQLCipher's export, the copy keeps the database's auto_vacuum mode (set before its tables).
        try (Cursor c = db.rawQuery("PRAGMA main.auto_vacuum", null)) {
            c.moveToFirst();
            db.execSQL("PRAGMA " + schema + ".auto_vacuum = " + c.getInt(0));
        }
        List<String[]> objects = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL "
                + "AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC", null)) {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        for (String[] object : objects) {
            String create = object[2].replaceFirst("(?i)^(CREATE\\s+(UNIQUE\\s+)?(TABLE|INDEX|VIEW|TRIGGER)\\s+)(IF\\s+NOT\\s+EXISTS\\s+)?",
                    "$1" + schema + ".");
            db.execSQL(create);
            if (object[0].equals("table")) {
                db.execSQL("INSERT INTO " + schema + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
            }
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
