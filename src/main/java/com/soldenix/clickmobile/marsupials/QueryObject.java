/*
 * Describes one database operation as data: what kind of operation it is, the object type it
 * targets, the properties with their types, multivalue properties, a filter list, ordering and
 * paging. Most setters store their argument and then call validate, which recomputes isValid from
 * all current fields, so the flag reflects whatever was set last. set_orderBy and setPageInfo do
 * not revalidate. Changing a map or list obtained from a getter does not update isValid until a
 * validating setter runs again. Callers check isValid() before using the object.
 */
package com.soldenix.clickmobile.marsupials;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/*
This class will hold the value for creating and executing sql statements on the database.

 */
public class QueryObject {
    /**
     * Column name used in the filter text that set_ObjectKey builds, e.g. "Key = 7".
     */
    public final static String KEY = "Key";

    /**
     * validate has cases only for SelectData through DropTable, so UpgradeDB and CloseDB always
     * leave isValid false.
     */
    public enum QueryType{
        SelectData,
        UpdateData,
        InsertData,
        DeleteData,
        CreateTable,
        ChangeTable,
        DropTable,
        UpgradeDB,
        CloseDB

    }

    /**
     * Filter tokens; toString returns the operator text rather than the constant name, e.g.
     * EqualOrBiggerThan prints ">=".
     */
    public enum QueryOperation{
        Plus("+"),
        Minus("-"),
        Equal("="),
        GreaterThan(">"),
        SmallerThan("<"),
        EqualOrBiggerThan(">="),
        EqualOrSmallerThan("<="),
        Or("OR"),
        And("AND"),
        LeftParenthesis("("),
        RightParenthesis(")");

        private String stringValue;
        QueryOperation(String value){
            stringValue = value;
        }

        public String toString(){
            return stringValue;
        }
    }

    public enum QueryOrderByType{
        ASC,
        DESC
    }

    public enum PropertyType{
        String,
        Date,
        Boolean,
        Long,
        RelativeTime,
        Double,
        Duration,
        Key,
        MultiValue
    }

    /**
     * Offset and limit are stored as given, with no range checks.
     */
    public static class QueryPage {
        int offset;
        int limit;

        public QueryPage(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }
    }

    /**
     * Starts as an empty string rather than null because validate calls isEmpty on it; passing
     * null to set_ObjectType makes that call throw NullPointerException.
     */
    private String objectType = "";
    private Integer objectKey;
    private HashMap<String,PropertyType> properties = new HashMap<String, PropertyType>();
    /**
     * validate accepts this map in place of properties: either one being non-empty satisfies the
     * property requirement.
     */
    private HashMap<Pair<String,String>,ArrayList<Integer>> multivaluesProperty = new HashMap<>();
    private ArrayList<Object> filterObject = new ArrayList<Object>(); //can hold strings or QueryOperation values
    private HashMap<String, QueryOrderByType> orderBy = new HashMap<String, QueryOrderByType>();
    private QueryType queryType;
    private boolean isValid = false;
    private QueryPage page;

    public QueryType get_queryType() {
        return queryType;
    }

    /**
     * Every setter here catches and rethrows unchanged, so an exception from validate reaches the
     * caller with the field already assigned.
     */
    public void set_queryType(QueryType queryType) throws Exception {
        try {
            this.queryType = queryType;
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public String get_ObjectType() {
        return objectType;
    }

    public void set_ObjectType(String objectType) throws Exception{
        try {
            this.objectType = objectType;
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public Integer get_ObjectKey() {
        return objectKey;
    }

    /**
     * Appends a new filter entry on each call rather than replacing one, so calling it with 3 and
     * then 5 leaves both "Key = 3" and "Key = 5" in the list. A null key appends "Key = null".
     */
    public void set_ObjectKey(Integer objectKey) throws Exception{
        try {
            this.objectKey = objectKey;
            StringBuilder sb = new StringBuilder();
            sb.append(KEY);
            sb.append(" = ");
            sb.append(objectKey);
            filterObject.add(sb.toString());
            sb.setLength(0);
            // A non-empty filter is what UpdateData and DeleteData need, so this call can turn
            // those queries valid.
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public HashMap<String, PropertyType> get_properties() {
        return properties;
    }

    public void set_properties(HashMap<String, PropertyType> properties) throws Exception{
        try {
            this.properties = properties;
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public HashMap<Pair<String,String>,ArrayList<Integer>> get_multivalueProperties() {
        return multivaluesProperty;
    }

    public void set_multivalueProperties(HashMap<Pair<String,String>,ArrayList<Integer>> multivaluesProperty) throws Exception{
        try {
            this.multivaluesProperty = multivaluesProperty;
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public ArrayList<Object> get_filterList() {
        return filterObject;
    }

    /**
     * The unchecked cast stores the caller's list itself, so later changes the caller makes to it
     * show up here.
     */
    public void set_filterList(ArrayList<?> filterObject) throws Exception{
        try {
            this.filterObject = (ArrayList<Object>) filterObject;
            validate();
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public HashMap<String, QueryOrderByType> get_orderBy() {
        return orderBy;
    }

    /**
     * Ordering plays no part in validity, so this setter does not call validate.
     */
    public void set_orderBy(HashMap<String, QueryOrderByType> orderBy) throws Exception{
        try {
            this.orderBy = orderBy;
        }
        catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Get offset & limit for SELECT statement
     */
    public QueryPage getPageInfo() {
        return page;
    }

    /**
     * Set offset & limit for SELECT statement
     */
    public void setPageInfo(QueryPage page) {
        this.page = page;
    }

    public boolean isValid(){
        return isValid;
    }

    /**
     * Resets the flag to false, then sets it true only when the current type's rules hold.
     * Example: UpdateData with objectType "Job" and properties {"Name": String} but an empty
     * filter stays invalid; after set_ObjectKey(7) adds "Key = 7", it becomes valid.
     */
    private void validate(){
        if(queryType!=null){
            isValid = false;
            switch (queryType){
                case SelectData:
                case InsertData:
                    // Select and Insert need a non-empty object type and at least one entry in
                    // properties or multivalue properties; the filter is not checked.
                    if (objectType.isEmpty() || (properties.isEmpty() && get_multivalueProperties().isEmpty()))
                        break;
                    else
                        isValid = true;
                    break;
                case UpdateData:
                case DeleteData:
                    // Update and Delete also need at least one filter entry.
                    if (objectType.isEmpty() || ((properties.isEmpty() && get_multivalueProperties().isEmpty()) || filterObject.isEmpty()))
                        break;
                    else
                        isValid = true;
                    break;
                case CreateTable:
                case ChangeTable:
                    if (objectType.isEmpty() || (properties.isEmpty() && get_multivalueProperties().isEmpty()))
                        break;
                    else
                        isValid = true;
                    break;
                // DropTable only needs a non-empty object type.
                case DropTable:
                    if (objectType.isEmpty())
                        break;
                    else
                        isValid = true;
                    break;
            }
        }
        else{
            isValid = false;
        }

    }
}
