/*
 * A test screen that builds a JSON business object and runs network and local-database operations
 * on it, showing each outcome on screen. Each GET, POST or DELETE click builds the JSON with
 * buildJSONObj, either from the separate fields or by parsing whatever text is in the result view,
 * and hands it to callMe. callMe then calls Network first and passes what comes back to DAL. The
 * scheme buttons copy a type's property scheme from the network into DAL, read it back, or create
 * a table from it. All messages go to one result TextView, and one start timestamp is shared by
 * StartTimer and StopTimer.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.Communication;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds view references and the two service objects; every field is assigned in onCreateView, and
 * the click handlers depend on all of them.
 */
public class DALFragment extends Fragment {
    private static final String TAG = "DALFragment";

    private TextView mObjType;
    private TextView mObjTypeName;
    /**
     * Its text becomes the JSON key for the numeric key entry; GET by key and DELETE read "Key",
     * so it must contain "Key" for those paths.
     */
    private TextView mObjKey;
    private TextView mObjKeyValue;
    private TextView mObjProperty1Key;
    private TextView mObjProperty1Value;
    /**
     * When checked, the object is built from the fields above; when unchecked, the result view's
     * text is parsed as the JSON object instead.
     */
    private CheckBox mCheckBoxUseUIProps;
    /**
     * The selected item names the type that GetPropValueAfterCasting converts the property text
     * into.
     */
    private Spinner mSpinnerPropType;

    private Button mButtonGet;
    private Button mButtonPost;
    private Button mButtonDelete;
    private Button mButtonSetScheme;
    private Button mButtonGetScheme;
    private Button mButtonCreateTable;


    /**
     * Serves as both input and output: raw JSON is read from it in unchecked mode, and every
     * status or error message is written into it, replacing that JSON.
     */
    private TextView mTextViewResult;
    private TextView mTextViewPropUpdated;
    private TextView mTextViewTimer;

    /**
     * Set only by StartTimer; StopTimer subtracts it from the current time, so it stays 0 until
     * the first callMe and all StopTimer calls measure from the latest callMe.
     */
    private long TimerStartTime;

    /**
     * Remote calls go through mNetwork and local storage through mDAL; both are created anew each
     * time the view is created.
     */
    private Network mNetwork;
    private DAL mDAL;

    private LogManager logManager;

    public DALFragment() {
        // Required empty public constructor
    }

    /**
     * Binds every view, fills the spinner and creates the service objects before wiring the
     * buttons, since the click handlers read all of these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dal, container, false);

        mObjType = (TextView)view.findViewById(R.id.editTextObjType);
        mObjTypeName = (TextView)view.findViewById(R.id.editTextObjTypeValue);

        mObjKey = (TextView)view.findViewById(R.id.editTextKey);
        mObjKeyValue = (TextView)view.findViewById(R.id.editTextKeyValue);

        mObjProperty1Key = (TextView)view.findViewById(R.id.editTextProperty1Key);
        mObjProperty1Value = (TextView)view.findViewById(R.id.editTextproperty1Value);
        mCheckBoxUseUIProps = (CheckBox)view.findViewById(R.id.checkboxSendByUI);
        mSpinnerPropType = (Spinner)view.findViewById(R.id.spinnerPropType);

        mButtonGet = (Button)view.findViewById(R.id.buttonGet);
        mButtonPost = (Button)view.findViewById(R.id.buttonPost);
        mButtonDelete = (Button)view.findViewById(R.id.buttonDelete);
        mButtonSetScheme = (Button)view.findViewById(R.id.buttonSetScheme);
        mButtonGetScheme = (Button)view.findViewById(R.id.buttonGetScheme);
        mButtonCreateTable = (Button)view.findViewById(R.id.buttonCreateTable);


        mTextViewResult = (TextView)view.findViewById(R.id.textViewREsult);
        mTextViewPropUpdated = (TextView)view.findViewById(R.id.UpdatedPropView);
        mTextViewTimer = (TextView)view.findViewById(R.id.TimerView);

        logManager = LogManager.getLogManager();

        // Spinner entries come from a string-array resource; each must match a case label in
        // GetPropValueAfterCasting exactly, otherwise the converted value becomes null.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.so_property_types, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPropType.setAdapter(spinnerAdapter);

        mNetwork = new Network();
        mDAL = new DAL();

        InitButtonEvents();

        return view;
    }

    /**
     * Returns the object to send. Field-mode failures are rethrown to the click handler. In raw
     * mode a JSONException is shown instead of thrown, so null is returned.
     */
    private JSONObject buildJSONObj() throws Exception {
        JSONObject jsonObj = null;

        if (mCheckBoxUseUIProps.isChecked()) {

            jsonObj = new JSONObject();
            try {


                // Writes the type entry, e.g. key field "@objectType" and name "Asset" give
                // {"@objectType":"Asset"}; an empty key field still adds an entry under the empty
                // key.
                jsonObj.put(mObjType.getText().toString(), mObjTypeName.getText().toString());

                // The key is added only when its value field is non-empty and must parse as an
                // int: "12" becomes 12, while "12a" throws NumberFormatException, which the catch
                // below rethrows.
                if (mObjKeyValue.getText().length() > 0)
                    jsonObj.put(mObjKey.getText().toString(), Integer.parseInt(mObjKeyValue.getText().toString()));

                // The property goes in only when its value is non-empty; its key text is used as
                // typed, and the value is converted by the spinner's type.
                if (mObjProperty1Value.getText().length() > 0){
                    Object value = GetPropValueAfterCasting( mObjProperty1Value.getText().toString());
                    jsonObj.put(mObjProperty1Key.getText().toString(), value);
                }
            } catch (Exception e ) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Exception building JSONObject", e.getStackTrace(), e);

                // Only the message is carried into the new Exception; the click handlers display
                // e.getMessage().
                throw new Exception(e.getMessage());
            }
        }
        else {
            try {
                jsonObj = new JSONObject(mTextViewResult.getText().toString());
            } catch (JSONException e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Exception building JSONObject", e.getStackTrace(), e);

                // After showing the parse error, control falls through to return null.
                ShowExeption(e.getMessage());
            }
        }

        return jsonObj;
    }

    /**
     * Converts the property text according to the spinner selection and returns a value that can
     * be put into a JSONObject; the untouched string is the starting result, so the "String" case
     * just breaks.
     */
    private Object GetPropValueAfterCasting(String propValue) throws Exception {
        Object result = propValue;

        try {
            String propTypeName = mSpinnerPropType.getSelectedItem().toString();

            switch (propTypeName) {
                case "Boolean":
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, including "yes" or "1", becomes false without an error.
                    result = Boolean.parseBoolean(propValue);
                    break;
                case "Key":
                    // A key reference is wrapped as an object, e.g. "5" becomes {"Key":5}.
                    JSONObject key = new JSONObject();
                    key.put("Key", Integer.parseInt(propValue));
                    result = key;
                    break;
                case "Date":
                    // Parsing and then formatting with the same pattern from resources returns the
                    // date as a string in that pattern; text that does not fit throws
                    // ParseException, which is rethrown below.
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                    java.util.Date date = formatter.parse(propValue);
                    result = formatter.format(date);
                    break;
                case "Duration":
                case "Long":
                case "Relative time":
                    // All three types are parsed as int, so only values from -2147483648 to
                    // 2147483647 are accepted; "3000000000" throws NumberFormatException.
                    result = Integer.parseInt(propValue);
                    break;
                case "Double":
                    result = Double.parseDouble(propValue);
                    break;
                case "Multivalue":
                    // Builds an array of key objects: "1,2,3" gives
                    // [{"Key":1},{"Key":2},{"Key":3}] and "4" gives [{"Key":4}].
                    JSONArray array = new JSONArray();
                    if (propValue.contains(",")) {
                        // Parts are not trimmed, so "1, 2" throws on " 2", and "1,,2" throws on
                        // the empty middle part; a trailing comma as in "1," is dropped by split
                        // and gives one entry.
                        String[] keysValues = propValue.split(",");
                        for (String v : keysValues) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Key", Integer.parseInt(v));

                            array.put(jsonObject);
                        }
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Key", Integer.parseInt(propValue));

                        array.put(jsonObject);
                    }

                    result = array;
                    break;
                case "String":
                    break;
                default:
                    // unknown property types yield no value
                    result = null;
                    break;
            }
        } catch (Exception e) {
            // Any conversion failure is logged and rethrown with its message only, so the callers'
            // catch blocks show it.
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Exception in get property value after casting", e.getStackTrace(), e);
            e.printStackTrace();

            throw new Exception(e.getMessage());
        }

        return result;
    }

    private void callMe(final JSONObject jsonObject, Communication.HttpRequestMethod method) {
        try {
            StartTimer();

            switch (method) {
                case POST:
                    // The object is wrapped now, and its scheme is attached once the network
                    // returns the property scheme for its type.
                    final DAOObject daoObj = new DAOObject(jsonObject);

                    mNetwork.GetObjectPropertyScheme(jsonObject.getString("@objectType"), null, new ICallback<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray result) {
                            daoObj.SetDAOScheme(result);

                            // The property fields are read when this callback runs, not at click
                            // time, so edits made while the scheme request is pending are the ones
                            // applied.
                            int value = mObjProperty1Value.getText().length();
                            try {
                                if (value > 0 && mObjProperty1Value.getText().length() > 0)
                                    daoObj.SetPropertyValue(mObjProperty1Key.getText().toString(), GetPropValueAfterCasting(mObjProperty1Value.getText().toString()));

                                // UPDATE BO
                                mNetwork.UpdateBusinessObject(daoObj, new ICallback<DAOObject>() {
                                    @Override
                                    public void onSuccess(DAOObject result) {
                                        // Shows the property as returned by the server, using the
                                        // same key field as the request.
                                        if (mObjProperty1Value.getText().length() > 0)
                                            mTextViewPropUpdated.setText(result.GetPropertyValue(mObjProperty1Key.getText().toString()).toString());

                                        // Save BO in DB
                                        mDAL.UpdateBussinessObject(result, true, false, false, new ICallback<DAOObject>() {
                                            @Override
                                            public void onSuccess(DAOObject result) {
                                                mTextViewResult.setText("UpdateBussinessObject from DAL, got OnSuccess");

                                                StopTimer();
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                ShowExeption("Error while updating BO: " + e.getMessage());
                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while updating BO", null, e);

                                                StopTimer();
                                            }
                                        });

                                        // Cleared right after the local save starts rather than in
                                        // its callback; that callback only writes the result view,
                                        // so it does not read this field.
                                        mObjProperty1Value.setText("");
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        ShowExeption("Error while updating BO: " + e.getMessage());
                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while updating BO", null, e);

                                        StopTimer();
                                    }
                                });
                            } catch (JSONException e) {
                                ShowExeption("exception while updating BO: " + e.getMessage());
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while updating BO", null, e);

                                StopTimer();
                            } catch (Exception e) {
                                ShowExeption("Error while updating BO: " + e.getMessage());
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while updating BO", null, e);

                                StopTimer();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            ShowExeption("Error on POST: " + e.getMessage());
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while POSTING", null, e);

                            StopTimer();
                        }
                    });
                    break;
                case GET:
                    // The branch depends on the key value field even in raw-JSON mode: with that
                    // field empty, the whole list for the type is fetched, whatever "Key" the JSON
                    // holds.
                    if (mObjKeyValue == null || mObjKeyValue.getText().length() == 0) {
                        mNetwork.GetObjectsListByType(jsonObject.getString("@objectType"), null, new ICallback<DAOArray>() {
                            @Override
                            public void onSuccess(DAOArray array) {
                                // The fetched list is converted and saved locally; the timer is
                                // stopped in the save callbacks.
                                CallMe_SaveBOObjects(array);
                            }

                            @Override
                            public void onError(Exception e) {
                                ShowExeption("Error while getting object type: " + e.getMessage());
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting object type", null, e);
                            }
                        });
                    }
                    else {
                        QueryObject queryObj = new QueryObject();
                        queryObj.set_ObjectType(jsonObject.getString("@objectType")); ;
                        // getInt throws JSONException when "Key" is absent or not numeric, which
                        // is handled by the catch at the end of callMe.
                        queryObj.set_ObjectKey(jsonObject.getInt("Key"));

                        mNetwork.GetObjectByKey(queryObj, null, null, new ICallback<DAOObject>() {
                            @Override
                            public void onSuccess(DAOObject result) {
                                // The timer stops right after the local save is started, so the
                                // shown time covers the network fetch but not the save.
                                CallMe_CreateOrUpdate_BO(result);

                                StopTimer();
                            }

                            @Override
                            public void onError(Exception e) {
                                ShowExeption("Error while getting object by key: " + e.getMessage());
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting object by key", null, e);
                            }
                        });
                    }
                    break;
                case DELETE:
                    // The server path is type and key joined by a slash, e.g. "Asset/12"; the key
                    // is read as text here and as int when the local delete runs.
                    mNetwork.DeleteBusinessObject(jsonObject.getString("@objectType") + "/" + jsonObject.getString("Key"), null, new ICallback<DAOObject>() {
                        @Override
                        public void onSuccess(DAOObject result) {
                            try {
                                // The local row is deleted only after the server delete succeeds;
                                // that callback stops the timer.
                                CallMe_DeleteBO(jsonObject.getString("@objectType"), jsonObject.getInt("Key"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                logManager.WriteLog(TAG, LogManager.LogLevel.error,
                                        "\"error in calling: CallMe_DeleteBO(jsonObject.getString(\\\"@objectType\\\"), jsonObject.getInt(\\\"Key\\\"));\\n \"", e.getStackTrace(), e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            ShowExeption("Error while deleting BO: " + e.getMessage());
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while deleting BO", null, e);

                            e.printStackTrace();
                        }
                    });
                    break;
            }
        } catch (JSONException e) {
            ShowExeption("Error on POST: " + e.getMessage());
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while POSTING", null, e);

            StopTimer();
        } catch (Exception e) {
            ShowExeption("Error on POST: " + e.getMessage());
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while POSTING", null, e);

            StopTimer();
        }
    }

    /**
     * Bulk-saves a fetched list locally. ConvertDAOArrayToList returns null on any conversion
     * failure, and that null is passed on to DAL unchanged.
     */
    private void CallMe_SaveBOObjects(DAOArray array) {
        List<DAOObject> objectList = ConvertDAOArrayToList(array);

        mDAL.UpdateBussinessObjects(objectList, true, false, false, new ICallback<DAOObject>() {
            @Override
            public void onSuccess(DAOObject result) {
                mTextViewResult.setText("got to On Seccess for inserting a list of data");

                StopTimer();
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error saving BO: " + e.getMessage());
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while saving BO", null, e);

                StopTimer();
            }
        });
    }

    /**
     * Builds a query on the "Collection" table, asking for the Scheme column of the row whose
     * Collection_Name is 'Asset', and writes the result to the view.
     */
    private void CallMe_GetScheme() {
        // Demo of use Get Scheme
        QueryObject queryObj = new QueryObject();

        try {

            queryObj.set_ObjectType("Collection");
            HashMap properties = new HashMap<>();
            // add all the collection type properties to the Map. Using Pair to describe data type.
            properties.put("Scheme", new Pair<>(null, QueryObject.PropertyType.String));
            // The filter list holds a condition fragment followed by its operand; here the operand
            // carries its own SQL quotes, whereas CallMe_GetGO passes a bare int.
            ArrayList<Object> filterList = new ArrayList<>();
            filterList.add("Collection_Name = ");
            filterList.add("'Asset'");
            queryObj.set_filterList(filterList);

            // add the properties to the queryObject
            queryObj.set_properties(properties);

            // callback to handle the async response.
            mDAL.GetScheme(queryObj, new ICallback<DAOSchema>() {


                @Override
                public void onSuccess(DAOSchema result) {
                    // SUCCESS– query results will be returned in DAOSchema parameter
                    mTextViewResult.setText(result.toString());
                }

                @Override
                public void onError(Exception e) {
                    // ERROR gets the exception.
                    ShowExeption("Error while getting Scheme: " + e.getMessage());
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting Scheme", null, e);

                }
            });
        } catch (Exception e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting scheme", null, e);

        }
    }

    /**
     * Stores the object's scheme creation string under its collection name, passing an empty
     * string as the third argument.
     */
    private void CallMe_SetScheme(final DAOObject data) {
        mDAL.UpdateSchema(data.GetCollectionName(), data.GetDAOScheme().GetCreationString(), "", new ICallback() {

            @Override
            public void onSuccess(Object result) {
                mTextViewResult.setText("Scheme was saved for object " + data.GetCollectionName());

                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "New Scheme was added");
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error while setting Scheme: " + e.getMessage());
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Error while setting Scheme", null, e);
            }
        });
    }

    /**
     * Deletes the given object locally; the timer is stopped on success only.
     */
    private void CallMe_DeleteBO(DAOObject data) {
        mDAL.DeleteBusinessObject(data, new ICallback() {
            @Override
            public void onSuccess(Object result) {
                mTextViewResult.setText("Object deleted from DB");

                StopTimer();
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error while deleting BO: " + e.getMessage());

                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while deleting BO", null, e);
            }
        });
    }

    /**
     * The overload used after a server DELETE succeeds, addressing the row by type and int key
     * instead of a DAOObject.
     */
    private void CallMe_DeleteBO(String objectType, int key) {
        mDAL.DeleteBusinessObject(objectType, key, new ICallback() {
            @Override
            public void onSuccess(Object result) {
                mTextViewResult.setText("Object deleted from DB");

                StopTimer();
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error while deleting BO: " + e.getMessage());

                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while deleting BO", null, e);
            }
        });
    }

    /**
     * Looks up a local object by its Key, requesting the Key column as INTEGER and Name as TEXT.
     */
    private void CallMe_GetGO(final DAOObject data) {
        try
        {
            QueryObject queryObj = new QueryObject();

            queryObj.set_ObjectType(data.GetCollectionName());

            // The cast requires the stored Key to be an Integer; any other type throws
            // ClassCastException, which is caught below and shown.
            int objKey = (int)data.GetPropertyValue("Key");

            HashMap properties = new HashMap<>();
            properties.put("Key", SQLiteDB.DataType.INTEGER);
            properties.put("Name", SQLiteDB.DataType.TEXT);


            // add the properties to the queryObject
            queryObj.set_properties(properties);
            queryObj.set_orderBy(null);

            ArrayList<Object> list = new ArrayList<>();
            list.add("Key = ");
            list.add(objKey);

            queryObj.set_filterList(list);

            mDAL.GetBusinessObject(queryObj, new ICallback<DAOObject>() {
                @Override
                public void onSuccess(DAOObject resultFromDB) {
                    // The displayed Key and Name are read from data, the object passed in.
                    mTextViewResult.setText("this is from the get GO... Key: " + String.valueOf((Object) data.GetPropertyValue("Key")) + ", Name: " + String.valueOf((Object) data.GetPropertyValue("Name")));
                }

                @Override
                public void onError(Exception e) {
                    ShowExeption("Error while getting BO: " + e.getMessage());
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting BO", null, e);
                }
            });
        }
        catch (Exception e) {
            ShowExeption("Error while getting BO: " + e.getMessage());
            // This log call records only the message, without the exception.
            logManager.WriteLog(TAG, LogManager.LogLevel.error,"Error while getting BO");
        }
    }

    /**
     * Saves a fetched object locally with the same flag values the POST path uses, showing its
     * JSON only when DAL returns a non-null object.
     */
    private void CallMe_CreateOrUpdate_BO(DAOObject data) {
        mDAL.UpdateBussinessObject(data, true, false, false, new ICallback<DAOObject>() {
            @Override
            public void onSuccess(DAOObject resultFromDAL) {
                if (resultFromDAL != null) {
                    mTextViewResult.setText("Data from DB: " + resultFromDAL.GetJsonData().toString());
                }
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error while creating or updating BO: " + e.getMessage());

                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while creating or getting BO", null, e);
            }
        });
    }

    /**
     * Creates a local table from the object's attached scheme.
     */
    private void CallMe_CreateBOTable(DAOObject data) {
        mDAL.CreateBussinessObjectTable(data.GetDAOScheme(), new ICallback() {
            @Override
            public void onSuccess(Object result) {
                mTextViewResult.setText("new table was created");
            }

            @Override
            public void onError(Exception e) {
                ShowExeption("Error while creating BO table: " + e.getMessage());

                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while creating BO table", null, e);
            }
        });
    }

    /**
     * Turns a fetched array into DAOObjects that share one scheme. Any exception, including a
     * non-object element, discards the whole list and returns null.
     */
    private List<DAOObject> ConvertDAOArrayToList(DAOArray myArray) {
        List<DAOObject> myList = new ArrayList<DAOObject>() {};

        try {
            DAOObject daoObject;
            JSONArray schemeJSONArray = null;

            // The scheme creation string is parsed once, and that single JSONArray instance is
            // attached to every object in the list.
            schemeJSONArray = new JSONArray(myArray.GetDAOScheme().GetCreationString());

            for (int i = 0; i < myArray.GetJsonData().length(); i++) {
                // getJSONObject throws if an element is not an object, and that ends the
                // conversion for all elements.
                daoObject = new DAOObject(myArray.GetJsonData().getJSONObject(i));
                //need for scheme
                daoObject.SetDAOScheme(schemeJSONArray);
                myList.add(daoObject);
            }

            return myList;

        } catch (JSONException e){
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "exception in converting DOAArray to list", null, e);
        } catch (Exception e){
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "exception in converting DOAArray to list", null, e);

        }

        return null;
    }

    /**
     * Writing the message replaces the result view's text, including any raw JSON typed there for
     * unchecked mode, and it also stops the timer.
     */
    private void ShowExeption(String message) {
        mTextViewResult.setText(message);

        StopTimer();
    }

    /**
     * Each handler reads the fields at click time. Get, Post and Delete all go through
     * buildJSONObj and callMe. The three scheme handlers use only the type name field and never
     * start the timer.
     */
    private void InitButtonEvents() {


        mButtonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = buildJSONObj();
                    callMe(jsonObject, Communication.HttpRequestMethod.GET);
                } catch( Exception e) {
                    // Logged with the same message text as the list conversion; the exception
                    // object shows the real cause.
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "exception in converting DOAArray to list", null, e);
                    ShowExeption(e.getMessage());
                }
            }
        });

        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = buildJSONObj();
                    callMe(jsonObject, Communication.HttpRequestMethod.POST);
                }
                catch (Exception e) {
                    ShowExeption(e.getMessage());
                }
            }
        });

        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = buildJSONObj();

                    callMe(jsonObject, Communication.HttpRequestMethod.DELETE);
                }
                catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });

        mButtonSetScheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final String ObjectType = mObjTypeName.getText().toString();

                    // The scheme for the typed name is fetched from the network, and its toString
                    // form is stored through DAL under that name.
                    mNetwork.GetObjectPropertyScheme(ObjectType, null, new ICallback() {
                        @Override
                        public void onSuccess(final Object resultFromNetwork) {

                            mDAL.UpdateSchema(ObjectType, resultFromNetwork.toString(), "", new ICallback() {
                                @Override
                                public void onSuccess(Object o) {
                                    mTextViewResult.setText("Scheme was added to Collections" + resultFromNetwork.toString());
                                }

                                @Override
                                public void onError(Exception e) {
                                    ShowExeption("Error while setting scheme: " + e.getMessage());
                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while setting scheme", null, e);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            ShowExeption("Error while getting properties scheme: " + e.getMessage());
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting properties scheme", null, e);
                        }
                    });
                }
                catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });

        mButtonGetScheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    final String ObjectType = mObjTypeName.getText().toString();

                    // DAL builds the query for the typed type name, and the scheme is then read
                    // from the local store.
                    QueryObject queryObj = mDAL.CreateQueryObjectForGetScheme(ObjectType);

                    mDAL.GetScheme(queryObj, new ICallback<DAOSchema>() {
                        @Override
                        public void onSuccess(DAOSchema result) {
                            mTextViewResult.setText("Scheme recived from DB" + result.GetSchemaMap().toString());

                            StopTimer();
                        }

                        @Override
                        public void onError(Exception e) {
                            ShowExeption("Error while getting scheme: " + e.getMessage());
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting scheme", null, e);
                        }
                    });
                }
                catch (Exception e) {
                    ShowExeption("Error while getting scheme: " + e.getMessage());
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting scheme");

                    StopTimer();
                }
            }
        });

        mButtonCreateTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final String ObjectType = mObjTypeName.getText().toString();

                    QueryObject queryObj = mDAL.CreateQueryObjectForGetScheme(ObjectType);
                    // The table is built from the scheme read from the local database, so Set
                    // Scheme must have stored it first.
                    mDAL.GetScheme(queryObj, new ICallback<DAOSchema>() {
                        @Override
                        public void onSuccess(final DAOSchema schemeResult) {
                            mDAL.CreateBussinessObjectTable(schemeResult, new ICallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    mTextViewResult.setText("Table for " + schemeResult.GetCollectionName() + " was added");

                                    StopTimer();
                                }

                                @Override
                                public void onError(Exception e) {
                                    ShowExeption("Error while creating BO table: " + e.getMessage());
                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while creating BO table", null, e);

                                    StopTimer();
                                }
                            });

                            // Runs right after table creation is started; the creation callbacks
                            // call StopTimer again, and whichever call runs last sets the timer
                            // text.
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception e) {
                            ShowExeption("Error while getting scheme: " + e.getMessage());
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while getting scheme", null, e);

                            StopTimer();
                        }
                    });
                }
                catch (Exception e) {
                    ShowExeption("exception in create table button on click: " + e.getMessage());
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "excception in on clickCreate table", null, e);

                    StopTimer();
                }
            }
        });
    }

    /**
     * Shows current time minus TimerStartTime; before any StartTimer the start is 0, so the raw
     * current time is shown.
     */
    private void StopTimer() {
        // stop & show time
        mTextViewTimer.setText("Timer: " + (TimeUtils.getCurrentTime() - TimerStartTime) + " ms");
    }

    /**
     * Only callMe calls this, so timer readings from the scheme buttons measure from the latest
     * GET, POST or DELETE.
     */
    private void StartTimer(){
        // start timer
        TimerStartTime = TimeUtils.getCurrentTime();
    }
}
