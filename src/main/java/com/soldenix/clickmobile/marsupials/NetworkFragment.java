/*
 * Provides a test screen for sending GET, POST and DELETE requests for business objects, and for
 * triggering authentication, cookie clearing and storage-credential clearing. A button press
 * builds a JSONObject with buildJSONObj, either from the key/value fields and the property type
 * spinner or by parsing the text of the result view. It then passes that object to callMe, which
 * picks a Network call by HTTP method. Each request callback writes the response or error message
 * to the result view and calls StopTimer, which shows the time since callMe recorded
 * TimerStartTime.
 */
package com.soldenix.clickmobile.marsupials;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Files.FilesGateway;
import com.soldenix.clickmobile.marsupials.Networking.Communication;
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.Security.Authentication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFragment extends Fragment {
    private static final String TAG = "MainLog";
    /**
     * Created once per view in onCreateView and used for all requests from this screen.
     */
    private Network mNetwork;

    private TextView mObjType, mObjTypeName, mObjKey, mObjKeyValue, mObjProperty1Key, mObjProperty1Value;
    private CheckBox mCheckBoxUseUIProps;
    private Spinner mSpinnerPropType;
    private Button mButtonGet, mButtonPost, mButtonDelete;
    private TextView mTextViewResult, mTextViewTimer;
    private Button mButtonAuthenticate;
    private Button mButtonClearCookies;
    private Button mButtonClearS3Credentials;
    /**
     * Set by callMe just before a request starts; StopTimer subtracts it from the current time.
     */
    private long TimerStartTime;

    public NetworkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_network, container, false);

        mObjType = (TextView) v.findViewById(R.id.editTextObjType);
        mObjTypeName = (TextView) v.findViewById(R.id.editTextObjTypeValue);
        mObjKey = (TextView) v.findViewById(R.id.editTextKey);
        mObjKeyValue = (TextView) v.findViewById(R.id.editTextKeyValue);
        mObjProperty1Key = (TextView) v.findViewById(R.id.editTextProperty1Key);
        mObjProperty1Value = (TextView) v.findViewById(R.id.editTextproperty1Value);
        mCheckBoxUseUIProps = (CheckBox) v.findViewById(R.id.checkboxSendByUI);
        mSpinnerPropType = (Spinner) v.findViewById(R.id.spinnerPropType);

        mButtonGet = (Button) v.findViewById(R.id.buttonGet);
        mButtonPost = (Button) v.findViewById(R.id.buttonPost);
        mButtonDelete = (Button) v.findViewById(R.id.buttonDelete);
        mButtonAuthenticate = v.findViewById(R.id.buttonAuthenticate);
        mButtonClearCookies = v.findViewById(R.id.buttonClearCookies);
        mButtonClearS3Credentials = v.findViewById(R.id.buttonClearOnlineStorageProviderCredentials);

        mTextViewResult = (TextView) v.findViewById(R.id.textViewREsult);
        mTextViewTimer = (TextView) v.findViewById(R.id.TimerView);

        // Fills the type spinner from the so_property_types array; buildJSONObj switches on the
        // selected item's text, so those strings must match its case labels.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.so_property_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPropType.setAdapter(adapter);

        mNetwork = new Network();
        // Must run after the buttons are found above, as it sets listeners on them.
        InitButtonEvents();

        return v;
    }

    private JSONObject buildJSONObj() {
        JSONObject ret = null;

        if (mCheckBoxUseUIProps.isChecked()) {
            ret = new JSONObject();
            try {
                ret.put(mObjType.getText().toString(), mObjTypeName.getText().toString());
                SimpleDateFormat sdf;
                Date d;
                JSONObject jo;
                JSONArray ja;

                // An empty key value leaves the key out; non-numeric text throws
                // NumberFormatException, handled by the catch below.
                if (mObjKeyValue.getText().length() > 0)
                    ret.put(mObjKey.getText().toString(), Integer.parseInt(mObjKeyValue.getText().toString()));
                if (mObjProperty1Value.getText().length() > 0) {

                    // A type text that matches no case adds no property.
                    switch (mSpinnerPropType.getSelectedItem().toString()) {
                        case "Boolean":
                            // Boolean.valueOf yields true only for "true" in any letter case; any
                            // other text becomes false rather than an error.
                            ret.put(mObjProperty1Key.getText().toString(), Boolean.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Date":

                            // Parsing and then formatting with the same pattern checks the text
                            // against the DateFormat_SO pattern and stores it in that pattern;
                            // text that does not parse throws ParseException.
                            sdf = new SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                            d = sdf.parse(mObjProperty1Value.getText().toString());
                            ret.put(mObjProperty1Key.getText().toString(), sdf.format(d));
                            break;
                        case "Double":
                            ret.put(mObjProperty1Key.getText().toString(), Double.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Duration":
                            // Duration, Long and Relative time are all parsed as int, so text such
                            // as "2.5" or a number outside int range throws NumberFormatException.
                            ret.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Key":
                            // A Key property is sent as a nested object, e.g. value 7 gives
                            // {"Key":7} under the property key.
                            jo = new JSONObject();
                            jo.put("Key", Integer.valueOf(mObjProperty1Value.getText().toString()));
                            ret.put(mObjProperty1Key.getText().toString(), jo);
                            break;
                        case "Long":
                            ret.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "Multivalue":
                            // Multivalue wraps the same nested object in a one-element array:
                            // value 7 gives [{"Key":7}].
                            ja = new JSONArray();
                            jo = new JSONObject();
                            jo.put("Key", Integer.valueOf(mObjProperty1Value.getText().toString()));
                            ja.put(jo);
                            ret.put(mObjProperty1Key.getText().toString(), ja);
                            break;
                        case "Relative time":
                            ret.put(mObjProperty1Key.getText().toString(), Integer.valueOf(mObjProperty1Value.getText().toString()));
                            break;
                        case "String":
                            ret.put(mObjProperty1Key.getText().toString(), mObjProperty1Value.getText());
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure above discards the partly built object, so the caller gets null.
                ret = null;
                mTextViewResult.setText(e.getMessage());
                StopTimer();
            }
        } else {
            try {
                // With the checkbox clear, the result view's current text is the request body, so
                // it must hold a whole JSON object; on a parse error ret stays null.
                ret = new JSONObject(mTextViewResult.getText().toString());
            } catch (JSONException e) {
                mTextViewResult.setText(e.getMessage());
                StopTimer();
            }
        }
        return ret;
    }

    private void callMe(JSONObject jo, Communication.HttpRequestMethod requestMethod) {
        try {
            TimerStartTime = TimeUtils.getCurrentTime();
            switch (requestMethod) {
                case DELETE:
                    mNetwork.DeleteBusinessObjectTEST(jo.getString("@objectType") + "/" + jo.getString("Key"), null, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // A successful delete updates only the timer; the result view keeps
                            // its previous text.
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception e) {
                            mTextViewResult.setText(e.getMessage());
                            StopTimer();
                        }
                    });
                    break;
                case GET:
                    // A non-empty key field fetches one object by type and key; otherwise the list
                    // for the type is fetched.
                    if (mObjKeyValue != null && mObjKeyValue.getText().length() > 0) {
                        mNetwork.GetObjectByKeyTEST(jo.getString("@objectType") + "/" + jo.getString("Key"), null, new ICallback<JSONObject>() {

                            @Override
                            public void onSuccess(JSONObject result) {
                                mTextViewResult.setText(result.toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception e) {
                                mTextViewResult.setText(e.getMessage());
                                StopTimer();
                            }
                        });

                    } else {
                        mNetwork.GetObjectsListByTypeTEST(jo.getString("@objectType"), new ICallback<JSONArray>() {
                            @Override
                            public void onSuccess(JSONArray result) {
                                mTextViewResult.setText(result.toString());
                                StopTimer();
                            }

                            @Override
                            public void onError(Exception e) {
                                mTextViewResult.setText(e.getMessage());
                                StopTimer();
                            }
                        });

                    }
                    break;
                case POST:
                    // Passes the object type and the whole object, so every entry built by
                    // buildJSONObj goes into the request.
                    mNetwork.UpdateBusinessObjectTEST(jo.getString("@objectType"), jo, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            mTextViewResult.setText(result.toString());
                            StopTimer();
                        }

                        @Override
                        public void onError(Exception e) {
                            mTextViewResult.setText(e.getMessage());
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
                JSONObject jo = buildJSONObj();
                // Catches what callMe throws besides JSONException, including the
                // NullPointerException when buildJSONObj returned null, and shows its message.
                try {
                    callMe(jo, Communication.HttpRequestMethod.GET);
                } catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }

        });

        mButtonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jo = buildJSONObj();
                try {
                    callMe(jo, Communication.HttpRequestMethod.POST);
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
                    JSONObject jo = buildJSONObj();
                    callMe(jo, Communication.HttpRequestMethod.DELETE);
                } catch (Exception e) {
                    mTextViewResult.setText(e.getMessage());
                    StopTimer();
                }
            }
        });

        mButtonAuthenticate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the outcome only as a Toast; the result value is not used.
                Authentication.getInstance().authenticate(true, new ICallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Toast.makeText(mButtonAuthenticate.getContext(), "Authenticate succeeded", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(mButtonAuthenticate.getContext(), "Authenticate failed, error: " + e, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        mButtonClearCookies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CookiesStorage.getInstance().removeAll();
                // The authenticate button serves only as a source of a Context for the Toast.
                Toast.makeText(mButtonAuthenticate.getContext(), "Clear Cookies succeeded", Toast.LENGTH_LONG).show();
            }
        });
        mButtonClearS3Credentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored credentials by setting null; no confirmation is shown.
                FilesGateway.INSTANCE.setCredentials(null);
            }
        });
    }

    private void StopTimer() {
        // Elapsed time is the difference of two TimeUtils.getCurrentTime readings, e.g. a start of
        // 1000 and a current reading of 1250 shows "Timer: 250 ms".
        mTextViewTimer.setText("Timer: " + (TimeUtils.getCurrentTime() - TimerStartTime) + " ms");
    }
}
