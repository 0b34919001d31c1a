/*
 * Lists the rows of one local SQLite table, showing each row's id and one chosen property. The
 * table and property names come from the "ObjectName" and "propName" intent extras and are copied
 * into the activity's private preferences, so a launch without extras shows the last list again.
 * Both onCreate and onResume call FillListView, which selects the columns and rebuilds the adapter
 * from the rows passed back to the callback. The new-item button opens ObjectDetailsActivity with
 * the table name.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemsListActivity extends AppCompatActivity {

    /**
     * These keys are used both in the activity's preferences and in the saved-instance bundle.
     */
    private static final String STATE_OBJECT_NAME = "OBJECTNAME";
    private static final String STATE_OBJECT_PROP = "OBJECTPROP";
    private ListView listView;
    private TestObjectItemsAdapter itemsAdapter;
    private String objectName;
    private String objectProp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        try {
            // getPreferences returns a file private to this activity, so other activities do not
            // share these keys.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            listView = ((ListView) findViewById(R.id.list_items_container));

            ((Button) findViewById(R.id.newItem)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ObjectName", objectName);
                    Intent intent = new Intent(ItemsListActivity.this, ObjectDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            objectName = getIntent().getStringExtra("ObjectName");
            objectProp = getIntent().getStringExtra("propName");

            // The names are written to preferences only when the intent carries a table name.
            // Otherwise the last stored pair is read back, and both are null if nothing was ever
            // stored.
            if (objectName != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(STATE_OBJECT_NAME, objectName);
                editor.putString(STATE_OBJECT_PROP, objectProp);
                editor.apply();

            } else {
                objectName = sharedPref.getString(STATE_OBJECT_NAME, null);
                objectProp = sharedPref.getString(STATE_OBJECT_PROP, null);
            }

            // FillListView needs objectProp to be non-null. A null value throws there, and the
            // catch at the end of onCreate only prints it.
            FillListView();

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

/**
 * Queries "id" plus the chosen property of the objectName table and fills the list from the rows
 * passed to onSuccess. The database is closed right after SelectData returns.
 */
private void FillListView()  throws Exception {

        ArrayList<KeyTypeInfo> arrayList = new ArrayList<KeyTypeInfo>();
        ArrayList<String> props = new ArrayList<String>();
        props.add("id");
        // Keeps "id" from being selected twice when "id" itself is the chosen property.
        if(!objectProp.equals("id"))
            props.add(objectProp);
        SQLiteDB sqliteDB = new SQLiteDB(this,"test");
        // One row per item of the table: its id and the chosen property, shown by that property.
        sqliteDB.SelectData(objectName, props, null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> rows) {
                ArrayList<Pair<String, TestObject>> items = new ArrayList<>();
                for (HashMap<String, String> row : rows) {
                    TestObject item = new TestObject(objectName, row.get("id"));
                    item.setPropertyByName(objectProp, row.get(objectProp));
                    // Each pair carries the property name next to its item, so the adapter
                    // receives which property was selected.
                    items.add(new Pair<>(objectProp, item));
                }
                // A new adapter is built on every fill, so each call replaces the list shown
                // before.
                itemsAdapter = new TestObjectItemsAdapter(ItemsListActivity.this, items);
                listView.setAdapter(itemsAdapter);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        sqliteDB.CloseDB(null);
    }

    /**
     * The bundle gets the same two names. onCreate reads them from preferences, not from this
     * bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(STATE_OBJECT_NAME, objectName);
        savedInstanceState.putString(STATE_OBJECT_PROP, objectProp);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads the names from preferences only when they are unset. Otherwise the names
            // already held are kept.
            if (objectName == null) {
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                objectName = sharedPref.getString(STATE_OBJECT_NAME, null);
                objectProp = sharedPref.getString(STATE_OBJECT_PROP, null);
            }
            FillListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
