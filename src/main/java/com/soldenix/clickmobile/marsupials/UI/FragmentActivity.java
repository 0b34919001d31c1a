/*
 * Hosts one GOFormTabFragment in the activity's placeholder and passes it data built from the
 * launching intent. onCreate parses the "genericObject" extra as JSON and wraps it in a DAOObject.
 * It then copies the object's Name and District, plus a fixed JSON settings text, into a Bundle
 * that becomes the fragment's arguments. If parsing fails, the error is logged and the bundle
 * stays empty, but the fragment is still created. The fragment transaction runs only on a first
 * launch, not when the activity is recreated from saved state.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Fragments.GOFormTabFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the fragment's listener interface lets the fragment report back to this activity,
 * but the callback below does nothing with what it receives.
 */
public class FragmentActivity extends AppCompatActivity implements GOFormTabFragment.OnFragmentInteractionListener {
    /**
     * Log tag shared by both catch blocks in onCreate.
     */
    private static final String TAG = "FragmentActivity";
    /**
     * Logger taken from LogManager.getLogManager() when the activity object is constructed, before
     * onCreate runs.
     */
    LogManager logManager = LogManager.getLogManager();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply the fragmentPlaceholder container that the transaction at the end
        // of onCreate replaces into.
        setContentView(R.layout.activity_fragment);
        // Stays null when parsing or construction throws; the null check before filling the bundle
        // relies on this.
        DAOObject daoObj = null;
        try {
            // The extra is fetched as a Serializable and cast to String, so a sender that stores
            // any other type causes a ClassCastException, which the generic catch block handles.
            JSONObject genericObjectJson = new JSONObject((String)getIntent().getSerializableExtra("genericObject"));
            // Exceptions thrown while building the DAOObject are also caught below, leaving daoObj
            // null.
            daoObj = new DAOObject(genericObjectJson);
        }
        catch (JSONException ex)
        {
            // JSON syntax errors are logged with their stack trace and also printed to standard
            // error.
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "error handling JSONObject",ex.getStackTrace(),ex);
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            // Catches every other failure in the try block, such as the cast of the extra, and
            // handles it the same way as a JSON error.
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "error handling JSONObject",ex.getStackTrace(),ex);
            ex.printStackTrace();
        }
        // The settings text is built even when parsing failed, but it reaches the bundle only
        // inside the null check.
        String strSettings = getStringSettings();

        Bundle bundle = new Bundle();
        // With no DAOObject the bundle is left with no keys at all, so the fragment receives no
        // engName, engDistrict or settings.
        if (daoObj != null) {
            // Name is cast to String, while District on the next line goes through toString(). So
            // Name must be a String or null, and District must not be null, or onCreate throws
            // outside any catch.
            bundle.putString("engName", (String) daoObj.GetPropertyValue("Name"));
            bundle.putString("engDistrict",daoObj.GetPropertyValue("District").toString());
            bundle.putString("settings", strSettings);
        }
        // The support manager is needed because the hosted fragment is an androidx Fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 1. get a reference to FragmentManager
        // 2. start a FragmentTransaction
        Fragment fragment = new GOFormTabFragment();
        fragment = GOFormTabFragment.newInstance("","");
        // The fragment that is shown is the one returned by newInstance with two empty strings.
        // setArguments then swaps in this bundle for any arguments the factory attached, so the
        // fragment sees only the keys set above.
        fragment.setArguments(bundle);
        // This runs only on the first onCreate; after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            // replace drops any fragment already in the placeholder. commit schedules the
            // transaction rather than running it at once.
            fragmentManager.beginTransaction()

                    // 3. replace the fragment
                    .replace(R.id.fragmentPlaceholder, fragment)

                    // 4. commit the transaction
                    .commit();
        }
    }


    /**
     * Returns the same hard-coded JSON text on every call. It describes an "Engineer" form:
     * FormProperties, TabProperties with a font, and a Category with tab-level properties and six
     * Field entries. Each field carries PropertyType, PropertyID, PropertyName and layout
     * Properties, with Index running 0 through 5, Cell 0 and Span 10. The quotes inside
     * TemplateDef are escaped twice so the XML attribute quotes stay valid inside the JSON string
     * value.
     */
    private String getStringSettings() {
        String strSettings = "{\n" +
                "\t\"Engineer\": {\n" +
                "\t\t\"FormProperties\": {\n" +
                "\t\t\t\"Text\": \"Engineer Form\",\n" +
                "\t\t\t\"ReadOnlyForm\": \"False\",\n" +
                "\t\t\t\"MobileKeyPropertyName\": \"MobileKey\",\n" +
                "\t\t\t\"AutoSizeActive\": \"True\",\n" +
                "\t\t\t\"AutoSizeWidthPercentage\": \"20\",\n" +
                "\t\t\t\"TemplateID\": \"-1\"\n" +
                "\t\t},\n" +
                "\t\t\"TabProperties\": {\n" +
                "\t\t\t\"Dock\": \"Fill\",\n" +
                "\t\t\t\"BackColor\": \"-986896\",\n" +
                "\t\t\t\"ForeColor\": \"-16777216\",\n" +
                "\t\t\t\"Font\": {\n" +
                "\t\t\t\t\"Name\": \"Microsoft Sans Serif\",\n" +
                "\t\t\t\t\"Size\": \"8.25\",\n" +
                "\t\t\t\t\"Style\": \"Regular\"\n" +
                "\t\t\t}\n" +
                "\t\t},\n" +
                "\t\t\"Category\": {\n" +
                "\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\"EnabledTab\": {\n" +
                "\t\t\t\t\t\"ConditionExpression\": \"true\",\n" +
                "\t\t\t\t\t\"_T\": \"230\"\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t\"Visibility\": {\n" +
                "\t\t\t\t\t\"ConditionExpression\": \"true\",\n" +
                "\t\t\t\t\t\"_T\": \"230\"\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t\"ForeColor\": \"-16777216\",\n" +
                "\t\t\t\t\"TemplateDef\": \"<TemplateDictionaries ShowForAll=\\\"true\\\" ShowForNA=\\\"true\\\" />\",\n" +
                "\t\t\t\t\"Text\": \"tabPage1\",\n" +
                "\t\t\t\t\"AutoScroll\": \"True\"\n" +
                "\t\t\t},\n" +
                "\t\t\t\"Field\": [\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"3\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"64\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"21\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"Street\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"Street\",\n" +
                "\t\t\t\t\t\t\"Index\": \"0\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"1\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"0\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"13\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"TravelSpeed\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"TravelSpeed\",\n" +
                "\t\t\t\t\t\t\"Index\": \"1\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"10\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"0\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"26\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"FixedTravel\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"FixedTravel\",\n" +
                "\t\t\t\t\t\t\"Index\": \"2\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"5\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"0\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"15\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"Efficiency\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"Efficiency\",\n" +
                "\t\t\t\t\t\t\"Index\": \"3\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"4\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"0\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"33\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"PreferenceApprovalDate\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"PreferenceApprovalDate\",\n" +
                "\t\t\t\t\t\t\"Index\": \"4\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\t{\n" +
                "\t\t\t\t\t\"PropertyType\": \"2\",\n" +
                "\t\t\t\t\t\"ObjectType\": \"8\",\n" +
                "\t\t\t\t\t\"CollectionID\": \"\",\n" +
                "\t\t\t\t\t\"MaxLength\": \"0\",\n" +
                "\t\t\t\t\t\"MVItemName\": \"\",\n" +
                "\t\t\t\t\t\"PropertyID\": \"25\",\n" +
                "\t\t\t\t\t\"PropertyName\": \"Contractor\",\n" +
                "\t\t\t\t\t\"DisplayedAttribute\": \"\",\n" +
                "\t\t\t\t\t\"Properties\": {\n" +
                "\t\t\t\t\t\t\"Text\": \"Contractor\",\n" +
                "\t\t\t\t\t\t\"Index\": \"5\",\n" +
                "\t\t\t\t\t\t\"Cell\": \"0\",\n" +
                "\t\t\t\t\t\t\"Span\": \"10\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t}\n" +
                "\t\t\t]\n" +
                "\t\t},\n" +
                "\t\t\"_ObjectType\": \"8\"\n" +
                "\t}\n" +
                "}";
        // The text is returned as is; the fragment receives it under the "settings" key.
        return strSettings;
    }

    /**
     * Empty callback: every interaction the fragment reports is ignored here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
