/*
 * Holds a list of DAOObject built from a JSONArray, and keeps the source array and an optional
 * list-level schema next to the elements. The schema set here is separate from the schema each
 * element loads for itself.
 */
package com.soldenix.clickmobile.marsupials.DAO;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class DAOArray extends ArrayList<DAOObject>
{
    private static final String TAG = "DAOArray";
    JSONArray jsonData = null;//Source Data
    DAOSchema dataScheme = null;

    /**
     * Constructor
     */
    public DAOArray()
    {
    }

    /**
     * Constructor
     *
     * @param jsonArray source data; each element becomes a DAOObject
     */
    public DAOArray(JSONArray jsonArray)
    {
        super();
        jsonData = jsonArray;

        // An element that cannot be wrapped, such as a non-object or one without @objectType, is
        // logged and skipped. As a result size() can be smaller than jsonArray.length().
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                add(new DAOObject(jsonArray.getJSONObject(i)));
            } catch (Exception e)
            {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "bad json");
            }
        }
    }

    /**
     * Get JSON data
     */
    public JSONArray GetJsonData()
    {
        return jsonData;
    }

    public void SetDAOScheme(JSONArray inputScheme)
    {
        dataScheme = new DAOSchema(inputScheme);
    }

    public void SetDAOScheme(DAOSchema inputScheme)
    {
        dataScheme = inputScheme;
    }

    public DAOSchema GetDAOScheme()
    {
        return dataScheme;
    }

}
