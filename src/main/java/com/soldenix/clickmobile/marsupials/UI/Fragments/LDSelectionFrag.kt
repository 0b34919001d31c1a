/*
 * Shows a single-selection list whose choices can be narrowed by two optional conditions kept in
 * the arguments Bundle: one limits records to the statuses a flow transition allows, the other
 * limits them to one parent record. Callers set these conditions with the companion helpers.
 * initFilters turns them into SearchFilter objects, which onCreateLoader passes as raw values to
 * SelectionListLoader and getSearchAdditionalFilters hands to search. Drafts copy the conditions
 * into JSON and, on restore, write them back into arguments before the filters are rebuilt.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.ViewGroup

import androidx.loader.content.Loader

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.SelectionListLoader
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class LDSelectionFrag : SingleSelectionFragment() {

    /**
     * Shared list returned to search; initFilters rebuilds it, and the status filter is appended
     * later, on the main thread, once its text has been built.
     */
    val filters = ArrayList<SearchFilter>(2)
    var statusFlowFilter: StatusFlowTransition? = null
    var parentChildFilter: ParentChildFilter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An empty Bundle gives onDraftRestored somewhere to write restored conditions, since it
        // calls arguments!!.
        if (arguments == null) {
            // just for not making several null checks
            arguments = Bundle()
        }

        // Runs before the loader is created, so statusFlowFilter and parentChildFilter are already
        // set when onCreateLoader reads them.
        initFilters()
    }

    private fun initFilters() {
        // Clearing first keeps a second call from onDraftRestored from adding duplicate filters.
        filters.clear()

        /** if we're performing a flow transition,
         make sure we will filter statuses according to allowed statuses for this transition
         */
        if (getArguments() != null && getArguments()?.getBoolean(ARG_FLOW_TRANSITION_DEPENDENT, false) == true) {
            // A missing boolean or int key yields false or 0 from the Bundle, but a missing source
            // table name fails at the !! below.
            val isCreation = getArguments()?.getBoolean(ARG_FLOW_TRANSITION_CREATION)
            val currentStatusId = getArguments()?.getInt(ARG_FLOW_TRANSITION_ID)
            val statusTransitionSourceTableName: String? = getArguments()?.getString(ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME)

            statusFlowFilter = StatusFlowTransition(isCreation!!, statusTransitionSourceTableName!!, currentStatusId!!)

            val flowFilter = statusFlowFilter!!
            // The filter text is built on a background dispatcher, and filters is only changed
            // back on the main thread.
            GlobalScope.launch(Dispatchers.Default) {
                flowFilter.createFilterString()
                withContext(Dispatchers.Main) {
                    // The identity check drops this result if a later initFilters call has already
                    // replaced statusFlowFilter.
                    if (statusFlowFilter === flowFilter) filters.add(flowFilter)
                }
            }

        }

        /** parent-child filtering dependency */
        if (getArguments() != null && getArguments()?.getBoolean(ARG_PARENT_DEPENDENT, false) == true) {
            val parentKey = getArguments()?.getInt(ARG_PARENT_KEY)
            val parentTable: String? = getArguments()?.getString(ARG_PARENT_TABLE_NAME)
            val dictionaryName: String? = getArguments()?.getString(ARG_PARENT_DICTIONARY_TABLE_NAME)

            // Added at once, so when both conditions are set this filter comes before the status
            // filter in the list.
            parentChildFilter = ParentChildFilter(parentTable!!, parentKey!!, dictionaryName!!)
            filters.add(parentChildFilter!!)
        }
    }

    override fun onCreatingView(rootView: View?, container: ViewGroup?, savedInstanceState: Bundle?) {
        super.onCreatingView(rootView, container, savedInstanceState)
        // Item clicks are turned off in both the search adapter and the main adapter.
        mSearchAdapter.setItemClickEnabled(false)
        mAdapter.setItemClickEnabled(false)
    }

    /**
     * The loader gets the conditions as plain values and applies them itself; it does not use the
     * SearchFilter strings.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Pair<DAOArray?, DAOArray?>?> {
        val loader = SelectionListLoader(context, objectType, selectedKeys, false)

        statusFlowFilter?.let {
            loader.setStatusFlowFilter(it.isCreation, it.currentStatusId, it.sourceTableName)
        }

        parentChildFilter?.let {
            loader.setParentFilter(it.parentTable, it.parentKey)
        }

        return loader
    }

    override fun getSearchAdditionalFilters(): MutableList<SearchFilter>? {
        return filters
    }

    /**
     * Copies each set condition into the draft under the same keys as the arguments, so
     * onDraftRestored can read it back with those keys.
     */
    override fun onDraftCreated(state: JSONObject) {
        super.onDraftCreated(state)

        if (getArguments() != null && getArguments()?.getBoolean(ARG_FLOW_TRANSITION_DEPENDENT, false) == true) {
            val isCreation = getArguments()?.getBoolean(ARG_FLOW_TRANSITION_CREATION)
            val currentStatusId = getArguments()?.getInt(ARG_FLOW_TRANSITION_ID)
            val statusTransitionSourceTableName: String = getArguments()?.getString(ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME)!!

            state.put(ARG_FLOW_TRANSITION_DEPENDENT, true)
            state.put(ARG_FLOW_TRANSITION_CREATION, isCreation)
            state.put(ARG_FLOW_TRANSITION_ID, currentStatusId)
            state.put(ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME, statusTransitionSourceTableName)
        }

        if (getArguments() != null && getArguments()?.getBoolean(ARG_PARENT_DEPENDENT, false) == true) {
            val parentKey = getArguments()?.getInt(ARG_PARENT_KEY)
            val parentTable: String = getArguments()?.getString(ARG_PARENT_TABLE_NAME)!!
            val dictionaryName: String = getArguments()?.getString(ARG_PARENT_DICTIONARY_TABLE_NAME)!!

            state.put(ARG_PARENT_DEPENDENT, true)
            state.put(ARG_PARENT_KEY, parentKey)
            state.put(ARG_PARENT_TABLE_NAME, parentTable)
            state.put(ARG_PARENT_DICTIONARY_TABLE_NAME, dictionaryName)
        }

    }

    /**
     * Restored conditions go back into arguments through the companion helpers, and only then does
     * initFilters rebuild the filter objects from arguments.
     */
    override fun onDraftRestored(state: JSONObject?) {
        super.onDraftRestored(state)

        if (state != null) {
            if (state.has(ARG_FLOW_TRANSITION_DEPENDENT)) {
                val isCreation = state.getBoolean(ARG_FLOW_TRANSITION_CREATION)
                val currentStatusId = state.getInt(ARG_FLOW_TRANSITION_ID)
                val statusTransitionSourceTableName: String? = state.getString(ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME)
                addFlowTransitionFilter(arguments!!, isCreation, currentStatusId, statusTransitionSourceTableName!!)

            }

            if (state.has(ARG_PARENT_DEPENDENT)) {

                val parentKey = state.getInt(ARG_PARENT_KEY)
                val parentTable: String? = state.getString(ARG_PARENT_TABLE_NAME)
                val dictionaryName: String? = state.getString(ARG_PARENT_DICTIONARY_TABLE_NAME)
                addParentDependency(arguments!!, parentTable!!, parentKey, dictionaryName!!)
            }
        }

        initFilters()
    }


    /**
     * Until createFilterString's success callback runs, filterString is empty, so
     * asQueryFilterString adds no condition.
     */
    class StatusFlowTransition(
        val isCreation: Boolean,
        val sourceTableName: String,
        val currentStatusId: Int
    ) : SearchFilter {
        var filterString = ""

        override fun asQueryFilterString(): String {
            return filterString
        }

        suspend fun createFilterString() {
            DataGateway.getInstance()
                .getSettings(
                    BusinessSettings.getStatusTransitionSettingsName(sourceTableName),
                    object : ICallback<JSONObject> {
                        override fun onSuccess(result: JSONObject) {
                            val allStatusSettings: JSONArray =
                                result.optJSONObject("json")
                                    .optJSONArray("jsonSettingsArray")
                            val statusSettings = StatusTransitionSettings(allStatusSettings)

                            // The allowed statuses come from the transition settings for
                            // sourceTableName, based on the current status and whether this is a
                            // creation.
                            val allowedStatus: List<Int?>? = statusSettings.allowedStatus(
                                currentStatusId, isCreation
                            )

                            val statusBuilder = StringBuilder()
                            // The current status is always included; for example, current 5 with
                            // allowed [7, 9] gives "(Key = 5 OR Key = 7 OR Key = 9)", and a null
                            // or empty list gives "(Key = 5)".
                            statusBuilder.append("(") // encapsulate allowed statuses with brackets to combine it with parent filter
                            statusBuilder.append("Key")
                                .append(" = ")
                                .append(currentStatusId)
                            if (allowedStatus != null && !allowedStatus.isEmpty()) {
                                val iterator: Iterator<Int?> = allowedStatus.iterator()
                                while (iterator.hasNext()) {
                                    // A null entry in the allowed list throws here, before
                                    // filterString is assigned.
                                    val statusId: Int = iterator.next()!!
                                    statusBuilder.append(" OR ").append("Key").append(" = ")
                                        .append(statusId)
                                }
                            }
                            statusBuilder.append(")")

                            filterString = statusBuilder.toString()
                            statusBuilder.setLength(0)
                        }

                        // If the request fails, filterString stays empty and the filter adds
                        // nothing.
                        override fun onError(ex: Exception) {
                            ex.printStackTrace()
                        }
                    })
        }
    }

    class ParentChildFilter(
        var parentTable: String,
        var parentKey: Int,
        val dictionaryName: String
    ) : SearchFilter {
        override fun asQueryFilterString(): String {
            // The string is rebuilt on every call, using the scheme's property that refers to
            // parentTable; for example, property P and parentKey 12 give "P = 12", and a missing
            // scheme or property gives "".
            val scheme = Cache.getInstance().getScheme(dictionaryName)
            if (scheme != null) {
                val propertyContainingSelectedParent =
                    scheme.getPropertyNameByTable(parentTable)
                if (propertyContainingSelectedParent != null) {
                    return "$propertyContainingSelectedParent = $parentKey"
                }
            }
            return ""
        }
    }

    /**
     * Search uses the same objectType that onCreateLoader gives the loader.
     */
    override fun getObjectTypeForSearch(): String {
        return objectType
    }

    companion object {

        private const val ARG_FLOW_TRANSITION_DEPENDENT = "ld_ft_dp"

        private const val ARG_FLOW_TRANSITION_CREATION = "ld_ft_cr"

        private const val ARG_FLOW_TRANSITION_ID = "ld_ft_id"

        private const val ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME = "ld_ft_stn"

        private const val ARG_PARENT_DEPENDENT = "ld_pd"

        private const val ARG_PARENT_TABLE_NAME = "ld_tn"

        private const val ARG_PARENT_DICTIONARY_TABLE_NAME = "ld_dtn"

        private const val ARG_PARENT_KEY = "ld_pk"

        /**
         * Writes into a Bundle owned by the caller, normally before the fragment is created;
         * onDraftRestored also uses it to put restored values back.
         */
        fun addFlowTransitionFilter(
            args: Bundle,
            isCreation: Boolean,
            currentStatusId: Int,
            sourceTableName: String
        ) {
            args.putBoolean(ARG_FLOW_TRANSITION_DEPENDENT, true)
            args.putBoolean(ARG_FLOW_TRANSITION_CREATION, isCreation)
            args.putInt(ARG_FLOW_TRANSITION_ID, currentStatusId)
            args.putString(
                ARG_FLOW_TRANSITION_SOURCE_TABLE_NAME,
                sourceTableName
            )
        }

        /**
         * The key is stored as an int, and both names are required because initFilters and
         * onDraftCreated call !! on them.
         */
        fun addParentDependency(
            args: Bundle,
            parentTableName: String,
            parentKey: Int,
            dictionaryName: String
        ) {
            args.putBoolean(ARG_PARENT_DEPENDENT, true)
            args.putString(ARG_PARENT_TABLE_NAME, parentTableName)
            args.putString(ARG_PARENT_DICTIONARY_TABLE_NAME, dictionaryName)
            args.putInt(ARG_PARENT_KEY, parentKey)
        }
    }
}
