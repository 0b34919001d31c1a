/*
 * Implements IDBManager so that no operation touches a database: every method, whatever its
 * arguments, reports a new UserLoggedOutException through the callback's onError. Nothing is
 * stored in the class, so calls can come in any order and repeated calls behave the same. A null
 * callback turns any call into a silent no-op, and no method throws to its caller or returns a
 * value. Callers waiting for a Cursor, a row list or a count only ever reach their error path.
 */
package com.soldenix.clickmobile.marsupials.Database

import android.database.Cursor
import android.util.Pair

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.exceptions.UserLoggedOutException

import java.util.ArrayList
import java.util.HashMap

/**
 * Can stand in wherever an IDBManager is expected, so callers need no separate logged-out check
 * before issuing queries.
 */
class UserUnAuthorizedDbManager : IDBManager {
    override fun InsertDataAsBulk(
        tableName: String?,
        objectsWithColumnsValue: ArrayList<HashMap<String, Pair<*, SQLiteDB.DataType>>>?,
        callback: ICallback<Cursor>?
    ) {
        // The exception goes only to the callback; without this null check the call would fail
        // with a NullPointerException instead of doing nothing.
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun InsertData(
        tableName: String?,
        columnsWithValue: HashMap<String, Pair<*, SQLiteDB.DataType>>?,
        callback: ICallback<Cursor>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * This overload takes join clauses, but they are ignored like every other argument; all four
     * SelectData overloads end in the same onError.
     */
    override fun SelectData(
        tableName: String?,
        columnsList: ArrayList<String>?,
        whereList: ArrayList<*>?,
        joins: ArrayList<String>?,
        orderByList: HashMap<String, QueryObject.QueryOrderByType>?,
        callback: ICallback<ArrayList<HashMap<String, String>>>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun SelectData(
        tableName: String?,
        columnsList: ArrayList<String>?,
        whereList: ArrayList<*>?,
        orderByList: HashMap<String, QueryObject.QueryOrderByType>?,
        callback: ICallback<ArrayList<HashMap<String, String>>>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun SelectData(
        tableName: String?,
        columnsList: ArrayList<String>?,
        whereList: ArrayList<*>?,
        orderByList: HashMap<String, QueryObject.QueryOrderByType>?,
        groupBy: ArrayList<String>?,
        callback: ICallback<ArrayList<HashMap<String, String>>>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * offset and limit are plain Ints, and even zero or negative values lead to the same error
     * rather than a validation failure.
     */
    override fun SelectData(
        tableName: String?,
        columnsList: ArrayList<String>?,
        whereList: ArrayList<*>?,
        orderByList: HashMap<String, QueryObject.QueryOrderByType>?,
        offset: Int,
        limit: Int,
        callback: ICallback<ArrayList<HashMap<String, String>>>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun DeleteData(
        tableName: String?,
        whereList: ArrayList<*>?,
        callback: ICallback<Int>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * This overload takes a raw where clause with its arguments; the ?. operator here does the
     * same as the explicit null checks in the other methods.
     */
    override fun DeleteData(tableName: String?, whereClause: String?, whereArgs: Array<String>?, callback: ICallback<Int>?) {
        callback?.onError(UserLoggedOutException())
    }

    override fun UpgradeDB(scriptsList: ArrayList<String>?, callback: ICallback<Cursor>?) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * Schema changes are rejected the same way as data changes, so no table is altered.
     */
    override fun ChangeTable(
        tableName: String?,
        columnsWithTypes: HashMap<String, SQLiteDB.DataType>?,
        callback: ICallback<Cursor>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * The callback here is named iCallback and reports an Int, but it gets the same error and no
     * count.
     */
    override fun InsertBulkDataWithChangeSet(
        tableName: String?,
        collectionId: String?,
        changeSetData: ArrayList<HashMap<Any, Any>>?,
        changeSetColumnName: String?,
        iCallback: ICallback<Int>?
    ) {
        if (iCallback != null)
            iCallback.onError(UserLoggedOutException())
    }

    override fun DropTable(tableName: String?, callback: ICallback<Cursor>?) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    /**
     * Closing also reports an error rather than success, so a caller that treats onError as
     * failure will see a failed close.
     */
    override fun CloseDB(callback: ICallback<Cursor>?) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun CreateTable(
        tableName: String?,
        columnsWithTypes: HashMap<String, SQLiteDB.DataType>?,
        callback: ICallback<Cursor>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())

    }

    /**
     * No row count is ever delivered, not even zero.
     */
    override fun SelectRowCount(
        tableName: String?,
        whereList: ArrayList<*>?,
        callback: ICallback<Int>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }

    override fun UpdateData(
        tableName: String?,
        columnsWithValue: HashMap<String, Pair<*, SQLiteDB.DataType>>?,
        whereList: ArrayList<*>?,
        callback: ICallback<Cursor>?
    ) {
        if (callback != null)
            callback.onError(UserLoggedOutException())
    }
}
