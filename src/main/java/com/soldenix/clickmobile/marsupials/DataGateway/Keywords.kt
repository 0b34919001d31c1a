/*
 * Builds readable strings for data objects from keyword templates: each template is a list of
 * pairs whose first part is literal text and whose second part names a property, optionally with
 * one dotted sub-property. The async toDisplayString fetches the module settings for an object
 * type, picks its title, subtitle or description template and hands it to the synchronous
 * overload, which walks the pairs and appends each prefix plus a formatted value. Key properties
 * are resolved to a field of the referenced record by getKeyValue, which checks an optional
 * caller-owned cache map before getKeyValueFromDB queries the data gateway and caches what it
 * finds, empty results included. Two helpers list the property names or related collection names a
 * template refers to.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

import android.util.Pair
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.KeywordsParser
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Keywords {
    companion object {
        const val TAG = "Keywords"
        /**
         * Selectors for the template used by the async toDisplayString; any other value falls back
         * to the title template.
         */
        const val TITLE =0
        const val SUBTITLE =1
        const val DESCRIPTION =2
        /**
         * Marks an Int parameter as one of TITLE, SUBTITLE or DESCRIPTION; it is only a marker, so
         * the compiler does not restrict the value.
         */
        @Retention(AnnotationRetention.RUNTIME)
        annotation class WhichDescription

        /**
         * Collects the related collection name for every non-empty property name, in any of the
         * given templates, whose schema type is Key. Null lists are skipped and nothing is
         * de-duplicated, so two pairs naming the same key property add the same name twice.
         */
        fun getRelatedObjects(daoSchema: DAOSchema, vararg listsOfPairs: ArrayList<Pair<String, String>>?): ArrayList<String>{
            val result = arrayListOf<String>()


            val objName = daoSchema.GetCollectionName()
            for (titleStrings in listsOfPairs) {

                if (titleStrings == null)
                    continue
                for (title in titleStrings) {
                    if (title.second.isNotEmpty()) {
                        if (daoSchema.GetPropertyType(title.second) == "Key") {
                            result.add(DataGateway.getInstance().getRelatedObjectName(objName, title.second))
                        }
                    }
                }
            }
            return result
        }

        /**
         * Returns the property part of each pair in template order and drops pairs that are pure
         * literal text (empty second part); a null template gives an empty list.
         */
        fun extractProperties(titleStrings: ArrayList<Pair<String, String>>?): List<String> {
            val result = ArrayList<String>()
            if (null == titleStrings)
                return result
            for (title in titleStrings) {
                if (title.second.isNotEmpty()) {
                    result.add(title.second)
                }
            }
            return result
        }

        /**
         * Runs the settings lookup on a background coroutine; success is delivered on the main
         * dispatcher, while errors go to the callback directly from within the settings callback.
         */
        fun toDisplayString(@WhichDescription which: Int, objectType: String, daoObject: DAOObject, callback: ICallback<String>) {
            GlobalScope.launch {
                BusinessSettings.getInstance().getModuleSettings(objectType, object : ICallback<SettingsGroup> {
                    override fun onError(error: Exception?) {
                        callback.onError(error?:Exception("Get module settings failed"))
                    }

                    override fun onSuccess(result: SettingsGroup?) {
                        // The group is searched again by objectType for this type's entry; a
                        // missing group or entry is reported as an error, not as an empty string.
                        val setting = result?.getSettingsByName(objectType)
                        if(null == setting){
                            callback.onError(Exception("Get module settings returned null"))
                        }else {
                            var title: ArrayList<Pair<String, String>>
                            when (which) {
                                TITLE -> title = setting.titleSplit
                                SUBTITLE -> title = setting.secondaryTitleSplit
                                DESCRIPTION -> title = setting.descriptionSplit
                                else -> title = setting.titleSplit
                            }

                            // No cache map is passed, so every Key property in the template
                            // triggers its own lookup.
                            val result = toDisplayString(title, daoObject, null, DataGateway.getInstance())
                            GlobalScope.launch(Dispatchers.Main) {
                                callback.onSuccess(result)
                            }
                        }
                    }

                })
            }


        }

        /**
         * Concatenates, for each pair, its literal first part and the formatted value of the
         * property named by its second part. A failure on one pair appends only that pair's
         * literal text, so one bad property does not abort the string. Example: pairs ("#", "Id")
         * and (" - ", "Name") on an object with Id 7 and Name "Pump" give "#7 - Pump".
         * keysCacheMap lets callers that render many objects share Key lookups.
         */
        fun toDisplayString(titleStrings: ArrayList<Pair<String, String>>?, daoObject: DAOObject, keysCacheMap: HashMap<String, String>? = null, dataGateway: DataGateway): String {
            // A var so that the Key callbacks below can append to it from inside anonymous
            // objects.
            var result: String = ""
            val schema = daoObject.GetDAOScheme()
            // Default-locale date-time style, created once per call and reused for every Date
            // pair.
            val format = DateFormat.getDateTimeInstance()
            if (titleStrings != null) {

                for (i in titleStrings.indices) {

                    var propName = ""
                    var subObjectPropName: String? = null

                    var propType: String? = ""
                    var date: Date
                    var value: Any?
                    var datetime: Long
                    var duration: Int
                    try {
                        // For a dotted reference such as "Customer.City", only the first two
                        // segments are used; the second is only read when the first is a Key
                        // property, and other property types ignore it.
                        if (KeywordsParser.getPropertyLevel(titleStrings[i].second) == 0)
                            propName = titleStrings[i].second
                        else {
                            var split = titleStrings[i].second.split(".")
                            propName = split.get(0)
                            subObjectPropName = split.get(1)
                        }

                        // Throwing here lets the outer catch log the problem and append just the
                        // literal text.
                        if(schema == null)
                            throw NullPointerException()

                        // Names absent from the schema contribute only their literal text.
                        if (schema.containProperty(propName)) {
                            if ((schema.GetPropertyType(propName).also { propType = it }) == "Key") {


                                (getKeyValue(propName, subObjectPropName, daoObject, keysCacheMap, object : ICallback<String> {
                                    override fun onSuccess(_result: String) {
                                        result = result + (titleStrings[i].first + _result)
                                    }

                                    // Reached only when building the lookup query throws; errors
                                    // from the lookup itself arrive as an empty success instead.
                                    override fun onError(error: Exception) {
                                        result = result + (titleStrings[i].first)
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Empty List:  error on get key value callback", null, error)
                                    }
                                }))
                            }
                            else if (propType == "Date" || propType == "Duration"){
                                    if (propType == "Date") {
                                        try {
                                            value = daoObject.GetPropertyValue(propName)
                                            val dateString = value?.toString()
                                            if (dateString != null) {
                                                // The stored string is converted to epoch
                                                // milliseconds; a non-positive result counts as no
                                                // date, so only the prefix is appended.
                                                datetime = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), dateString)
                                                date = Date(datetime)
                                                result = result + (if (date.time > 0) titleStrings[i].first + format.format(date) else titleStrings[i].first)
                                            } else {
                                                result = result + (titleStrings[i].first)
                                            }
                                        }
                                        catch (e: Exception) {
                                            e.printStackTrace()
                                            result = result + (titleStrings[i].first)
                                        }
                                    }
                                    else {
                                        try {
                                            // A null duration renders as 0; a value that is not an
                                            // Int makes the cast throw, and then nothing at all,
                                            // not even the prefix, is appended for this pair.
                                            duration = (daoObject.GetPropertyValue(propName) as Int?) ?: 0
                                            result = result + (titleStrings[i].first + TimeUtils.toDurationFormat(duration))
                                        }
                                        catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                            }else {
                                // Missing values print as 0, e.g. prefix "Qty: " with a null value
                                // gives "Qty: 0".
                                value = daoObject.GetPropertyValue(propName) ?: 0

                                var str = titleStrings[i].first
                                if (value != null) {
                                    str = str + value.toString()
                                }
                                // The whole piece is compared, so only a value reading "null" or
                                // "NULL" with an empty prefix is blanked, while "Name: null" is
                                // kept.
                                str = if (str == "null" || str == "NULL") "" else str

                                result = result + (str)

                            }
                        } else {
                            result = result + (titleStrings[i].first)
                        }
                    }
                    catch (e: Exception) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error in extracting display string", e.stackTrace, e)
                        result = result + (titleStrings[i].first)
                    }
                }
            }
            return result
        }

        // get Key value
        private fun getKeyValue(propName: String, subObjectPropName: String? = null, daoObject: DAOObject, keysCacheMap: HashMap<String, String>? = null, callback: ICallback<String>) {
            val relatedObjectName = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propName)
            // A missing key value becomes -1, which getKeyValueFromDB treats as no reference.
            val value = daoObject.GetPropertyValue(propName) as Int? ?: -1

            // Parts are joined without a separator, e.g. collection "Customer", key 42 and
            // sub-property "City" give "Customer42City"; a null sub-property adds nothing, so it
            // shares the key used for the default Name field.
            val mapKey = relatedObjectName + value.toString() + (subObjectPropName ?: "")
            // A cached empty string also counts as a hit, so failed or empty lookups are not
            // retried while the same map is in use.
            if (keysCacheMap != null && keysCacheMap.contains(mapKey)) {
                callback.onSuccess(keysCacheMap.get(mapKey))
            }
            else {
                getKeyValueFromDB(mapKey, propName, subObjectPropName, daoObject, keysCacheMap, callback)
            }
        }

        /**
         * Fetches the referenced record by key and returns the requested sub-property or, without
         * one, its Name field, caching the result under mapKey when a map is given.
         */
        private fun getKeyValueFromDB(mapKey: String, propName: String, subObjectPropName: String? = null, daoObject: DAOObject, keysCacheMap: HashMap<String, String>? = null, callback: ICallback<String>) {
            val relatedObjectName = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propName)
            var value: Any? = daoObject.GetPropertyValue(propName) as Int? ?: -1
            // No reference: cache and return an empty string without querying the gateway.
            if (value == -1) {
                keysCacheMap?.put(mapKey, "")
                callback.onSuccess("")
            }
            else {
                // The key is set both as the query's object key and as a filter such as "Key =
                // 42".
                var filterList: ArrayList<String> = arrayListOf<String>("Key = " + value)
                var query = QueryObject()
                try {
                    query.set_ObjectType(relatedObjectName)
                    query.set_ObjectKey(value as Int)
                    query.set_filterList(filterList)
                    DataGateway.getInstance().getBussinessObject(query, object : ICallback<DAOObject> {
                        override fun onSuccess(_daoObject: DAOObject?) {
                            // If the gateway returns no record, the callback is not invoked and
                            // nothing is cached.
                            if (_daoObject != null) {
                                var propVal = ""
                                if (subObjectPropName != null) {
                                    propVal = _daoObject.GetPropertyValue<Any?>(subObjectPropName)?.toString() ?: ""
                                } else {
                                    propVal = _daoObject.GetPropertyValue<Any?>("Name")?.toString() ?: ""
                                }
                                keysCacheMap?.put(mapKey, propVal)
                                callback.onSuccess(propVal)
                            }
                        }

                        // Lookup errors are cached and reported as an empty success, so the
                        // display shows just the prefix; the error itself is only logged.
                        override fun onError(error: Exception) {
                            keysCacheMap?.put(mapKey, "")
                            callback.onSuccess("")
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Empty List: onError called - getKeyValueFromDB()  ", null, error)
                        }
                    })
                }
                catch (e: Exception) {
                    // Failures while setting up the query go to onError without caching, so a
                    // later call with the same map queries again.
                    e.printStackTrace()
                    callback.onError(e)
                }
            }

        }


    }

}
