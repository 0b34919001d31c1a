/*
 * Loader that produces a list of JSON property descriptors for a view, each with type, ids, name
 * and a nested Properties layout block. loadInBackground parses a fixed JSON array literal into
 * separate JSONObject entries. onStartLoading triggers the load, and forceLoad lets only the first
 * request through.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GOViewLoader extends AsyncTaskLoader<ArrayList<JSONObject>> {

    private final String objectName;
    private final int objectKey;

    /**
     * Set on the first forceLoad and not cleared anywhere in this class, so later forceLoad calls,
     * including repeated ones from onStartLoading, do not start a new load.
     */
    private boolean isLoading = false;


    public GOViewLoader(Context context, String objectName, int objectKey) {
        super(context);
        this.objectName = objectName;
        this.objectKey = objectKey;
    }

    @Override
    public void forceLoad() {
        if (!isLoading) {
            super.forceLoad();
            // Flips from false to true, since this branch is entered only when the flag is false.
            isLoading = !isLoading;
        }
    }

    @Override
    public ArrayList<JSONObject> loadInBackground() {

        ArrayList<JSONObject> data = new ArrayList<>();

        try {

            // Each array element becomes one JSONObject in the result, in array order.
            JSONArray jsonArray = new JSONArray("[ { \"PropertyType\": \"3\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"64\", \"MVItemName\": \"\", \"PropertyID\": \"21\", \"PropertyName\": \"Street\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"Street\", \"Index\": \"0\", \"Cell\": \"0\", \"Span\": \"10\" } }, { \"PropertyType\": \"1\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"0\", \"MVItemName\": \"\", \"PropertyID\": \"13\", \"PropertyName\": \"TravelSpeed\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"TravelSpeed\", \"Index\": \"1\", \"Cell\": \"0\", \"Span\": \"10\" } }, { \"PropertyType\": \"10\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"0\", \"MVItemName\": \"\", \"PropertyID\": \"26\", \"PropertyName\": \"FixedTravel\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"FixedTravel\", \"Index\": \"2\", \"Cell\": \"0\", \"Span\": \"10\" } }, { \"PropertyType\": \"5\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"0\", \"MVItemName\": \"\", \"PropertyID\": \"15\", \"PropertyName\": \"Efficiency\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"Efficiency\", \"Index\": \"3\", \"Cell\": \"0\", \"Span\": \"10\" } }, { \"PropertyType\": \"4\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"0\", \"MVItemName\": \"\", \"PropertyID\": \"33\", \"PropertyName\": \"PreferenceApprovalDate\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"PreferenceApprovalDate\", \"Index\": \"4\", \"Cell\": \"0\", \"Span\": \"10\" } }, { \"PropertyType\": \"2\", \"ObjectType\": \"8\", \"CollectionID\": \"\", \"MaxLength\": \"0\", \"MVItemName\": \"\", \"PropertyID\": \"25\", \"PropertyName\": \"Contractor\", \"DisplayedAttribute\": \"\", \"Properties\": { \"Text\": \"Contractor\", \"Index\": \"5\", \"Cell\": \"0\", \"Span\": \"10\" } } ]");

            // If parsing fails, the exception is swallowed and the returned list holds whatever
            // entries were added before the failure, possibly none.
            for (int i = 0; i < jsonArray.length(); i++) {
                data.add(jsonArray.getJSONObject(i));
            }

        } catch (Exception ex) {

        }

        return data;
    }

    @Override
    protected void onStartLoading() {
        // Called by the loader framework when loading starts; the guard in forceLoad limits this
        // to a single load per instance.
        forceLoad();
    }


    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }
}
