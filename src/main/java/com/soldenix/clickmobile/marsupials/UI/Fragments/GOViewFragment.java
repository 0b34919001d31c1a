package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.GOViewLoader;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Adapters.GOViewAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows one business object: the object data comes from DataGateway, and the display settings come
 * from GOViewLoader.
 */
public class GOViewFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<JSONObject>> {

    // This is the Adapter being used to display the list's data.
    GOViewAdapter goViewAdapter;
    private View mFooter;
    /**
     * Filled from the arguments in onActivityCreated, before the loader that reads it is created.
     */
    String objectName= "";
    private int objectKey;
    private static final String TAG = "GOViewFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments holding "ObjectName" and "ObjectKey"; getArguments() returning null
        // would throw here.
        objectName = getArguments().getString("ObjectName");
        objectKey = getArguments().getInt("ObjectKey");

        goViewAdapter= new GOViewAdapter(getContext());

        // Inflated only once, so a fresh activity reuses the fragment's existing footer view.
        if (mFooter == null) {
            mFooter = getActivity().getLayoutInflater().inflate(R.layout.fragment_goform_footer,
                    null);

        }

        // Added before setListAdapter, because older ListView versions accept footers only before
        // an adapter is set.
        getListView().addFooterView(mFooter, null, true);


        DataGateway instance = DataGateway.getInstance();
        QueryObject queryObject = new QueryObject();
        try {
            queryObject.set_ObjectType(objectName);
            queryObject.set_ObjectKey(objectKey);
        } catch (Exception ex) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, " Error getting object key for display in view adaptor", null, ex);
        }
        // Runs apart from the loader; the adapter may get its data before or after its settings,
        // and setData is followed by a refresh.
        instance.getBussinessObject(queryObject, new ICallback<DAOObject>() {
                    @Override
                    public void onSuccess(DAOObject data) {
                        goViewAdapter.setData(data);
                        goViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Exception ex) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error getting GO in GOViewFragment", null, ex);
                    }
                });



        // Use the adapter to display the loaded data.
        setListAdapter(goViewAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

   public void showTimePickerDialog(View v) {
        new DateControlFragment().show(getFragmentManager(), "timePicker");
    }

    // Called when a new Loader needs to be created.
    public Loader<ArrayList<JSONObject>> onCreateLoader(int id, Bundle args) {
        // This fragment only has one Loader, so we don't care about the ID.
        return new GOViewLoader(getActivity(),objectName ,objectKey );
    }

    // Called when a previously created loader has finished loading.
    public void onLoadFinished(Loader<ArrayList<JSONObject>> loader, ArrayList<JSONObject> data) {
        // The list is shown only after the settings arrive, whatever the state of the object
        // fetch.
        goViewAdapter.setSettings(data);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    // Called when a previously created loader is reset, making the data
    // unavailable.
    public void onLoaderReset(Loader<ArrayList<JSONObject>> loader) {
        // Clears the adapter's reference so it does not keep the loader's old list.
        goViewAdapter.setSettings(null);
    }

}
