/*
 * Supplies a dropdown list of DAOObject records, each row showing chosen JSON field values as
 * text. Index 0 of the data is a null row meaning no selection. The closed view shows the hint for
 * it, and the dropdown shows it as a none entry only after setSelectNoneEnabled(true), otherwise
 * as an empty ViewStub. setData builds the list and adds that row, getPositionByKey maps a record
 * key to a position, and getView and getDropDownView both take their text from getTextValue.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.R;

import org.json.JSONException;

public class DictionaryAdapter extends BaseAdapter {

    private static final String TAG = "DictionaryAdapter";
    /**
     * Field names whose values are joined into each row's text; Name is used when the constructor
     * gets null.
     */
    private  String[] displayFields;

    private DAOArray data;
    private boolean selectNoneEnabled;
    private CharSequence contentDescription;
    /**
     * Padding in pixels applied on every side of each dropdown row.
     */
    int defaultMargin;
    float textSize;
    /**
     * Text shown for the null row or when a field lookup fails.
     */
    String hint;

    public DictionaryAdapter(String[] displayFields) {
        this.textSize = (float) ClickMobileApplication.getAppContext().getResources().getDimension(R.dimen.property_value_text_size);
        if (displayFields != null) {
            this.displayFields = displayFields;
        }else {
            this.displayFields = new String[] {"Name"};
        }
        defaultMargin = (int) ClickMobileApplication.getAppContext().getResources().getDimension(R.dimen.default_margin);
        hint = ClickMobileApplication.getAppContext().getString(R.string.no_item_selected);
    }

    public void setSelectNoneEnabled(boolean enabled) {
        this.selectNoneEnabled = enabled;
    }

    public void clear() {
        if (data != null)
            data.clear();
    }

    /**
     * The first call keeps the given array itself; later calls append to it, so call clear() first
     * to replace the contents.
     */
    public void setData(DAOArray data) {
        if (this.data == null) {
            this.data = data;
        } else {
            this.data.addAll(data);
        }
        // The null "none" row is added at the top when the list has data and the row is not
        // there yet.
        if (getCount() > 0 && this.data.get(0) != null) {
            this.data.add(0, null);
        }
    }

    @Override
    public int getCount() {
        if (data == null)
            return 0;
        return data.size();
    }

    @Override
    public DAOObject getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Scans from index 1 to skip the none row and returns the first record with a matching key; 0,
     * the none row, means no match.
     */
    public int getPositionByKey(int key) {
        int count = getCount();
        for (int i = 1; i < count; ++i) {
            DAOObject daoObject = getItem(i);
            if (daoObject != null && daoObject.getKey() == key)
                return i;
        }
        return 0;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {

            view = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.dictionary_list_item, parent, false);
        }
        String textValue = getTextValue(pos);
        view.setText(textValue);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextAppearance(R.style.propertyText);
        view.setContentDescription(contentDescription + ":" + textValue);
        // Greyed out when either this row or the whole parent is disabled.
        view.setTextColor(isEnabled(pos) && parent.isEnabled() ? ContextCompat.getColor(parent.getContext(), R.color.property_text_color) : ContextCompat.getColor(parent.getContext(),R.color.disable));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (position == 0) {
            if (selectNoneEnabled) {
                // A ViewStub recycled from a hidden none row cannot be cast to TextView, so a new
                // row is inflated instead.
                if (convertView == null || (convertView instanceof ViewStub)) {
                    view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.dictionary_list_item, parent, false);
                } else {
                    view = (TextView) convertView;
                }

                view.setText(R.string.none);
                view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                view.setContentDescription(contentDescription + ":" + view.getText().toString());
                view.setPaddingRelative(defaultMargin,defaultMargin,defaultMargin,defaultMargin);
                view.setTextAppearance(R.style.propertyText);

            } else {
                // An empty ViewStub hides the none row while positions stay aligned with the data.
                return new ViewStub(parent.getContext());
            }
        } else {
            if (convertView == null || (convertView instanceof ViewStub)) {
                view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.dictionary_list_item, parent, false);
            } else {
                view = (TextView) convertView;
            }

            view.setText(getTextValue(position));
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setContentDescription(contentDescription + ":" + view.getText().toString());
            view.setPaddingRelative(defaultMargin,defaultMargin,defaultMargin,defaultMargin);
            view.setTextAppearance(R.style.propertyText);
        }
        return view;
    }

    /**
     * Joins the values of displayFields with a comma and space, so fields Name and Code on a
     * record holding Pump and P1 give "Pump, P1". The null none row, or a JSONException from any
     * lookup, gives the hint instead.
     */
    private String getTextValue(int position) {
        DAOObject obj = getItem(position);
        if (obj != null)
            try {
                String val = String.valueOf(obj.GetJsonData().get(displayFields[0]));
                for (int i = 1; i < displayFields.length; i++) {
                    val = val + ", " + obj.GetJsonData().get(displayFields[i]);
                }
                return val;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return hint;
    }

    public void setContentDescription(CharSequence contentDescription) {
        this.contentDescription = contentDescription;
    }

    /**
     * Replaces the fields getTextValue reads; rows show them the next time they are bound.
     */
    public void setStringIdentifier( String[] identifier) {
        displayFields = identifier;
    }

}
