/*
 * Screen for sending test requests to the server through Network and showing the reply and the
 * elapsed time. buildJSONObj produces the request body, either by assembling it from the form
 * fields or by parsing the text in the result view. callMe then reads "@objectType" and "Key" from
 * that body to make a GET, POST or DELETE call. Replies and errors are written to the result view.
 * Each callback and error path calls StopTimer, which shows the time since callMe recorded
 * TimerStartTime.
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
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Networking.Communication;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFragment extends Fragment {
    private static final String TAG = "MainLog";
    private Network mNetwork;
    private TextView mObjType;
    private TextView mObjKey;
    private TextView mObjProperty1Key;
    private TextView mObjTypeName;
    private TextView mObjKeyValue;
    private TextView mObjProperty1Value;
    private CheckBox mCheckBoxUseUIProps;
    private Spinner mSpinnerPropType;
    private Button mButtonGet;
    private Button mButtonPost;
    private Button mButtonDelete;
    private TextView mTextViewResult;
    private TextView mTextViewTimer;
    /**
     * Set in callMe just before a request is dispatched. StopTimer subtracts it from the current
     * time.
     */
    private long TimerStartTime;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        mObjType = (TextView) view.findViewById(R.id.editTextObjType);
        mObjTypeName = (TextView) view.findViewById(R.id.editTextObjTypeValue);
        mObjKey = (TextView) view.findViewById(R.id.editTextKey);
        mObjKeyValue = (TextView) view.findViewById(R.id.editTextKeyValue);
        mObjProperty1Key = (TextView) view.findViewById(R.id.editTextProperty1Key);
        mObjProperty1Value = (TextView) view.findViewById(R.id.editTextproperty1Value);
        mCheckBoxUseUIProps = (CheckBox) view.findViewById(R.id.checkboxSendByUI);
        mSpinnerPropType = (Spinner) view.findViewById(R.id.spinnerPropType);
        mButtonGet = (Button) view.findViewById(R.id.buttonGet);
        mButtonPost = (Button) view.findViewById(R.id.buttonPost);
        mButtonDelete = (Button) view.findViewById(R.id.buttonDelete);
        mTextViewResult = (TextView) view.findViewById(R.id.textViewREsult);
        mTextViewTimer = (TextView) view.findViewById(R.id.TimerView);
        // The spinner choices come from the so_property_types array. buildJSONObj switches on the
        // chosen text, so an entry only has an effect if it exactly matches one of its case
        // labels.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.so_property_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPropType.setAdapter(adapter);
        mNetwork = new Network();
        InitButtonEvents();
        return view;
    }

    private JSONObject buildJSONObj() {
        JSONObject jsonObject = null;
        // When checked, the body is built from the form fields. When unchecked, the text the
        // result view currently shows is parsed as JSON and sent, for example a previous reply.
        if (mCheckBoxUseUIProps.isChecked()) {
            jsonObject = new JSONObject();
            try {
                // The type label field is used as the JSON name. callMe later reads "@objectType",
                // so that label must hold that name for requests to find the type.
                jsonObject.put(mObjType.getText().toString(), mObjTypeName.getText().toString());
                // The key is only added when a value is typed. Text that is not an integer throws
                // NumberFormatException, which the catch below shows. GET by key and DELETE read
                // this value back as "Key".
                if (mObjKeyValue.getText().length() > 0) {
                    jsonObject.put(mObjKey.getText().toString(), Integer.parseInt(mObjKeyValue.getText().toString()));
                }
                if (mObjProperty1Value.getText().length() > 0) {
                    // The spinner text picks the JSON type for property 1's value. Example: label
                    // "Resource", value "12" and type Key give {"Resource":{"Key":12}}. Multivalue
                    // gives {"Resource":[{"Key":12}]}.
                    switch (mSpinnerPropType.getSelectedItem().toString()) {
                        case "String":
                            jsonObject.put(mObjProperty1Key.getText().toString(), mObjProperty1Value.getText());
                            break;
                        case "Boolean":
                            jsonObject.put(mObjProperty1Key.getText().toString(), Boolean.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Date":
                            // The date is parsed with the DateFormat_SO pattern and formatted
                            // back. Only text matching that pattern passes, and it is sent in that
                            // pattern.
                            SimpleDateFormat sdf = new SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                            Date dateObj = sdf.parse(mObjProperty1Value.getText().toString());
                            jsonObject.put(mObjProperty1Key.getText().toString(), sdf.format(dateObj));
                            break;
                        case "Double":
                            jsonObject.put(mObjProperty1Key.getText().toString(), Double.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Duration":
                            // Duration, Long and Relative time are all parsed as int, so values
                            // outside int range fail with NumberFormatException.
                            jsonObject.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Key":
                            JSONObject jsonObject2 = new JSONObject();
                            jsonObject2.put("Key", Integer.valueOf(mObjProperty1Value.getText().toString()));
                            jsonObject.put(mObjProperty1Key.getText().toString(), jsonObject2);
                            break;
                        case "Long":
                            jsonObject.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Multivalue":
                            JSONArray jsonArray = new JSONArray();
                            jsonObject2 = new JSONObject();
                            jsonObject2.put("Key", Integer.valueOf(mObjProperty1Value.getText().toString()));
                            jsonArray.put(jsonObject2);
                            jsonObject.put(mObjProperty1Key.getText().toString(), jsonArray);
                            break;
                        case "Relative time":
                            jsonObject.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                    }
                }
            } catch (Exception e) {
                mTextViewResult.setText(e.getMessage());
                StopTimer();
            }

        } else {
            try {
                // A parse failure leaves jsonObject null, and null is what gets returned.
                jsonObject = new JSONObject(mTextViewResult.getText().toString());
            } catch (JSONException e) {
                mTextViewResult.setText(e.getMessage());
                StopTimer();
            }
        }
        return jsonObject;
    }


    private void callMe(JSONObject jsonObject, Communication.HttpRequestMethod method) {
        try {
            // The start time is recorded before dispatch, so StopTimer in the callbacks measures
            // the whole request.
            TimerStartTime = TimeUtils.getCurrentTime();
            switch (method) {
                case GET:
                    // TextView.length() is the length of its text. An empty key field lists all
                    // objects of the type instead of fetching one.
                    if (mObjKeyValue == null || mObjKeyValue.length() == 0) {
                        mNetwork.GetObjectsListByTypeTEST(jsonObject.getString("@objectType"), new ICallback<JSONArray>() {
                            @Override
                            public void onSuccess(JSONArray resultFromServer) {
                                mTextViewResult.setText(resultFromServer.toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception mException) {
                                mTextViewResult.setText(mException.getMessage());
                                StopTimer();
                            }
                        });
                    } else {
                        // The path is the type and the key joined by "/". getString throws
                        // JSONException if "Key" is absent, for example when the body was parsed
                        // from text that lacks it.
                        mNetwork.GetObjectByKeyTEST(jsonObject.getString("@objectType") + "/" + jsonObject.getString("Key"), null, new ICallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject resultFromServer) {
                                mTextViewResult.setText(resultFromServer.toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception mException) {
                                mTextViewResult.setText(mException.getMessage());
                                StopTimer();
                            }
                        });
                    }
                    break;
                case POST:
                    // POST sends the whole body for the type. A raw ICallback is used, so the
                    // result is shown through its toString.
                    mNetwork.UpdateBusinessObjectTEST(jsonObject.getString("@objectType"), jsonObject, new ICallback() {
                        @Override
                        public void onSuccess(Object resultFromServer) {
                            mTextViewResult.setText(resultFromServer.toString());
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception mException) {
                            mTextViewResult.setText(mException.getMessage());
                            StopTimer();
                        }
                    });
                    break;
                case DELETE:
                    // DELETE uses the same type/key path. Its success callback only updates the
                    // timer and leaves the result view unchanged.
                    mNetwork.DeleteBusinessObjectTEST(jsonObject.getString("@objectType") + "/" + jsonObject.getString("Key"), null, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject resultFromServer) {
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception mException) {
                            mTextViewResult.setText(mException.getMessage());
                            StopTimer();
                        }
                    });
                    break;
            }
        } catch (JSONException e) {
            mTextViewResult.setText(e.getMessage());
            StopTimer();
        }
    }

    private void InitButtonEvents() {
        mButtonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If buildJSONObj returns null, callMe fails when reading from it, and this catch
                // shows the message.
                JSONObject jso = buildJSONObj();
                try {
                    callMe(jso, Communication.HttpRequestMethod.GET);
                } catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });
        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jso = buildJSONObj();
                try {
                    callMe(jso, Communication.HttpRequestMethod.POST);
                } catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jso = buildJSONObj();
                    callMe(jso, Communication.HttpRequestMethod.DELETE);
                } catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });
    }

    private void StopTimer() {
        // The difference is shown with an ms label. For example, a start at 1000 and a stop at
        // 1250 shows "Timer: 250 ms".
        mTextViewTimer.setText("Timer: " + (TimeUtils.getCurrentTime() - TimerStartTime) + " ms");
    }
}
