/*
 * Base screen for picking one or more objects of a given type for a property, backed by a
 * RecyclerView that subclasses fill through a loader. When the view is created, the fragment reads
 * its arguments and registers broadcast receivers. A worker thread then restores a saved draft or
 * copies the original selection, appends a newly created object if there is one, and saves a
 * draft; after that, the main thread applies display settings and starts the loader. Pressing back
 * compares the working selection with the original, and either sends a result to the host activity
 * or asks whether to discard changes. When the view is torn down, the draft is deleted if the exit
 * was expected, and saved otherwise.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.ClickMobile;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.Device.KeyboardControl;
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent;
import com.soldenix.clickmobile.marsupials.Events.Replacement;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.SelectionResult;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.UI.Adapters.IDisplayDescriptionAdapter;
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept;
import com.soldenix.clickmobile.marsupials.UI.NoResultsView;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogDiscardChanges;
import com.soldenix.clickmobile.marsupials.exceptions.DbOnMainThreadException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectionFragment extends
        SearchableFragment implements BackPressedIntercept, DialogDiscardChanges.DialogDiscardChangesListener {

	private static final String TAG = "SelectionFragment";
    /**
     * Draft JSON key for the current selection, stored as the text from Arrays.toString, for
     * example "[3, 7]", which JSONArray parses back.
     */
    public static final String DRAFT_DATA = "data";
    /**
     * These argument keys are also used as the draft JSON keys in createDraftData, so fresh
     * arguments and a restored draft carry the same names.
     */
    public static final String EXTRA_CREATE_NEW_ENABLED = "createNewObjectEnabled";
    public static final String IS_BUSINESS_VIEW = "isBv";
    public static final String EXTRA_ALLOW_EDIT = "allowEdit";
    public static final String EXTRA_ALLOW_SELECTION = "allowSelection";
    public static final String EXTRA_ALLOW_UNSELECTION = "allowUnSelection";
    public static final String EXTRA_DISPLAY_ATTRIBUTES = "display_attrs";
    public static final String EXTRA_OBJECT_TYPE = "object_type";
    public static final String EXTRA_PROP_NAME = "property_name";
    public static final String EXTRA_PROP_DISPLAY_NAME = "property_display_name";
    public static final String EXTRA_SOURCE_OBJECT_KEY = "sourceObjectKey";
    /**
     * Argument holding the selection the caller started with; hasChanges compares the working
     * selection against it.
     */
    public static final String EXTRA_ORIG_SELECTED_KEYS = "selected_keys";
    public static final String EXTRA_STRING_IDENTIFIER = "string_identifier";

    private RecyclerView mRecyclerView;
    private String propName;
    private String propDisplayName;

    protected String objectType;
    protected String mStringIdentifier;

    /**
     * Copied into each SelectionResult built by createSelectionResult.
     */
    protected int uiPosition;
    /**
     * Holds -1 when neither the arguments nor the draft supply a key; it is part of the draft
     * identifier.
     */
    protected int sourceObjectKey;
    /**
     * Stays null until a result is built; doOnBackPressed only builds and sends one while this is
     * null, so a back press after selectAndClose sends nothing more.
     */
    private SelectionResult mSelectionResult;
    protected FloatingActionButton mAddButton;
    private NoResultsView mNoResultsView;

    /**
     * Selection as passed in (or restored from the draft), kept apart from selectedKeys so changes
     * can be detected.
     */
    protected int[] origSelectedKeys;
    /**
     * Working selection; it stays empty until the worker task fills it from the draft or from a
     * copy of origSelectedKeys.
     */
    protected int[] selectedKeys;

    protected String[] displayAttributes = new String[0];

    protected BroadcastReceiver mCollectionSyncedReceiver;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    /**
     * Draft reads and writes, which declare DbOnMainThreadException, run on this thread through
     * mWorkerHandler, and their results are posted back through mMainHandler.
     */
    private HandlerThread mHandlerThread;
    protected Handler mWorkerHandler;
    protected Handler mMainHandler;
    /**
     * Set to true once a result is sent or close runs; onDestroyView then deletes the draft
     * instead of saving it.
     */
    protected boolean isExceptedExit;
    /**
     * When true, allowBackPressed lets back through without the discard dialog; selectAndClose and
     * close set it before popping.
     */
    private boolean allowBack;

    protected BroadcastReceiver mSettingsChangedReceiver;

    /**
     * Toolbar ellipsize as it was before this fragment switched it to middle truncation;
     * onDestroyView puts it back.
     */
    private TextUtils.TruncateAt mTitleEllipseValue = TextUtils.TruncateAt.END;

    /**
     * Set built from origSelectedKeys as read from the arguments; hasChanges uses it for
     * membership tests.
     */
    private HashSet<Integer> mOrigSelectedKeysSet;

    private DialogDiscardChanges mDialogDiscardChanges;

    /**
     * Only business views fetch display description settings in updateDisplaySettings.
     */
    protected boolean isBusinessView;

    protected BroadcastReceiver mObjectKeyReplacedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts a worker thread before super.onCreate runs; onCreateContentView quits it and
        // starts a fresh one for each view.
        mHandlerThread = new HandlerThread("SelectionFragment thread");
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mHandlerThread != null) {
            // quitSafely lets messages that are already due finish before the old looper stops, so
            // one worker thread serves each created view.
            mHandlerThread.quitSafely();
        }
        mHandlerThread = new HandlerThread("SelectionFragment thread");
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());

        mMainHandler = new Handler(Looper.getMainLooper());

        // Keeps the no-results view in step with the adapter's item count after full changes,
        // insertions and removals.
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                setNoResultsVisible(mRecyclerView.getAdapter().getItemCount() == 0);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                setNoResultsVisible(mRecyclerView.getAdapter().getItemCount() == 0);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                setNoResultsVisible(mRecyclerView.getAdapter().getItemCount() == 0);
            }
        };

        final View view = inflater.inflate(R.layout.activity_selection, container, false);

        mNoResultsView = (NoResultsView) view.findViewById(R.id.no_results);
        // Hidden until the adapter reports its first change, so an empty list does not flash
        // before loading.
        setNoResultsVisible(false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.activity_selection_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Missing arguments fall back to empty strings, -1 and empty arrays, so later string and
        // array use never meets null from here.
        if (getArguments() != null) {
            isBusinessView = getArguments().getBoolean(IS_BUSINESS_VIEW, false);

            propName = getArguments().getString(EXTRA_PROP_NAME, "");
            propDisplayName = getArguments().getString(EXTRA_PROP_DISPLAY_NAME, "");
            objectType = getArguments().getString(EXTRA_OBJECT_TYPE, "");
            mStringIdentifier = getArguments().getString(EXTRA_STRING_IDENTIFIER, "");

            // getStringArray can still return null for a key holding another type, hence the
            // second null check.
            String[] tempDisplayAttributes = getArguments().containsKey(EXTRA_DISPLAY_ATTRIBUTES) ? getArguments().getStringArray(EXTRA_DISPLAY_ATTRIBUTES) : null;
            displayAttributes = tempDisplayAttributes != null ? tempDisplayAttributes : new String[0];

            sourceObjectKey = getArguments().getInt(EXTRA_SOURCE_OBJECT_KEY, -1);

            int[] tempOrigSelectedKeys = getArguments().containsKey(EXTRA_ORIG_SELECTED_KEYS) ? getArguments().getIntArray(EXTRA_ORIG_SELECTED_KEYS) : null;
            origSelectedKeys = tempOrigSelectedKeys != null ? tempOrigSelectedKeys : new int[0];
        }

        // Covers the case where there are no arguments at all: displayAttributes keeps its empty
        // initial array and origSelectedKeys becomes empty.
        if (displayAttributes == null)
            displayAttributes = new String[0];

        if (origSelectedKeys == null)
            origSelectedKeys = new int[0];

        selectedKeys = new int[0];

        // When the object type's local DB is updated, this drops deleted keys from both selections
        // on the worker thread and then reloads the list on the main thread.
        mCollectionSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Collection synced event received");
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CollectionSyncedEvent event = new CollectionSyncedEvent(intent);
                        HashSet<Integer> deletedKeys = event.getDeletedKeys();
                        if (deletedKeys != null && deletedKeys.size() > 0) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "there are deleted object, check if one (or more) in the selected keys arrays");
                            // Rebuilding through HashSets keeps no order and collapses duplicates;
                            // for example, orig [3, 1, 2] with deleted {2} becomes {1, 3} in set
                            // order.
                            HashSet<Integer> originalSelectedKeys = new HashSet<>(origSelectedKeys.length);
                            for (int value : origSelectedKeys) {
                                originalSelectedKeys.add(value);
                            }

                            HashSet<Integer> selectedKeysCopy = new HashSet<>(selectedKeys.length);
                            for (int value : selectedKeys) {
                                selectedKeysCopy.add(value);
                            }
                            // removeAll returns true only when something was removed, so the
                            // arrays are rebuilt only in that case.
                            if (originalSelectedKeys.removeAll(deletedKeys)) {
                                origSelectedKeys = new int[originalSelectedKeys.size()];
                                int i = 0;
                                for (Integer value : originalSelectedKeys) {
                                    origSelectedKeys[i] = value;
                                    i++;
                                }
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "removing deleted objects from original selected keys array");
                            } else {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "deleted objects not exist in original selected keys array");
                            }
                            if (selectedKeysCopy.removeAll(deletedKeys)) {
                                selectedKeys = new int[selectedKeysCopy.size()];
                                int i = 0;
                                for (Integer value : selectedKeysCopy) {
                                    selectedKeys[i] = value;
                                    i++;
                                }
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "removing deleted objects from selected keys array");
                            } else {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "deleted objects not exist in selected keys array");
                            }
                        }
                        // The list reloads on every sync event, even when no deleted key touched
                        // the selection.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initLoader();
                            }
                        });
                    }
                });
            }
        };

        // Reapplies the display description settings whenever a "settings_changed" event arrives.
        mSettingsChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateDisplaySettings();
            }
        };
        Events.getInstance().register(mSettingsChangedReceiver, "settings_changed");

        // Negative keys in the selection are looked up in the replacement event and swapped for
        // their new keys; for example, [-5, 12] with -5 mapped to 40 becomes [40, 12]. Positive
        // keys are left alone, and subclasses then update their own data in replaceKeyObject.
        mObjectKeyReplacedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ObjectKeyReplacedEvent event = new ObjectKeyReplacedEvent();
                event.fromIntent(intent);

                if (selectedKeys != null && selectedKeys.length > 0) {
                    for (int i = 0; i < selectedKeys.length; i++) {
                        if (selectedKeys[i] < 0) {
                            Replacement replacement = event.getReplacement(selectedKeys[i]);
                            if (replacement != null) {
                                selectedKeys[i] = replacement.getToKey();
                            }
                        }
                    }
                }
                replaceKeyObject(event);
            }
        };

        mAddButton = view.findViewById(R.id.add_item);

        // handleNewVisible reads the arguments directly, so it needs them to be non-null here.
        handleNewVisible();

        mOrigSelectedKeysSet = new HashSet<>(0);

        if (origSelectedKeys != null) {
            for (int i : origSelectedKeys) {
                mOrigSelectedKeysSet.add(i);
            }
        }

        allowBack = false;
        // Subclass hook, called after the recycler, add button and receivers above are set up.
        onCreatingView(view, container, savedInstanceState);

        KeyboardControl.hide(view);

        view.setBackgroundResource(android.R.color.white);

        // Registered under the action for the objectType read from the arguments; a different type
        // restored later from a draft does not change this registration.
        Events.getInstance().register(mCollectionSyncedReceiver, EventsActions.localDbUpdate(objectType));

        // The "Task" object type selects the TASK empty-state look; every other type uses BV.
        mNoResultsView.setState(objectType.equals("Task") ?
                NoResultsView.State.TASK : NoResultsView.State.BV);

        // register to receive object key replacement events
        Events.getInstance().register(mObjectKeyReplacedReceiver, "objKeyChanged");

        // The order of steps matters: draft fields are restored first, then the selections, then
        // checkAndAddNewObject appends to that restored selection, and saveDraft persists the
        // combined state. UI work collected in mainThreadTasks runs only after
        // updateDisplaySettings and initLoader on the main thread.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Runnable> mainThreadTasks = new ArrayList<>(1);
                try {
                    // The draft identifier is built from the argument values of sourceObjectKey,
                    // propName and objectType, before the draft overwrites those fields.
                    if (hasDraft()) {
                        final JSONObject data = getDraftData();
                        if (data != null) {
                            // Each field is parsed on its own, so one missing key only resets that
                            // field to its default instead of aborting the restore.
                            try {
                                SelectionFragment.this.propName = data.getString(EXTRA_PROP_NAME);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectionFragment.this.propName = "";
                            }

                            try {
                                SelectionFragment.this.propDisplayName = data.getString(EXTRA_PROP_DISPLAY_NAME);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectionFragment.this.propDisplayName = "";
                            }

                            try {
                                SelectionFragment.this.objectType = data.getString(EXTRA_OBJECT_TYPE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectionFragment.this.objectType = "";
                            }

                            try {
                                SelectionFragment.this.sourceObjectKey = data.getInt(EXTRA_SOURCE_OBJECT_KEY);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectionFragment.this.sourceObjectKey = -1;
                            }

                            try {
                                SelectionFragment.this.mStringIdentifier = data.getString(EXTRA_STRING_IDENTIFIER);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectionFragment.this.mStringIdentifier = "";
                            }

                            try {
                                // The draft keeps the attributes as Arrays.toString text and
                                // parses it back with JSONArray; onDisplayPropertiesChanged is
                                // queued only when parsing succeeds.
                                final String attributes = data.optString(EXTRA_DISPLAY_ATTRIBUTES, "[]");
                                SelectionFragment.this.displayAttributes = convertJsonArrayStr(new JSONArray(attributes));

                                mainThreadTasks.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDisplayPropertiesChanged();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mStringIdentifier = "";
                            }
                            // restore both the original and the current selection from the draft
                            SelectionFragment.this.origSelectedKeys = getOrigSelectedKeys();

                            try {
                                // Subclasses get the restored selection through
                                // onDraftDataRestored, still on the worker thread; any failure
                                // leaves an empty selection.
                                SelectionFragment.this.selectedKeys = getSelectedKeysFromDraft();
                                onDraftDataRestored(SelectionFragment.this.selectedKeys);
                            } catch (Exception e) {
                                e.printStackTrace();
                                selectedKeys = new int[0];
                            }

                            try {
                                isBusinessView = data.optBoolean(IS_BUSINESS_VIEW, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Flags from the draft overwrite the arguments so that
                                // isNewVisible and the isAllow methods see the restored values. A
                                // flag absent from the draft becomes false, whereas isNewVisible
                                // alone defaults to true when its key is absent.
                                getArguments().putBoolean(EXTRA_CREATE_NEW_ENABLED, data.optBoolean(EXTRA_CREATE_NEW_ENABLED, false));
                                getArguments().putBoolean(EXTRA_ALLOW_EDIT, data.optBoolean(EXTRA_ALLOW_EDIT, false));
                                getArguments().putBoolean(EXTRA_ALLOW_SELECTION, data.optBoolean(EXTRA_ALLOW_SELECTION, false));
                                getArguments().putBoolean(EXTRA_ALLOW_UNSELECTION, data.optBoolean(EXTRA_ALLOW_UNSELECTION, false));

                                mainThreadTasks.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleNewVisible();
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Subclass hook that receives the whole draft JSON on the worker
                            // thread.
                            onDraftRestored(data);
                        }
                    } else {
                        // Without a draft, the working selection starts as a copy, so edits never
                        // touch origSelectedKeys.
                        selectedKeys = new int[origSelectedKeys.length];
                        System.arraycopy(origSelectedKeys, 0, selectedKeys, 0, origSelectedKeys.length);
                    }

                    //check if need to add new object
                    checkAndAddNewObject();

                    // A draft is written even on first open, so the state exists in storage from
                    // the start.
                    saveDraft();
                } catch (DbOnMainThreadException e) {
                    e.printStackTrace();
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplaySettings();
                        initLoader();
                        for (Runnable runnable : mainThreadTasks) {
                            runnable.run();
                        }
                    }
                });

            }
        });

        // While this fragment is shown, long toolbar titles are truncated in the middle; the
        // previous setting is stored for onDestroyView.
        TextView mTitleTextView = (TextView) getActivity().findViewById(R.id.toolBarTitle);
        if (mTitleTextView != null) {
            mTitleEllipseValue = mTitleTextView.getEllipsize();
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }

        return view;
    }

    /**
     * Runs only for business views whose adapter implements IDisplayDescriptionAdapter. The module
     * settings are fetched from the worker thread, and a success result is handed to the adapter
     * on the main thread. A null Settings for objectType is reported to the adapter as a failure
     * with a logged exception.
     */
    private void updateDisplaySettings() {
        if (isBusinessView && getAdapter() != null && getAdapter() instanceof IDisplayDescriptionAdapter) {
            final IDisplayDescriptionAdapter displayDescription = (IDisplayDescriptionAdapter) getAdapter();
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    BusinessSettings.getInstance().getModuleSettings(objectType, new ICallback<SettingsGroup>() {

                        @Override
                        public void onSuccess(SettingsGroup result) {
                            final Settings settings = result.getSettingsByName(objectType);
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (settings == null) {
                                        Exception exception = new Exception("Get module settings for display description settings returned null");
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, exception.getMessage());
                                        displayDescription.onDisplaySettingsFailed(exception);
                                    } else {
                                        displayDescription.onDisplaySettingsSet(settings);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception error) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get module settings for display description settings failed");
                            // The failure is passed on directly on the thread that delivered the
                            // callback, not posted to the main thread.
                            displayDescription.onDisplaySettingsFailed(error);
                        }
                    });
                }
            });
        }
    }

    /**
     * When the arguments show that a form just saved a new object (ObjectState is OBJECT_NEW and
     * savedObject is present), that object's key joins the selection. Single selection replaces it
     * outright; multiple selection appends it, for example [4, 9] plus 15 gives [4, 9, 15], with
     * no duplicate check.
     */
    private void checkAndAddNewObject() {
        if (getArguments().get("ObjectState") != null &&
                getArguments().getSerializable("ObjectState").equals(FormFragment.FormObjectSavedState.OBJECT_NEW) &&
                getArguments().get("savedObject") != null) {
            //new object: add to selection keys
            int newObjectKey = getArguments().getInt("savedObject");
            if (isSingleSelection()) {
                selectedKeys = new int[]{newObjectKey};
            } else {
                int[] newSelectedKeys = new int[selectedKeys.length + 1];
                System.arraycopy(selectedKeys, 0, newSelectedKeys, 0, selectedKeys.length);
                newSelectedKeys[selectedKeys.length] = newObjectKey;
                selectedKeys = newSelectedKeys;
            }
        }
    }

    /**
     * The add button opens a form for objectType with key -1, which is the form call used to
     * create a new object.
     */
    private void handleNewVisible() {
        if (isNewVisible()) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setEnabled(true);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFragmentManager() != null) {
                        UI.getInstance().initFormScreen(getFragmentManager(), objectType, -1, null, false, true);
                    }
                }
            });
        } else {
            mAddButton.setVisibility(View.GONE);
            mAddButton.setEnabled(false);
        }
    }

    /**
     * While searching, the list-mode empty message is hidden and the view switches to its search
     * wording.
     */
    @Override
    protected void onSearchExpanded() {
        super.onSearchExpanded();
        setNoResultsVisible(false);
        mNoResultsView.toSearchMode();
    }

    @Override
    protected void onSearchCollapsed(boolean isfromUserFinish) {
        super.onSearchCollapsed(isfromUserFinish);
        mNoResultsView.toListMode();
    }

    protected void setNoResultsVisible(boolean isVisible) {
        mNoResultsView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected boolean hasDraft() throws DbOnMainThreadException {
        return DraftsManager.getInstance().hasDraft(createDraftIdentifier());
    }

    /**
     * Defaults to true when the key is absent, unlike the other permission flags, which default to
     * false.
     */
    private boolean isNewVisible() {
        return getArguments().getBoolean(EXTRA_CREATE_NEW_ENABLED, true);
    }

    boolean isAllowEdit() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_ALLOW_EDIT, false);
    }

    boolean isAllowSelection() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_ALLOW_SELECTION, false);
    }

    boolean isAllowUnSelection() {
        return getArguments() != null && getArguments().getBoolean(EXTRA_ALLOW_UNSELECTION, false);
    }

    /*
    =================================================================================================
    LOADER METHODS
    =================================================================================================
     */

    abstract LoaderManager.LoaderCallbacks getLoaderCallback();

    /**
     * Decides whether checkAndAddNewObject replaces the selection or appends to it.
     */
    protected abstract boolean isSingleSelection();

    /**
     * getLoaderManager needs an attached fragment, so calls that arrive from posted or broadcast
     * work after detaching are skipped. restartLoader discards loader 0's old data, and forceLoad
     * starts the new load right away.
     */
    void initLoader() {
        //valid and existing views
        if (isRemoving() || isDetached() || !isAdded())
            return;

        getLoaderManager().restartLoader(0, null, getLoaderCallback()).forceLoad();
    }

    /**
     * Stops loader 0 so no further results reach the adapter while the fragment closes.
     */
    void cancelLoader() {
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Empty hooks that subclasses override to add views and to read or extend draft data.
     */
    void onCreatingView(View view, ViewGroup container, Bundle savedInstanceState) {
    }

    /**
     * Called on the main thread after displayAttributes has been restored from a draft.
     */
    abstract void onDisplayPropertiesChanged();

    void onDraftCreated(JSONObject data) {
    }

    void onDraftDataRestored(int[] selectedKeys) {
    }

    void onDraftRestored(JSONObject data) {
    }

    /**
     * Moves the shared data observer from the old adapter to the new one, so only the current
     * adapter drives the no-results view. Any exception from unregistering is printed and ignored.
     */
    protected void setAdapter(RecyclerView.Adapter adapter) {
        try {
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter.registerAdapterDataObserver(mAdapterDataObserver);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns null until a subclass calls setAdapter.
     */
    protected RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    /**
     * Posting to the view defers the title change to the main thread; the activity is checked
     * again because the fragment may have detached in between.
     */
    void updateTitle(final String s) {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().setTitle(s);
                    }
                }
            });
        }
    }

    /**
     * Returning true lets back proceed. An unchanged selection, or one already committed through
     * allowBack, sends a result. Otherwise the discard dialog is shown and back is blocked until
     * the user chooses.
     */
    @Override
    public boolean allowBackPressed() {
        if (hasChanges()) {
            if (allowBack) {
                return doOnBackPressed();
            } else {
                //noinspection ConstantConditions
                mDialogDiscardChanges = new DialogDiscardChanges(getActivity(), this);
                mDialogDiscardChanges.show();
                return false;
            }
        } else
            return doOnBackPressed();
    }

    /**
     * A result made here has selected false, marking an exit by back rather than by confirming a
     * choice.
     */
    private boolean doOnBackPressed() {
        if (mSelectionResult == null) {
            mSelectionResult = createSelectionResult(false);
            sendSelectionResult();
        }
        return true;
    }

    /**
     * Marks the exit as expected so the draft is deleted; the result reaches the host only when it
     * is a ClickMobile activity.
     */
    private void sendSelectionResult() {
        isExceptedExit = true;
        if (getActivity() != null && getActivity() instanceof ClickMobile)
            ((ClickMobile) getActivity()).setSelectionResult(mSelectionResult);
    }

    /**
     * The final flag is true exactly when this instance is a SingleSelectionFragment.
     */
    private SelectionResult createSelectionResult(boolean selected) {
        return new SelectionResult(uiPosition,
                propName, objectType,
                mStringIdentifier, getSelectedData(),
                selected,
                this instanceof SingleSelectionFragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending worker and main callbacks are dropped before the thread quits, so no posted
        // loader or UI work runs against a destroyed view.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
        super.onDestroyOptionsMenu();

        // All three receivers registered in onCreateContentView are removed here, so events stop
        // reaching this fragment.
        Events.getInstance().unregister(mSettingsChangedReceiver);
        Events.getInstance().unregister(mCollectionSyncedReceiver);
        // unregister object key replacement events
        Events.getInstance().unregister(mObjectKeyReplacedReceiver);
        if (getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);

        // restore the toolbar title ellipsize
        TextView mTitleTextView = (TextView) getActivity().findViewById(R.id.toolBarTitle);
        if (mTitleTextView != null) {
            mTitleTextView.setEllipsize(mTitleEllipseValue);
        }

        if (mDialogDiscardChanges != null) {
            mDialogDiscardChanges.dismiss();
            mDialogDiscardChanges = null;
        }

        // The draft is deleted or saved on a new plain thread, because the worker thread has just
        // quit and the draft calls declare DbOnMainThreadException.
        mAdapterDataObserver = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An expected exit (a result sent or close called) discards the draft; any
                    // other teardown saves it so the selection can be restored later.
                    if (isExceptedExit) {
                        DraftsManager.getInstance().deleteDraft(createDraftIdentifier());
                    } else {
                        saveDraft();
                    }
                } catch (DbOnMainThreadException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    void cancelAndClose() {
    }

    /**
     * Stores the draft under createDraftIdentifier together with the fragment tag and
     * sourceObjectKey.
     */
    void saveDraft() throws DbOnMainThreadException {
        DraftsManager.getInstance().saveDraft(createDraftIdentifier(), getTag(), sourceObjectKey, createDraftData());
    }

    /**
     * Plain concatenation; for example, key 12, property "owner" and type "Task" give
     * "12ownerTask".
     */
    private String createDraftIdentifier() {
        return sourceObjectKey + propName + objectType;
    }

    /**
     * Arrays are stored as Arrays.toString text, for example [3, 7] becomes "[3, 7]", and are read
     * back by parsing with JSONArray. Subclasses add fields in onDraftCreated; a JSONException
     * stops filling and returns the object as built so far.
     */
    JSONObject createDraftData() {
        JSONObject data = new JSONObject();
        try {
            data.put(EXTRA_PROP_NAME, propName);
            data.put(EXTRA_PROP_DISPLAY_NAME, propDisplayName);
            data.put(EXTRA_OBJECT_TYPE, objectType);
            data.put(EXTRA_STRING_IDENTIFIER, mStringIdentifier);
            data.put(EXTRA_SOURCE_OBJECT_KEY, sourceObjectKey);
            data.put(DRAFT_DATA, Arrays.toString(getSelectedKeys()));
            data.put(EXTRA_ORIG_SELECTED_KEYS, Arrays.toString(origSelectedKeys));
            data.put(EXTRA_DISPLAY_ATTRIBUTES, Arrays.toString(displayAttributes));
            data.put(EXTRA_CREATE_NEW_ENABLED, isNewVisible());
            data.put(EXTRA_ALLOW_EDIT, isAllowEdit());
            data.put(EXTRA_ALLOW_SELECTION, isAllowSelection());
            data.put(EXTRA_ALLOW_UNSELECTION, isAllowUnSelection());

            data.put(IS_BUSINESS_VIEW, isBusinessView);

            onDraftCreated(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * With no draft, data is null and the resulting exception is caught, so the method returns an
     * empty array instead of throwing.
     */
    int[] getSelectedKeysFromDraft() throws DbOnMainThreadException {
        final JSONObject data = getDraftData();
        try {
            return convertJsonArray(new JSONArray(String.valueOf(data.get(DRAFT_DATA))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    int[] getOrigSelectedKeys() throws DbOnMainThreadException {
        final JSONObject data = getDraftData();
        try {
            return convertJsonArray(new JSONArray(String.valueOf(data.get(EXTRA_ORIG_SELECTED_KEYS))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    /**
     * Any element that getInt rejects abandons the whole conversion and yields an empty array, not
     * a partial one.
     */
    private int[] convertJsonArray(JSONArray selectedKeys) {
        try {
            int size = selectedKeys.length();
            int[] result = new int[size];
            for (int i = 0; i < size; i++) {
                result[i] = selectedKeys.getInt(i);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    /**
     * optString never throws, so each position always receives a string.
     */
    private String[] convertJsonArrayStr(JSONArray jsonArray) {
        int size = jsonArray.length();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = jsonArray.optString(i);
        }
        return result;
    }

    /**
     * Returns null when no draft exists for the current identifier; callers check for this or
     * catch the failure.
     */
    JSONObject getDraftData() throws DbOnMainThreadException {

        DraftsManager.Draft draft = DraftsManager.getInstance().getDraft(createDraftIdentifier());

        if (draft != null) {
            return draft.getData();
        }
        return null;
    }

    /**
     * Data for the current selection, placed in every SelectionResult.
     */
    abstract DAOArray getSelectedData();

    @Override
    String getObjectTypeForSearch() {
        return objectType;
    }

    @Override
    String getSearchHint() {
        return getString(R.string.items);
    }

    /**
     * allowBack is set first so a back press during the pop skips the dialog; the selected result
     * is sent before the fragment closes.
     */
    void selectAndClose() {
        allowBack = true;
        mSelectionResult = createSelectionResult(true);
        sendSelectionResult();
        close();
    }

    /**
     * Cancels the loader and marks the exit as expected, so onDestroyView deletes the draft; the
     * back stack is popped only while the fragment is attached.
     */
    void close() {
        allowBack = true;
        cancelLoader();
        isExceptedExit = true;
        if (isAdded() && getActivity() != null && getFragmentManager() != null) {
            UI.getInstance().popBackStack(getFragmentManager());
        }
    }

    /**
     * Opens the object's form in read-only mode when editing is not allowed.
     */
    void openForm(DAOObject object) {
        if (getFragmentManager() != null)
            UI.getInstance().initFormScreen(getFragmentManager(), object.GetCollectionName(), object.getKey(), !isAllowEdit(), null, false, true);
    }

    /**
     * Subclasses update their own data from the key replacements after selectedKeys has been
     * patched.
     */
    protected abstract void replaceKeyObject(ObjectKeyReplacedEvent object);

    protected abstract int[] getSelectedKeys();

    protected String getPropertyName() {
        return propName;
    }

    protected String getPropertyDisplayName() {
        return propDisplayName;
    }

    /**
     * Joins the object's values for the given attributes with ", ", turning a JSON null shown as
     * "null" into an empty string. For example, [name, city] with name "Depot" and city null gives
     * "Depot, ". A missing attribute stops the loop and returns what was built so far, such as
     * "Depot".
     */
    public static String getItemText(DAOObject object, String[] displayAttributes) {
        StringBuilder sb = new StringBuilder();

        try {
            String value = displayAttributes[0];

            String firstValue = String.valueOf(object.GetJsonData().getString(value));
            sb.append(firstValue.equalsIgnoreCase("null") ? "" : firstValue);

            for (int i = 1; i < displayAttributes.length; i++) {
                value = displayAttributes[i];

                String dynamicValue = String.valueOf(object.GetJsonData().getString(value));
                dynamicValue = dynamicValue.equalsIgnoreCase("null") ? "" : dynamicValue;
                sb.append(", ").append(dynamicValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Compares the working selection with the original as sets: a size mismatch means a change.
     * Otherwise each selected key must be in the original set, counting size down to zero. For
     * example, original {1, 2} with selection [2, 1] is unchanged, while [1, 3] is changed because
     * 3 is missing.
     */
    boolean hasChanges() {
        int size = mOrigSelectedKeysSet.size();

        if (size != selectedKeys.length)
            return true;

        for (int key : selectedKeys) {
            if (mOrigSelectedKeysSet.contains(key)) {
                size--;
            } else {
                return true;
            }
        }
        return size != 0;
    }

    /**
     * Saving from the discard dialog commits the current selection as a selected result and
     * closes.
     */
    @Override
    public void onSaveClicked() {
        selectAndClose();
    }

    /**
     * Discarding closes without sending a result; close marks the exit as expected, so the draft
     * is deleted.
     */
    @Override
    public void onDiscardClicked() {
        close();
    }

    @Override
    public void onKeepEditingClicked() {

    }
}
