/*
 * Shows a list of property descriptions as rows, each holding an input control for that property's
 * value in a DAO object; each description is a JSON object with PropertyType, PropertyID and
 * PropertyName. setSettings fills the list, and setData supplies the DAOObject the values are read
 * from. Without that object, no control is built and rows stay empty. getView reuses or inflates a
 * row and asks createPropertyUI for a control chosen by the property type and pre-filled with the
 * current value. Date controls, and the containers of rows whose type equals 4, open a date
 * control dialog on tap, which needs the adapter's context to be an Activity.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DateControlFragment;
import com.soldenix.clickmobile.marsupials.property.PropertyType;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An adapter for the GO view list
 */
public class GOViewAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Tag under which log entries from this adapter are written.
     */
    private static final String TAG = "GOViewAdapter";
    private final LayoutInflater layoutInflater;
    private LogManager logManager = LogManager.getLogManager();
    private Context context;
    private ArrayList<Pair<String, String>> itemsList;
    /**
     * Object whose property values pre-fill the controls; getView reads it on every call, so rows
     * bound before setData is called get no control.
     */
    private DAOObject daoObject;

    public GOViewAdapter(Context context) {
        // The superclass gets simple_list_item_2, but getView inflates its own row layout, so that
        // resource does not shape the rows shown here.
        super(context, android.R.layout.simple_list_item_2);
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(DAOObject dao) {
        daoObject = dao;
    }

    /**
     * Replaces the whole list: clear() runs first, so a null argument leaves the list empty. The
     * raw list is expected to hold JSONObject entries, since getView reads each item as one.
     */
    public void setSettings(ArrayList settings) {
        clear();
        if (settings != null) {
            this.addAll(settings);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflated with attachToRoot false, so the list view attaches the row itself.
            v = LayoutInflater.from(getContext()).inflate(R.layout.go_view_item_row, parent, false);
            // Set only when a row is first inflated, so a recycled row keeps the description of
            // the position it was created for.
            v.setContentDescription("" + position);
        }
        try {
            JSONObject object = getItem(position);
            LinearLayout container = (LinearLayout) v.findViewById(R.id.go_view_item_value_container);
            // A fresh control replaces the one of a recycled row.
            View property = createPropertyUI(object, position);
            container.removeAllViews();
            // The click listener and clickability are reset as well, so only rows whose type is 4
            // react to taps on the container.
            container.setOnClickListener(null);
            container.setClickable(false);
            if (property != null) {
                container.addView(property);
                // Type 4 rows get a container-wide tap handler that opens the dialog, in addition
                // to any listener on the control itself.
                if ((object.getInt("PropertyType")) == 4) {
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTimePickerDialog(v);
                        }
                    });
                }
            }

        } catch (Exception ex) {
        }
        // Any exception above ends the work for this row, and the row is returned as it stands;
        // nothing is logged here.
        return v;
    }

    /**
     * Returns a new control for one property, or null when no DAO object is set, when the type has
     * no case, or when reading the JSON or the value throws; the last case is logged as an error.
     * Every control gets the list position as its view id.
     */
    private View createPropertyUI(JSONObject object, int pos) {
        View propertyUI;
        try {
            int propType = object.getInt("PropertyType");
            int propId = object.getInt("PropertyID");
            String propName = object.getString("PropertyName");
            // Without a DAO object the switch is skipped and null is returned.
            if (daoObject != null) {
                switch (propType) {
                    case PropertyType.Long: {
                        EditText number = new EditText(getContext());
                        number.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // The cast to Object selects String.valueOf(Object), so a null value shows
                        // as the text "null" instead of throwing.
                        number.setText(String.valueOf((Object) daoObject.GetPropertyValue(propName)));
                        // Descriptions take the form name:position; for example, property "Count"
                        // at row 3 gives "Count:3".
                        number.setContentDescription("" + propName + ":" + pos);
                        number.setId(pos);
                        propertyUI = number;
                        break;
                    }
                    case PropertyType.Boolean: {
                        Switch aSwitch = new Switch(getContext());
                        // Unboxing throws if the value is null or not a Boolean; the catch below
                        // logs it and the row gets no control.
                        aSwitch.setChecked((Boolean) daoObject.GetPropertyValue(propName));
                        aSwitch.setId(pos);
                        // No colon separates name and position here: "Count" at row 3 gives
                        // "Count3".
                        aSwitch.setContentDescription("" + propName + pos);
                        propertyUI = aSwitch;
                        break;
                    }
                    case PropertyType.String: {
                        EditText string = new EditText(getContext());

                        string.setText(String.valueOf((Object) daoObject.GetPropertyValue(propName)));
                        string.setId(pos);
                        string.setContentDescription("" + propName + ":" + pos);
                        propertyUI = string;

                        break;
                    }
                    case PropertyType.Date: {
                        EditText date = new EditText(getContext());
                        date.setInputType(InputType.TYPE_CLASS_DATETIME);
                        date.setText(String.valueOf((Object) daoObject.GetPropertyValue(propName)));
                        date.setContentDescription("" + propName + ":" + pos);
                        date.setId(pos);
                        // A tap on the field opens the date control dialog through
                        // showTimePickerDialog.
                        date.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTimePickerDialog(v);
                            }
                        });
                        propertyUI = date;
                        break;
                    }
                    case PropertyType.Double: {
                        EditText decimal = new EditText(getContext());
                        // The decimal flag lets the keyboard offer a decimal point, unlike the
                        // Long case.
                        decimal.setInputType(
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        decimal.setText(String.valueOf((Object) daoObject.GetPropertyValue(propName)));
                        decimal.setContentDescription("" + propName + ":" + pos);
                        decimal.setId(pos);
                        propertyUI = decimal;
                        break;
                    }
                    case PropertyType.Duration: {
                        EditText time = new EditText(getContext());
                        // Duration uses the date-time input class with the time variation.
                        time.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                        time.setText(String.valueOf((Object) daoObject.GetPropertyValue(propName)));
                        time.setContentDescription("" + propName + ":" + pos);
                        time.setId(pos);
                        propertyUI = time;
                        break;
                    }
                    default: {
                        propertyUI = null;
                        // Unknown types are logged at info level and give null, so the row's
                        // container is left empty.
                        logManager.WriteLog(TAG, LogManager.LogLevel.info, "control type not supported yet" + propType + " for property id: " + propId);
                    }
                }
                return propertyUI;
            }
        } catch (Exception ex) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "error in creating property UI for property", null, ex);
        }
        return null;
    }

    /**
     * Shows a new DateControlFragment through the framework fragment manager under the tag
     * "timePicker"; the context passed to the constructor must be an Activity, or the cast throws
     * ClassCastException.
     */
    public void showTimePickerDialog(View v) {
        DateControlFragment newFragment = new DateControlFragment();
        newFragment.show(((Activity) context).getFragmentManager(), "timePicker");
    }
}
