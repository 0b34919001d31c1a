/*
 * Provides a developer screen for local databases. It lists one test table and copies the current
 * user's database and the log database to external storage. It also writes a chosen number of
 * debug log rows, creates a test table in an SQLiteDB named "test", and lists each stored database
 * password after decryption. The export buttons check storage access first and, when it is
 * missing, request permissions with request code 0 or 1. onRequestPermissionsResult maps that code
 * back to its button and clicks it again.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.Encryption;
import com.soldenix.clickmobile.marsupials.TestObjectTableAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

public class DBManagerTableListFragment extends Fragment {

    private TestObjectTableAdapter itemsAdapter;
    private ListView listView;
    /**
     * Holds pairs of table name and key column shown by the adapter. The field outlives the view,
     * and onCreateView appends to it on every call.
     */
    private ArrayList<Pair<String, String>> itemsList = new ArrayList<>();
    private Button exportDB;
    private Button exportLogDB;
    /**
     * Created in onCreateView and used again by onRequestPermissionsResult, so it must exist
     * before any permission result arrives.
     */
    private DeviceInfo mDeviceInfo;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mDeviceInfo = new DeviceInfo();
        View view = inflater.inflate(R.layout.fragment_dbmanager_tables, container, false);
        // The pair matches the table that the later block creates, TestTable keyed by id.
        Pair<String, String> stringStringPair = new Pair<>("TestTable", "id");
        itemsList.add(stringStringPair);

        //instantiate custom adapter
        itemsAdapter = new TestObjectTableAdapter(getContext(), itemsList);

        listView = (ListView) view.findViewById(R.id.listTaleView);
        listView.setAdapter(itemsAdapter);

        exportDB = view.findViewById(R.id.exportDB);
        exportDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();
                    if(mDeviceInfo.hasExternalStorageAccess()) {
                        if (sd.canWrite()) {
                            String currentDBPath = Authentication.getInstance().getCurrentUserName().replace("@", "_");
                            String backupDBPath = ClickMobileApplication.getAppContext().getDatabasePath(currentDBPath).getAbsolutePath();
                            currentDBPath = currentDBPath + ".db";
                            File currentDB = new File(backupDBPath);
                            File backupDB = new File(sd, currentDBPath);

                            if (currentDB.exists()) {
                                FileChannel src = new FileInputStream(currentDB).getChannel();
                                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                                // FileOutputStream truncates any earlier export before the copy
                                // starts. If the source database does not exist, nothing is copied
                                // and no message is shown.
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            }
                        } else {
                            Toast.makeText(getContext(), "We can't write to sd card", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        String[] arrayPerm= new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"};
                        // Request code 0 tells onRequestPermissionsResult to click exportDB again.
                        requestPermissions(arrayPerm, 0);

                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        exportLogDB = view.findViewById(R.id.exportLogDB);
        exportLogDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();
                    if(mDeviceInfo.hasExternalStorageAccess()) {
                        if (sd.canWrite()) {
                            // The database named "LOG" is always copied to "ExportedLog.db", which
                            // replaces the previous export.
                            String currentDBPath = "LOG";
                            String backupDBPath = ClickMobileApplication.getAppContext().getDatabasePath(currentDBPath).getAbsolutePath();
                            File currentDB = new File(backupDBPath);
                            File backupDB = new File(sd, "ExportedLog.db");

                            if (currentDB.exists()) {
                                FileChannel src = new FileInputStream(currentDB).getChannel();
                                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            }
                        } else {
                            Toast.makeText(getContext(), "We can't write to sd card", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        String[] arrayPerm= new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"};
                        // Request code 1 tells onRequestPermissionsResult to click exportLogDB
                        // again.
                        requestPermissions(arrayPerm, 1);

                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        Button btn = view.findViewById(R.id.push_rows_to_log_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = view.findViewById(R.id.push_rows_to_log_et);
                // An empty field counts as 0 and shows the prompt. Non-numeric or out-of-range
                // text also counts as 0.
                int rowsNum;
                try {
                    rowsNum = et.getText().toString().isEmpty() ? 0 : Integer.parseInt(et.getText().toString());
                } catch (NumberFormatException e) {
                    rowsNum = 0;
                }
                if(rowsNum > 0)
                {
                    // Each iteration writes one debug row, so 3 writes three rows and shows "3
                    // rows saved".
                    for(int i = 0 ; i < rowsNum ; i++)
                    {
                        LogManager.getLogManager().WriteLog("TestActivity", LogManager.LogLevel.debug, "Log creation from test activity");
                    }
                    Toast.makeText(getContext(), rowsNum + " rows saved", Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(getContext(), "Enter rows number", Toast.LENGTH_LONG).show();
            }
        });

        try {
            new ArrayList<String>().add("Collection_Name");
            // Builds an SQLiteDB named "test" when the view is created, with the table that the
            // list above offers (TestTable, keyed by id). Any failure is only printed so that the
            // fragment still loads.
            ArrayList<String> testTable = new ArrayList<>();
            testTable.add("CREATE TABLE IF NOT EXISTS TestTable (id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Description TEXT)");
            SQLiteDB test = new SQLiteDB(getContext(), "test");
            test.UpgradeDB(testTable, new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor result) {
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
            test.CloseDB(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout layout = view.findViewById(R.id.dbs_psw_layout);
        Encryption enc = new Encryption();
        // Lists every entry in the private "SQLCipherEncryption" preferences. Each entry's key is
        // shown as the database name.
        for (Map.Entry<String, ?> entry : getContext().getSharedPreferences("SQLCipherEncryption", Context.MODE_PRIVATE).getAll().entrySet()) {
            TextView textView = new TextView(getContext());
            textView.setTextIsSelectable(true);

            String valueAsString = entry.getValue().toString();
            // The stored value is treated as a bracketed, comma-separated byte list. The first and
            // last characters are dropped, and each item is trimmed and parsed, so "[12, -5, 40]"
            // becomes the bytes 12, -5 and 40.
            valueAsString = valueAsString.substring(1, valueAsString.length()-1);
            String[] splited = valueAsString.split(",");
            byte[] encrypted = new byte[splited.length];
            for (int i = 0 ; i <splited.length ; i++)
            {
                encrypted[i] = Byte.parseByte(splited[i].trim());
            }
            try {
                // The entry key and the bytes are passed to decrypt. A failure shows an error line
                // in place of the password, and the loop goes on with the next entry.
                String psw = enc.decrypt(entry.getKey(), encrypted);
                textView.setText(String.format("Db name: %s, \npsw: %s\n\n\n", entry.getKey(), psw));
            } catch (Exception e) {
                e.printStackTrace();
                textView.setText("Decryption psw error: " + e);
            }
            layout.addView(textView);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(mDeviceInfo.hasExternalStorageAccess()) {
            switch (requestCode) {
                case 0:
                    exportDB.performClick();
                    break;
                case 1:
                    exportLogDB.performClick();
                    break;
            }
        }
    }
}
