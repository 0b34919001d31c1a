/*
 * Defines the operations of a database manager over tables: schema changes, inserts, deletes,
 * selects, counts, updates and closing. Every method returns void and hands its outcome to an
 * ICallback. The callback is typed Cursor for schema, insert, update and close calls, Integer for
 * deletes, row counts and change-set bulk inserts, and a list of string-keyed string maps for
 * selects. Inserted and updated values travel as Pairs of value and SQLiteDB.DataType, and table
 * definitions map column names to a DataType.
 */
package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.QueryObject;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDBManager{

 void UpgradeDB(ArrayList<String> sqlProjectionList,ICallback<Cursor> callBack);

 void CreateTable(String tableName, HashMap<String, SQLiteDB.DataType> projectionMap,ICallback<Cursor> callBack);

 void DropTable(String tableName,ICallback<Cursor> callBack);

 void ChangeTable(String tableName,HashMap<String, SQLiteDB.DataType> sqlProjectionMap,ICallback<Cursor> callBack);

void InsertData(String tableName, HashMap<String, Pair<?, SQLiteDB.DataType>> dataFiledsAndValues,ICallback<Cursor> callBack);

 /**
  * Unlike InsertDataAsBulk, rows arrive as raw HashMaps without DataType pairs, alongside an
  * end-point key and a primary key name, and the callback receives an Integer rather than a
  * Cursor.
  */
 void InsertBulkDataWithChangeSet(String tableName, String endPointKey,  ArrayList<HashMap> dataJsonArr,String primaryKey,ICallback<Integer> callBack);

 void InsertDataAsBulk(String tableName, ArrayList<HashMap<String, Pair<?, SQLiteDB.DataType>>> dataJsonArr,ICallback<Cursor> callBack);

 void DeleteData(String tableName, ArrayList<?> params,ICallback<Integer> callBack);

 /**
  * Rows to delete are chosen by a where clause whose values are bound from whereArgs.
  */
 void DeleteData(String tableName, String whereClause, String[] whereArgs, ICallback<Integer> callBack);

 void SelectData(String tableName, ArrayList<String> columnNames, ArrayList<?> params, HashMap<String, QueryObject.QueryOrderByType> orderByFiled, ICallback<ArrayList<HashMap<String, String>>> callBack);

 /**
  * Adds pageSize and currentPage to the plain select so a caller can request one page of rows.
  */
 void SelectData(String tableName, ArrayList<String> columnNames, ArrayList<?> params, HashMap<String, QueryObject.QueryOrderByType> orderByFiled, int pageSize, int currentPage, ICallback<ArrayList<HashMap<String, String>>> callBack);

 void SelectData(String tableName, ArrayList<String> columnNames, ArrayList<?> params, HashMap<String, QueryObject.QueryOrderByType> orderByFiled, ArrayList<String> distinctBy, ICallback<ArrayList<HashMap<String, String>>> callBack);

 void SelectData(String tableName, ArrayList<String> columnNames, ArrayList<?> params, ArrayList<String> groupByColumns, HashMap<String, QueryObject.QueryOrderByType> orderByFiled, ICallback<ArrayList<HashMap<String, String>>> callBack);

 void SelectRowCount(String tableName, ArrayList<?> params,ICallback<Integer> callBack);

 void UpdateData(String tableName, HashMap<String, Pair<?, SQLiteDB.DataType>> fieldsToUpdate, ArrayList<?> whereParam,ICallback<Cursor> callBack);

 void CloseDB(ICallback<Cursor> callBack);
}
