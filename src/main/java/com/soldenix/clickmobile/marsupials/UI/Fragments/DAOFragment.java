/*
 * Provides a test screen that builds a JSON business object and sends it through Network as a get,
 * an update or a delete, then shows the reply. Each button click runs buildJSONObj and then callMe
 * with the matching request method. callMe sets TimerStartTime before any request, and every
 * success and error path it starts ends in StopTimer, which writes the elapsed time. Property
 * values are converted by GetPropValueAfterCasting according to the type chosen in the spinner.
 * The result text view is the JSON input when the checkbox is off and the output for replies and
 * error messages.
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

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Networking.Communication;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAOFragment extends Fragment {

    private Network mNetwork;
    private TextView mObjType;
    private TextView mObjTypeName;
    private TextView mObjKey;
    private TextView mObjKeyValue;
    private TextView mObjProperty1Key;
    private TextView mObjProperty1Value;
    private Button mButtonGet;
    private Button mButtonPost;
    private Button mButtonDelete;
    private CheckBox mCheckBoxUseUIProps;
    private TextView mTextViewResult;
    private TextView mTextViewTimer;
    private TextView mTextViewPropUpdated;
    private Spinner mSpinnerPropType;
    /**
     * Set at the start of callMe and read by StopTimer. All three requests share it, so a second
     * click before a reply arrives moves the start point for both replies.
     */
    private long TimerStartTime;

    public DAOFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every widget is bound before InitButtonEvents because the click handlers read these
        // fields. The spinner entries come from so_property_types and must match the case labels
        // in GetPropValueAfterCasting, or the value falls to the default branch.
        View view = inflater.inflate(R.layout.fragment_dao, container, false);
        mObjType = view.findViewById(R.id.editTextObjType);
        mObjTypeName = view.findViewById(R.id.editTextObjTypeValue);
        mObjKey = view.findViewById(R.id.editTextKey);
        mObjKeyValue = view.findViewById(R.id.editTextKeyValue);
        mObjProperty1Key = view.findViewById(R.id.editTextProperty1Key);
        mObjProperty1Value = view.findViewById(R.id.editTextproperty1Value);
        mCheckBoxUseUIProps = view.findViewById(R.id.checkboxSendByUI);
        mSpinnerPropType = view.findViewById(R.id.spinnerPropType);
        mButtonGet = view.findViewById(R.id.buttonGet);
        mButtonPost = view.findViewById(R.id.buttonPost);
        mButtonDelete = view.findViewById(R.id.buttonDelete);
        mTextViewResult = view.findViewById(R.id.textViewREsult);
        mTextViewPropUpdated = view.findViewById(R.id.UpdatedPropView);
        mTextViewTimer = view.findViewById(R.id.TimerView);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.so_property_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPropType.setAdapter(adapter);
        // A new Network is created each time the view is created, and all three buttons share it.
        mNetwork = new Network();
        InitButtonEvents();
        return view;
    }

    ///help methods
    private JSONObject buildJSONObj() throws Exception {
        // With the checkbox on, the object is built from the form. The type field maps to the type
        // name, and the key and property pairs are added only when their value boxes are not
        // empty. For example, "@objectType"/"Task" and "Key"/"12" give
        // {"@objectType":"Task","Key":12}, which is the shape callMe reads.
        JSONObject jsonObject = null;

        if(mCheckBoxUseUIProps.isChecked()) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put(mObjType.getText().toString(), mObjTypeName.getText().toString());

                if (mObjKeyValue.getText().length() > 0) {
                    // Integer.parseInt throws on non-digits or on values above 2147483647. The
                    // catch below turns that into a plain Exception.
                    jsonObject.put(mObjKey.getText().toString(), Integer.parseInt(mObjKeyValue.getText().toString()));
                }

                if (mObjProperty1Value.getText().length() > 0 ) {
                    Object obj1 = GetPropValueAfterCasting(mObjProperty1Value.getText().toString());
                    jsonObject.put(mObjProperty1Key.getText().toString(), obj1);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Only the message survives the rethrow. The click handler shows it in the result
                // box.
                throw new Exception(ex.getMessage());
            }
        } else
        {
            try {
                // With the checkbox off, the result box text itself is parsed, so a reply shown by
                // an earlier GET can be edited and sent back.
                jsonObject = new JSONObject(mTextViewResult.getText().toString());
            } catch (JSONException e) {
                // On a parse error the message replaces the result text and null is returned to
                // the caller.
                ShowExeption(e.getMessage());
            }
        }

        return jsonObject;
    }



    /**
     * Converts the typed text into the JSON value that matches the spinner's type. Any parse
     * failure is rethrown as an Exception carrying only its message.
     */
    private Object GetPropValueAfterCasting(String value) throws Exception {
        Object obj = value;
        JSONArray mvValue = null;
        try {
            String type = mSpinnerPropType.getSelectedItem().toString();
            switch(type)
            {
                case "Boolean":
                    // parseBoolean never throws. Any text other than "true", in any letter case,
                    // gives false.
                    obj = Boolean.parseBoolean(value);
                    break;
                case "Date":
                    // The date is parsed and then formatted with the same pattern, so the text is
                    // checked and normalized. Text that does not parse throws a ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                    Date date = sdf.parse(value);
                    obj = sdf.format(date);
                    break;
                case "Double":
                    obj = Double.parseDouble(value);
                    break;
                case "Key":
                {
                    // A key reference wraps the number, so "7" becomes {"Key":7}.
                    JSONObject keyReference = new JSONObject();
                    keyReference.put("Key",Integer.parseInt(value));
                    obj = keyReference;
                }
                    break;
                case "Duration":
                case "Long":
                case "Relative time":
                {
                    // All three types are stored as int, so values outside the int range throw.
                    obj = Integer.parseInt(value);
                }
                    break;
                case "Multivalue":
                    mvValue = new JSONArray();
                    // "3,8" becomes [{"Key":3},{"Key":8}], and a single "5" becomes [{"Key":5}].
                    // Items are not trimmed, so "3, 8" throws on " 8".
                    if(value.contains(",")) {
                        String[] mvItems = value.split(",");
                        for (String mvItem : mvItems)
                        {
                            JSONObject keyReference = new JSONObject();
                            keyReference.put("Key",Integer.parseInt(mvItem));
                            mvValue.put(keyReference);
                        }
                        obj = mvValue;

                    } else
                    {
                        JSONObject keyReference = new JSONObject();
                        keyReference.put("Key",Integer.parseInt(value));
                        mvValue.put(keyReference);
                        obj = mvValue;
                    }
                    break;
                case "String":
                    obj = value;
                    break;
                default:
                    // unknown property type yields no value
                    obj = null;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex.getMessage());
        }

        return obj;
    }

    /**
     * Sends the built object with the given method. Failures that happen while starting a request
     * and errors reported by callbacks both end in ShowExeption.
     */
    private void callMe(JSONObject jsonObject, Communication.HttpRequestMethod method)
    {
        try {
            // The clock is stamped before the switch so the elapsed time includes the whole
            // request and its reply.
            TimerStartTime = TimeUtils.getCurrentTime();
            switch(method)
            {
                case GET:
                    //get specific object by key
                    if(mObjKeyValue != null && mObjKeyValue.getText().length() > 0)
                    {
                        // The query needs "@objectType" and "Key" in the object. If either is
                        // missing, getString or getInt throws a JSONException, which is caught at
                        // the end of this method.
                        QueryObject qObj = new QueryObject();
                        qObj.set_ObjectType(jsonObject.getString("@objectType"));
                        qObj.set_ObjectKey(jsonObject.getInt("Key"));
                        mNetwork.GetObjectByKey(qObj, null, null, new ICallback<DAOObject>() {
                            @Override
                            public void onSuccess(DAOObject daoObject) {
                                mTextViewResult.setText(daoObject.GetJsonData().toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception ex) {
                                ShowExeption(ex.getMessage());
                            }
                        });
                    } else
                    {
                        // With the key box empty, every object of the type is requested as a list.
                        mNetwork.GetObjectsListByType(jsonObject.getString("@objectType"), null, new ICallback<DAOArray>() {
                            @Override
                            public void onSuccess(DAOArray daoArray) {
                                mTextViewResult.setText(  daoArray.GetJsonData().toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception ex) {
                                ShowExeption(ex.getMessage());
                            }
                        });
                    }
                    break;

                case POST:
                    //first get the schemes in order to properly handle the post
                    DAOObject daoObject = new DAOObject(jsonObject);
                    mNetwork.GetObjectPropertyScheme(jsonObject.getString("@objectType"), null, new ICallback<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray jsonSchemeArray) {
                            // The scheme is attached before the property is set and the update is
                            // sent, in the order the comment above calls for.
                            daoObject.SetDAOScheme(jsonSchemeArray);

                            int propValueLenght = mObjProperty1Value.getText().length();
                            try
                            {
                                // The property is set only when its value box has text. Otherwise
                                // the object is sent as it was built.
                                if(propValueLenght > 0 && mObjProperty1Value.getText().length() > 0 ) {
                                    daoObject.SetPropertyValue(mObjProperty1Key.getText().toString(), GetPropValueAfterCasting(mObjProperty1Value.getText().toString()));
                                }

                                mNetwork.UpdateBusinessObject(daoObject, new ICallback<DAOObject>() {
                                    @Override
                                    public void onSuccess(DAOObject daoUpdatedObj) {
                                        if (mObjProperty1Value.getText().length() > 0) {
                                            // The key box is read again when the reply arrives,
                                            // and that property's value from the updated object is
                                            // shown.
                                            mTextViewPropUpdated.setText(daoUpdatedObj.GetPropertyValue(mObjProperty1Key.getText().toString()).toString());
                                        }
                                        mTextViewResult.setText(daoUpdatedObj.GetJsonData().toString());
                                        StopTimer();

                                        // after update clean the text box
                                        mObjProperty1Value.setText("");
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        ShowExeption(ex.getMessage());
                                    }
                                });
                            } catch (JSONException ex)
                            {
                                ShowExeption(ex.getMessage());
                            }
                            catch (Exception ex) {
                                ShowExeption(ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            ShowExeption(ex.getMessage());
                        }
                    });
                    break;

                case DELETE:
                    // The path is type and key joined by "/", so "Task" and 12 give "Task/12".
                    // getString turns a numeric Key into its text.
                    mNetwork.DeleteBusinessObject(jsonObject.getString("@objectType") + "/" + jsonObject.getString("Key"), null, new ICallback<DAOObject>() {
                        @Override
                        public void onSuccess(DAOObject jsonObject) {
                            // On success only the timer is updated; the result box is left as it
                            // was.
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception ex) {
                            ShowExeption(ex.getMessage());
                        }
                    });
                    break;
            }

        } catch (JSONException ex)
        {
            ShowExeption(ex.getMessage());
        }
        catch (Exception ex)
        {
            ShowExeption(ex.getMessage());
        }
    }

    /**
     * Any failure both shows its message and stops the timer, so the time up to the failure is
     * still shown.
     */
    private void ShowExeption(String msg)
    {
        mTextViewResult.setText(msg);
        StopTimer();
    }

    private void InitButtonEvents()
    {
        mButtonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jsonObjTest = buildJSONObj();
                    callMe(jsonObjTest, Communication.HttpRequestMethod.GET);
                } catch (Exception ex) {
                    ShowExeption(ex.getMessage());
                }
            }
        });

        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jsonObjTest = buildJSONObj();
                    callMe(jsonObjTest, Communication.HttpRequestMethod.POST);

                } catch (Exception ex) {
                    ShowExeption(ex.getMessage());
                }
            }
        });

        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jsonObjTest = buildJSONObj();
                    callMe(jsonObjTest, Communication.HttpRequestMethod.DELETE);
                } catch (Exception ex) {
                    // Does the same two steps as ShowExeption.
                    mTextViewResult.setText(ex.getMessage());
                    StopTimer();
                }
            }
        });
    }

    private void StopTimer()
    {
      // If TimeUtils returns 1000 when the request starts and 1250 here, the view shows "Timer:
      // 250 ms".
      mTextViewTimer.setText("Timer: " + (TimeUtils.getCurrentTime() - TimerStartTime) + " ms");
    }
}
