/*
 * Shows and edits the Name and Description of one row of a table in the local SQLite database
 * opened as "test". The intent supplies the table name and, when editing an existing row, its id;
 * with an id, onCreate loads the row into the two text fields. Save collects both fields as TEXT
 * values and updates the row with that id, or inserts a new row and then reads back its id so
 * later saves update it. objectName and objectId are the shared state that every database call
 * uses.
 */
package com.soldenix.clickmobile.marsupials;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class ObjectDetailsActivity extends AppCompatActivity
{

    /**
     * Table name from the "ObjectName" extra; used for every select, update and insert.
     */
    String objectName;
    /**
     * Null until a row exists: set from the "itemId" extra or after an insert, and it decides
     * between update and insert in SaveData.
     */
    String objectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Retrive data from Intent
        // Create dal object
        try {
            objectName = getIntent().getStringExtra("ObjectName");
            objectId = getIntent().getStringExtra("itemId");

            // With an id the fields start with that row's name and description.
            if (objectId != null) {
                ArrayList<String> colList = new ArrayList<>();
                colList.add("id");
                colList.add("Name");
                colList.add("Description");

                // Where conditions are a column, an operator and a value, in that order.
                ArrayList<String> whereConditionsArray = new ArrayList<>();
                whereConditionsArray.add("id");
                whereConditionsArray.add("=");
                whereConditionsArray.add(objectId);

                SQLiteDB database = new SQLiteDB(this,"test");
                database.SelectData(objectName, colList, whereConditionsArray, null, new ICallback<ArrayList<HashMap<String, String>>>() {
                    @Override
                    public void onSuccess(ArrayList<HashMap<String, String>> rows) {
                        // If several rows come back, the fields end up with the last row's values.
                        for (HashMap<String, String> row : rows) {
                            ((EditText) findViewById(R.id.propValueName)).setText(row.get("Name"));
                            ((EditText) findViewById(R.id.propValueDesc)).setText(row.get("Description"));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
                // The connection is closed right after the select call returns.
                database.CloseDB(null);
            }

            // Set Save button events
            Button SaveData = (Button) findViewById(R.id.SaveData);
            SaveData.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SaveData();
                        }
                    });

            // The floating button only shows a Snackbar; it does not touch the data.
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
            // Any exception in this block is swallowed, so setup stops silently at the failing
            // step and listeners after it are not set.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }
    }

    /**
     * Save data by Add/Update object based on id exist
     */
    private void SaveData(){
        try {
            HashMap<String, Pair<?, SQLiteDB.DataType>> updateTimeEntryHash;

            String propValueName = ((EditText) findViewById(R.id.propValueName)).getText().toString();
            String propValueDesc = ((EditText) findViewById(R.id.propValueDesc)).getText().toString();

            // Both values are typed TEXT; the map keys are the column names to write.
            Pair<String, SQLiteDB.DataType> propNameData  = new Pair<>(propValueName, SQLiteDB.DataType.TEXT);
            Pair<String, SQLiteDB.DataType> propDescData  = new Pair<>(propValueDesc, SQLiteDB.DataType.TEXT);

            updateTimeEntryHash = new HashMap<>();
            // For example, entering "Pump" and "Spare part" produces {Name=(Pump, TEXT),
            // Description=(Spare part, TEXT)}.
            updateTimeEntryHash.put("Name", propNameData);
            updateTimeEntryHash.put("Description", propDescData);
            // objectId comes from the intent or from the row returned by the last insert.
            if(objectId != null){
                UpdateData(updateTimeEntryHash);
            }
            else{
                CreateData(updateTimeEntryHash);
            }
        }catch (Exception e){
            // Exceptions from building or sending the update or insert are printed, not shown to
            // the user.
            e.printStackTrace();
        }
    }

    /**
     * Update the data
     * @param updateTimeEntryHash
     * @throws Exception
     */
    private void UpdateData(HashMap<String, Pair<?, SQLiteDB.DataType>> updateTimeEntryHash) throws Exception {
        ArrayList<String> whereConditionsArray;
        // Set where conditions
        whereConditionsArray = new ArrayList<>();
        whereConditionsArray.add("id");
        whereConditionsArray.add("=");
        // Matches the row whose id equals this screen's id.
        whereConditionsArray.add(objectId);

        SQLiteDB dal = new SQLiteDB(this,"test");
        // The callback cursor, if it has rows, overwrites the fields with each row's Name and
        // Description in turn, leaving the last row's values.
        dal.UpdateData(objectName, updateTimeEntryHash, whereConditionsArray, new ICallback<Cursor>() {

            @Override
            public void onSuccess(Cursor result) {
                //Reset to First iteam in List
                if (result != null && result.getCount() > 0) {
                    result.moveToFirst();
                    do {
                        String objectName =  result.getString(result.getColumnIndex("Name"));
                        String objectDesc =  result.getString(result.getColumnIndex("Description"));

                        EditText propValueName = ObjectDetailsActivity.this.findViewById(R.id.propValueName);
                        propValueName.setText(objectName);

                        EditText propValueDesc = ObjectDetailsActivity.this.findViewById(R.id.propValueDesc);
                        propValueDesc.setText(objectDesc);
                    } while (result.moveToNext());
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Create/Insert the data
     * @param updateTimeEntryHash
     * @throws Exception
     */
    private void CreateData(HashMap<String, Pair<?, SQLiteDB.DataType>> updateTimeEntryHash) throws Exception {
        // Opens its own SQLiteDB instance; the select inside the callback reuses it.
        SQLiteDB dal = new SQLiteDB(this,"test");
        dal.InsertData(objectName, updateTimeEntryHash, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                // InsertData returns no row: the new row's id is read back, so the next Save updates it.
                ArrayList<String> idColumn = new ArrayList<>();
                // The alias names the result column "id", which is the key read from the row map
                // below; max(id) is the highest id in the whole table at that moment.
                idColumn.add("max(id) AS id");
                dal.SelectData(objectName, idColumn, null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
                    @Override
                    public void onSuccess(ArrayList<HashMap<String, String>> rows) {
                        // With no rows objectId stays null, so the next Save inserts again.
                        if (!rows.isEmpty()) {
                            objectId = rows.get(0).get("id");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
                //Reset to First iteam in List
                if (result != null && result.getCount() > 0) {
                    result.moveToFirst();
                    do {
                        String objectName =  result.getString(result.getColumnIndex("Name"));
                        String objectDesc =  result.getString(result.getColumnIndex("Description"));

                        EditText propValueName = ObjectDetailsActivity.this.findViewById(R.id.propValueName);
                        propValueName.setText(objectName);

                        EditText propValueDesc = ObjectDetailsActivity.this.findViewById(R.id.propValueDesc);
                        propValueDesc.setText(objectDesc);

                    } while (result.moveToNext());
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }
}
