/*
 * Screen for provoking server-side error cases against one business object. The user first fetches
 * an object by type and numeric key, and only then are the four test buttons enabled, because each
 * of their handlers works on the fetched object held in mDaoObject. A successful fetch fills the
 * property spinner from the object's scheme. It then reads the collection's form settings to find
 * a status property, shows the name of the current status and loads every related status object
 * into the target spinner. Each test sends the object through Network, after changing a field
 * locally for the update tests, and shows the outcome in its own TextView.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class ErrorHandlingFragment extends Fragment implements View.OnClickListener {

    /**
     * Result labels, one per test; each shows a success text or "Error: " followed by the
     * exception, and the transition-from label shows the current status name or "-".
     */
    TextView mResponseGetObject, mResponseObjectUpdatedByAnotherProcess, mResponseDeleteObjectFailed,
            mResponseStatusTransitionChangeFailed, mResponseStatusTransitionFrom, mResponseEditProperty;
    /**
     * mSpinnerEditProperty lists the loaded object's property names; mStatusTransitionChangeTo
     * lists the related status objects and gets its adapter only once that list has loaded.
     */
    Spinner mSpinnerEditProperty, mStatusTransitionChangeTo;
    EditText mObjectType, mObjectKey, mEditPropertyValue;

    /**
     * Object from the last successful fetch; set back to null when a fetch fails, which also
     * disables the triggers that read it.
     */
    DAOObject mDaoObject;
    Button mSendStatusTransitionChange;

    /**
     * Status value read from the fetched object's JSON and written back after a status test; -1
     * while it has not been read or reading it failed.
     */
    int mStatusPropOrigValue;
    /**
     * Name of the status property from the form settings; null or empty when the collection has
     * none, in which case the status button is disabled.
     */
    String mStatusPropName;

    /**
     * Test buttons that need a fetched object, switched on and off together by setEnabledTriggers;
     * the getObject button is not in it, so a fetch can always be started.
     */
    List<View> mTriggers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_error_handling, container, false);

        mTriggers = new ArrayList<>(0);

        mResponseEditProperty = v.findViewById(R.id.edit_property_response);
        mSpinnerEditProperty = v.findViewById(R.id.edit_property_spinner);
        mEditPropertyValue = v.findViewById(R.id.edit_property_value);

        v.findViewById(R.id.getObject).setOnClickListener(this);
        v.findViewById(R.id.object_updated_by_another_process_btn).setOnClickListener(this);
        v.findViewById(R.id.object_deleted_failed_btn).setOnClickListener(this);
        v.findViewById(R.id.edit_property_failed_btn).setOnClickListener(this);
        mSendStatusTransitionChange = (Button) v.findViewById(R.id.status_transition_change_btn);
        mSendStatusTransitionChange.setOnClickListener(this);

        mTriggers.add(v.findViewById(R.id.object_updated_by_another_process_btn));
        mTriggers.add(v.findViewById(R.id.object_deleted_failed_btn));
        mTriggers.add(v.findViewById(R.id.edit_property_failed_btn));
        mTriggers.add(mSendStatusTransitionChange);

        mResponseGetObject = v.findViewById(R.id.getResponse);
        mResponseObjectUpdatedByAnotherProcess = v.findViewById(R.id.object_updated_by_another_process_response);
        mResponseDeleteObjectFailed = v.findViewById(R.id.object_deleted_failed_response);
        mResponseStatusTransitionChangeFailed = v.findViewById(R.id.status_transition_change_response);
        mResponseStatusTransitionFrom = v.findViewById(R.id.status_transition_change_from);
        mStatusTransitionChangeTo = v.findViewById(R.id.status_transition_change_to);

        mObjectType = v.findViewById(R.id.objectType);
        mObjectKey = v.findViewById(R.id.objectKey);
        // Digits-only keyboard, because getObject parses this text with Integer.parseInt.
        mObjectKey.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Start with the tests disabled: their handlers dereference mDaoObject, which is null
        // until a fetch succeeds.
        setEnabledTriggers(false);

        return v;
    }

    /**
     * Rebuilds the property spinner: empty when no object is loaded, otherwise the keys of the
     * scheme's property map, in that map's key order.
     */
    private void setPropertiesList() {
        if (mDaoObject == null) {
            mSpinnerEditProperty.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[0]));
        } else {

            mSpinnerEditProperty.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    mDaoObject.GetDAOScheme().GetSchemePropertiesList().keySet().toArray()));
        }
    }

    /**
     * Builds a query from the type and key fields and hands it with the callback to DataGateway.
     * Any exception from the setters or from parseInt is printed and the query is still sent with
     * whatever was set before the failure; an empty or non-numeric key, for example, leaves the
     * type set and the key unset.
     */
    private void getObject(ICallback<DAOObject> callback) {
        QueryObject tmpQuery = new QueryObject();
        try {
            tmpQuery.set_ObjectType(mObjectType.getText().toString());
            tmpQuery.set_ObjectKey(Integer.parseInt(mObjectKey.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        DataGateway.getInstance().getBussinessObject(tmpQuery, callback);
    }

    /**
     * Applies one enabled state to every view in mTriggers.
     */
    private void setEnabledTriggers(boolean enabled) {
        for (View v : mTriggers) {
            v.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; the four test cases dereference mDaoObject, which the disabled
        // state of their buttons keeps from being null.
        switch (v.getId()) {
            case R.id.getObject:
                getObject(new ICallback<DAOObject>() {
                    @Override
                    public void onSuccess(DAOObject data) {
                        mDaoObject = data;
                        mResponseGetObject.setText("Success");
                        // Enables all four tests, the status button included; the form-settings
                        // callback below may disable that one again.
                        setEnabledTriggers(true);


                        // Clears the value left by an earlier object, so a failed read below
                        // leaves -1 rather than a stale status.
                        mStatusPropOrigValue = -1;

                        setPropertiesList();

                        // Second request: the collection's form settings name its status property,
                        // if it has one.
                        BusinessSettings.getInstance().getFormSettings(mDaoObject.GetCollectionName(), new ICallback<SettingsForm>() {
                            @Override
                            public void onSuccess(SettingsForm data) {

                                final String propName = data.getStatusPropertyName();

                                if (propName != null && !propName.isEmpty()) {
                                    mSendStatusTransitionChange.setEnabled(true);

                                    //get current value

                                    try {

                                        QueryObject localQueryObject = new QueryObject();
                                        // getInt throws if the property is missing or not numeric;
                                        // the catch below then shows "-" and leaves
                                        // mStatusPropOrigValue at -1. The value read serves both
                                        // as the key of the current status object and as the value
                                        // restored after a status test.
                                        mStatusPropOrigValue = mDaoObject.GetJsonData().getInt(propName);
                                        localQueryObject.set_ObjectKey(mStatusPropOrigValue);
                                        // The status object type is the related object name
                                        // DataGateway gives for this collection and property.
                                        localQueryObject.set_ObjectType(DataGateway.getInstance().getRelatedObjectName(mDaoObject.GetCollectionName(), propName));

                                        // Fetches the current status object only to show its name
                                        // in the "from" label.
                                        DataGateway.getInstance().getBussinessObject(localQueryObject, new ICallback<DAOObject>() {
                                            @Override
                                            public void onSuccess(DAOObject data) {
                                                mResponseStatusTransitionFrom.setText(data.getName());
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                mResponseStatusTransitionFrom.setText("-");
                                            }
                                        });

                                        //get all values
                                        QueryObject tmpQuery = new QueryObject();
                                        tmpQuery.set_ObjectType(DataGateway.getInstance().getRelatedObjectName(mDaoObject.GetCollectionName(), propName));
                                        // Loads all objects of the status type to fill the target
                                        // spinner.
                                        DataGateway.getInstance().getBussinessObjectList(tmpQuery, new ICallback<DAOArray>() {
                                            @Override
                                            public void onSuccess(DAOArray data) {
                                                // Same list reference, captured by the adapter
                                                // below; no copy is made.
                                                final DAOArray copyOfData = data;

                                                // Adapter over the DAOArray: one row per element,
                                                // each showing the element's name.
                                                mStatusTransitionChangeTo.setAdapter(new BaseAdapter() {
                                                    @Override
                                                    public int getCount() {
                                                        return copyOfData.size();
                                                    }

                                                    @Override
                                                    public DAOObject getItem(int position) {
                                                        // The cast requires every element of the list to be
                                                        // a DAOObject.
                                                        return (DAOObject) copyOfData.get(position);
                                                    }

                                                    @Override
                                                    public long getItemId(int position) {
                                                        // Rows have no stable id, so the position is
                                                        // returned instead.
                                                        return position;
                                                    }

                                                    @Override
                                                    public View getView(int position, View convertView, ViewGroup parent) {
                                                        if (convertView == null) {
                                                            // The root of simple_spinner_dropdown_item is a
                                                            // TextView, which the cast below relies on.
                                                            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                                                        }

                                                        ((TextView)convertView).setText(getItem(position).getName());

                                                        return convertView;
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // A failed list load is reported on the status
                                                // test's result label.
                                                mResponseStatusTransitionChangeFailed.setText("Error: " + e);
                                            }
                                        });

                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        mResponseStatusTransitionFrom.setText("-");
                                        mResponseStatusTransitionChangeFailed.setText("Error: " + e);
                                    }

                                } else {
                                    // No status property: the status test cannot run, so its
                                    // button is disabled and both status labels show "-".
                                    mSendStatusTransitionChange.setEnabled(false);
                                    mResponseStatusTransitionFrom.setText("-");
                                    mResponseStatusTransitionChangeFailed.setText("-");
                                }

                                // Stored after either branch, so it is null or empty whenever the
                                // status button was disabled above.
                                mStatusPropName = propName;
                            }

                            // A settings failure is ignored; the status controls keep their
                            // current state.
                            @Override
                            public void onError(Exception e) {
                            }
                        });

                    }

                    @Override
                    public void onError(Exception e) {
                        // Failed fetch: forget the object, empty the property spinner and disable
                        // the tests so none runs on a null object.
                        mDaoObject = null;
                        mResponseGetObject.setText("Error: " + e);
                        setPropertiesList();
                        setEnabledTriggers(false);
                    }
                });
                break;

            case R.id.object_updated_by_another_process_btn:
                // Reads the current revision; the cast needs the stored value to be an Integer.
                // Example: revision 7 gives fakeRev 17, which the message below reports.
                final int rev = (int) mDaoObject.GetPropertyValue("Revision");
                final int fakeRev = rev + 10;

                mResponseObjectUpdatedByAnotherProcess.setText("Change revision from " + rev + " to " + fakeRev + ", and send to server");

                try {
                    // The object is sent with its revision raised by 10.
                    mDaoObject.SetPropertyValue("Revision", fakeRev);
                    new Network().UpdateBusinessObject(mDaoObject, new ICallback() {
                        @Override
                        public void onSuccess(Object data) {
                            mResponseObjectUpdatedByAnotherProcess.setText("Success!?!?!?");
                            try {
                                // Restores the real revision in both outcomes, so later tests send
                                // the object with the revision it was fetched with.
                                mDaoObject.SetPropertyValue("Revision", rev);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            mResponseObjectUpdatedByAnotherProcess.setText("Error: " + e);
                            try {
                                mDaoObject.SetPropertyValue("Revision", rev);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    mResponseObjectUpdatedByAnotherProcess.setText("Error: " + e);
                }
                break;

            case R.id.object_deleted_failed_btn:
                // Deletes the fetched object as it stands; nothing is changed locally, so nothing
                // needs restoring.
                new Network().DeleteBusinessObject(mDaoObject, new ICallback() {
                    @Override
                    public void onSuccess(Object data) {
                        mResponseDeleteObjectFailed.setText("Success!?!?!?");
                    }

                    @Override
                    public void onError(Exception e) {
                        mResponseDeleteObjectFailed.setText("Error: " + e);
                    }
                });
                break;

            case R.id.edit_property_failed_btn:
                // Name of the property picked in the spinner; the cast needs the scheme keys to be
                // Strings.
                final String propName = (String) mSpinnerEditProperty.getAdapter().getItem(mSpinnerEditProperty.getSelectedItemPosition());
                // Saved so the property can be put back if setting the new value throws or the
                // server refuses it, so the later tests start from the object as it was fetched.
                final Object origPropValue = mDaoObject.GetPropertyValue(propName);
                try {
                    // The new value is always set as a String, whatever the property's type.
                    mDaoObject.SetPropertyValue(propName, mEditPropertyValue.getText().toString());
                    new Network().UpdateBusinessObject(mDaoObject, new ICallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // On success the new value stays on the local object.
                            mResponseEditProperty.setText("Success?!?!?!");
                        }

                        @Override
                        public void onError(Exception e) {
                            mResponseEditProperty.setText("Error: " + e);
                            try {
                                mDaoObject.SetPropertyValue(propName, origPropValue);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mResponseEditProperty.setText("Error: " + e);
                    try {
                        mDaoObject.SetPropertyValue(propName, origPropValue);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        mResponseEditProperty.setText("Error: " + e1);
                    }
                }
                break;

            case R.id.status_transition_change_btn:
                // Guard: no adapter before the status list has loaded, and INVALID_POSITION when
                // that list is empty or nothing is selected.
                if (mStatusTransitionChangeTo.getAdapter() == null
                        || mStatusTransitionChangeTo.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    mResponseStatusTransitionChangeFailed.setText("Error: status list not loaded");
                    break;
                }
                // The cast assumes the adapter built in the form-settings callback.
                final DAOObject selectedItem = (DAOObject) mStatusTransitionChangeTo.getAdapter().getItem(mStatusTransitionChangeTo.getSelectedItemPosition());

                try {
                    // Sets the status property, under the name stored by the form-settings
                    // callback, to the chosen object's key.
                    mDaoObject.SetPropertyValue(mStatusPropName, selectedItem.getKey());
                    new Network().UpdateBusinessObject(mDaoObject, new ICallback() {
                        @Override
                        public void onSuccess(Object data) {
                            try {
                                // Writes the fetched status value back in both outcomes; if it
                                // could not be read, this writes -1.
                                mDaoObject.SetPropertyValue(mStatusPropName, mStatusPropOrigValue);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            mResponseStatusTransitionChangeFailed.setText("Success?!?!?!");
                        }

                        @Override
                        public void onError(Exception e) {
                            try {
                                mDaoObject.SetPropertyValue(mStatusPropName, mStatusPropOrigValue);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            mResponseStatusTransitionChangeFailed.setText("Error: " + e);
                        }
                    });
                } catch (Exception e) {
                    // Reached when setting the status property locally throws; no request is sent
                    // then.
                    mResponseStatusTransitionChangeFailed.setText("Error: " + e);
                }
                break;
        }
    }
}// end ErrorHandlingFragment
