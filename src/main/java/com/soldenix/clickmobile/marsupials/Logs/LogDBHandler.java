/*
 * Trims the log database when it is constructed. The constructor checks the size of the database
 * file, and if the file has grown past the limit it deletes the oldest third of the rows in the
 * Logs table through a DAL opened on the log database.
 */
package com.soldenix.clickmobile.marsupials.Logs;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.QueryObject;

import java.io.File;
import java.util.ArrayList;

public class LogDBHandler {
    private String database_name="LOG";

    public LogDBHandler(){
    // The trim runs as a side effect of construction, so callers create an instance and then
    // discard it.
    if(IsDBLargerThenMax()){
        DeleteLogLines();
    }

}
    private boolean IsDBLargerThenMax(){
        File database=ClickMobileApplication.getAppContext().getDatabasePath(database_name);
        if(database.exists()){
                  // The limit is 1024*1024 = 1,048,576 bytes. A missing file counts as not too
                  // large.
                  return  (database.length()>1024*1024);
        }
        return false;
    }

    // Deletes the oldest third of the log lines
    private void DeleteLogLines(){
        try{
            ArrayList<Object> filter = new ArrayList<>();
            // The subquery picks the lowest keys, and the count uses integer division. With 300
            // rows it deletes the 100 oldest; with fewer than 3 rows it deletes none.
            filter.add(" Primery_Key IN ("+"Select Primery_Key from Logs order by Primery_Key limit (Select count(Primery_Key)/3 FROM Logs)"+")");
            QueryObject query = new QueryObject();
            query.set_ObjectType("Logs");
            query.set_filterList(filter);
            DAL dal=new DAL(DAL.DBType.LOG);
            dal.DeleteLogItems(query);
            // The DAL is opened only for this delete and is closed once it is done.
            dal.close();
        }
        catch (Exception e){

        }
    }
}
