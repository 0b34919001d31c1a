/*
 * A form property that picks a foreign key from a dictionary spinner, loading the rows in the
 * background for the configured collection, parent key and form field. setValue, setParentKey and
 * sync events all lead to loadData, which clears the adapter and starts a DictionaryAsyncLoader.
 * The loader's completion callback fills the adapter, decides whether a none entry is offered, and
 * selects the stored key again. A user selection that changes the key updates the stored value and
 * notifies the listener. The sync receiver is registered in the constructor. On detach it is
 * unregistered and the listener is dropped.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DictionaryAsyncLoader;
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Adapters.DictionaryAdapter;

public class FKView extends PropertyView<Integer> implements AdapterView.OnItemSelectedListener,
		DictionaryAsyncLoader.IDictionaryAsyncLoader {
	
	private static final String TAG = "FKView";
    String[] mStringIdentifier;
	OnFKViewItemSelectedListener mListener;
	DictionaryAdapter mAdapter;
	Spinner mSpinner;
	/**
	 * Key of the selected row; -1 means nothing is selected, which is what isEmpty checks.
	 */
	int mSelectedValue;
    int mParentKey;
	TextView mEmptyListHint;
	FormField mFormField;
	String mCollectionName;
	boolean isCreation;
	private BroadcastReceiver mCollectionSyncedReceiver;
    private int statusFlowId = -1;

	public FKView(Context context, boolean isCreation, String collectionName) {
		super(context);
		this.isCreation = isCreation;
        this.mParentKey = -1;
		this.mCollectionName = collectionName;
		mCollectionSyncedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CollectionSyncedEvent ce = new CollectionSyncedEvent(intent);
				// Reloads only when the currently selected key is among the deleted or updated
				// keys of the synced collection.
				if (ce.getDeletedKeys().contains(getValue()) || ce.getUpdatedKeys().contains(getValue())) {
					LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info,
							mCollectionName + " is synced and the synced objects are in thi ui, refreshing...");
					loadData();
				}
			}
		};

		// Listens for local database updates of this view's collection until the view is detached.
		Events.getInstance().register(mCollectionSyncedReceiver, EventsActions.localDbUpdate(mCollectionName));
	}

	public void setFormField(FormField formField) {
		mFormField = formField;
	}

	public FormField getFormField() {
		return mFormField;
	}
	
	public void setStringIdentifier(String[] stringIdentifier) {
		this.mStringIdentifier = stringIdentifier;
		mAdapter.setStringIdentifier(stringIdentifier);
	}
	
	public void setOnFKViewItemSelectedListener(OnFKViewItemSelectedListener listener) {
		this.mListener = listener;
		mSpinner.setOnItemSelectedListener(this);
	}
	
	@Override
	public void setTag(Object tag) {
		// The tag goes to the spinner, not to this view.
		mSpinner.setTag(tag);
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
		mAdapter.setContentDescription(name);
	}

	@Override
	View createValueView() {
		FrameLayout container = new FrameLayout(getContext());

		mSpinner = new Spinner(getContext());
		mSpinner.setBackgroundColor(Color.TRANSPARENT);
		
		mAdapter = new DictionaryAdapter(mStringIdentifier);
		mAdapter.setContentDescription(getName());
		mSpinner.setAdapter(mAdapter);
		container.addView(mSpinner);

		mEmptyListHint = new TextView(getContext());
		mEmptyListHint.setText(R.string.empty_dictionary_msg);
		mEmptyListHint.setVisibility(View.INVISIBLE);
		mEmptyListHint.setTextAppearance(R.style.propertyText);

		container.addView(mEmptyListHint);
		
		return container;
	}
	
	@Override
	public View getValueView() {
		// Returns the spinner rather than the container that also holds the empty-list hint.
		return mSpinner;
	}
	
	@Override
	public Integer getValue() {
		return mSelectedValue;
	}
	
	public void setValue(int parentKey, int value) {
		this.mSelectedValue = value;
		this.mParentKey = parentKey;
		// The key is stored first so the load-complete callback can select it among the new rows.
		loadData();
	}

	@Override
	public void setValue(Integer value) {
		// Keeps the current parent key, so only the selection changes.
		setValue(mParentKey, value);
	}
	
	@Override
	public boolean isEmpty() {
		return mSelectedValue == -1;
	}

	public void setParentKey(int parentKey) {
		this.mParentKey = parentKey;
		loadData();
	}

	@Override
	public void loadData() {
        try {
            // Clearing first leaves the spinner empty while the new rows load.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

            // Needs setFormField to have been called, or mFormField is null and the exception is
            // only logged. A status flow id other than -1 (none set) is passed in place of the
            // selected key.
            DictionaryAsyncLoader dictionaryAsyncLoader = new DictionaryAsyncLoader(
                    isCreation,
                    mFormField.isStatusProperty(),
                    mCollectionName,
                    mFormField.getRelationTable(),
                    mFormField.getProperties().getParentDictionaryTableName(),
                    mFormField.getProperties().isMandatory(),
                    mParentKey,
                    statusFlowId != -1 ? statusFlowId : mSelectedValue,
                    this
            );
            // The serial executor runs loads one after another, so a later load's results arrive
            // after an earlier one's.
            dictionaryAsyncLoader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
        catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e);
        }
	}

	public interface OnFKViewItemSelectedListener {
		void onFKViewItemSelected(FKView fkView, DAOObject item, int selectedValue);
	}

	private DAOObject getSelectedItem() {
		int pos = mSpinner.getSelectedItemPosition();

		// INVALID_POSITION means no row is selected and gives null.
		return pos == AdapterView.INVALID_POSITION ? null : (DAOObject) mSpinner.getAdapter().getItem(pos);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		DAOObject daoObject = getSelectedItem();
		
		// A selection with no item maps to -1, the empty key.
		int selectedValue = daoObject != null ? daoObject.getKey() : -1;

		// Skips the callback when the spinner reports the key already stored, for example after
		// the load callback selects it again.
		if (mSelectedValue != selectedValue) {
			mSelectedValue = selectedValue;
			mListener.onFKViewItemSelected(this, getSelectedItem(), getValue());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mListener = null;
		Events.getInstance().unregister(mCollectionSyncedReceiver);
	}

    public DAOObject getItemByKey(int key) {
        if (mAdapter != null) {
            // -1 from getPositionByKey means the key is not among the loaded rows.
            int pos = mAdapter.getPositionByKey(key);
            if (pos != -1)
                return mAdapter.getItem(pos);
        }

        return null;
    }

    public void setStatusFlowId(int statusFlowId) {
        this.statusFlowId = statusFlowId;
    }

    @Override
    public void onDictionaryAsyncLoaderComplete(DAOArray dictionaryData, boolean hasLocks) {
        if (dictionaryData != null) {
            mAdapter.setData(dictionaryData);

            // A none choice is offered only for optional fields for which the loader reported no
            // locks.
            if (!mFormField.getProperties().isMandatory() && !hasLocks) {
                mAdapter.setSelectNoneEnabled(true);
            } else {
                mAdapter.setSelectNoneEnabled(false);
            }

            // INVISIBLE rather than GONE, so the hint keeps its place over the spinner in the
            // frame.
            mEmptyListHint.setVisibility(dictionaryData.size() == 0 ? View.VISIBLE : View.INVISIBLE);

            mAdapter.notifyDataSetChanged();

            // Moves the spinner to the stored key's position among the new rows.
            mSpinner.setSelection(mAdapter.getPositionByKey(mSelectedValue));
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Forwarded so the spinner itself stops taking input.
        mSpinner.setEnabled(enable);
    }
}
