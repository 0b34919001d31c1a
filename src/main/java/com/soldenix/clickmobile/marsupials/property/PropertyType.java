/*
 * Translates property type codes between their int values and their names, and sorts codes into
 * supported and searchable groups. Codes are sparse ints, so each lookup is a switch rather than
 * an array index. fromInt and toInt keep separate case lists: toInt accepts LinkLabel, which
 * fromInt has no case for, so toInt("LinkLabel") gives 21 but fromInt(21) gives "UnRecognized".
 * The two isSearchableType overloads also differ on Label.
 */
package com.soldenix.clickmobile.marsupials.property;

/**
 * The type of the Property
 */
public class PropertyType {
    /**
     * Numeric codes with gaps between them; they must stay compile-time constants because every
     * switch below uses them as case labels.
     */
    public static final int  Long             = 1;
    public static final int  Boolean          = 2;
    /**
     * Java keeps field names apart from type names, so this field does not hide java.lang.String,
     * and declarations below still use String as the type.
     */
    public static final int  String           = 3;
    public static final int  Date             = 4;
    public static final int  Double           = 5;
    public static final int  Foreign_Key      = 8;
    public static final int  Duration         = 10;
    public static final int  Signature        = 13;
    public static final int  Label            = 15;
    public static final int  LinkLabel        = 21;
    public static final int  Multi_ValueOfLinkedBusinessViews = 27;
    public static final int  LinkedBusinessView = 28;
    public static final int  Multi_ValueOfAttachments = 29;

    /**
     * Names accepted by toInt; being constant strings lets them serve as case labels in its string
     * switch, which compares case-sensitively with equals, so "long" does not match "Long".
     */
    private static final String Name_Long         = "Long";
    private static final String Name_Boolean      = "Boolean";
    private static final String Name_String       = "String";
    private static final String Name_Date         = "Date";
    private static final String Name_Double       = "Double";
    private static final String Name_Foreign_Key  = "Foreign_Key";
    private static final String Name_Duration     = "Duration";
    private static final String Name_Signature    = "Signature";
    private static final String Name_Label        = "Label";
    private static final String Name_Link_Label   = "LinkLabel";
    private static final String Name_Multi_ValueOfLinkedBusinessViews = "Multi_ValueOfLinkedBusinessViews";
    private static final String Name_Multi_ValueOfAttachments = "Multi_ValueOfAttachments";
    private static final String Name_LinkedBusinessView = "LinkedBusinessView";

    /**
     * Returns the name for a code, or "UnRecognized" for anything without a case, such as 0 or -1;
     * most branches return literals equal to the Name_ constants rather than the constants
     * themselves.
     */
    public static String fromInt(int type) {
        switch (type){
            case PropertyType.Long :
                return "Long";
            case PropertyType.Boolean :
                return Name_Boolean;
            case PropertyType.String :
                return "String";
            case PropertyType.Date :
                return "Date";
            case PropertyType.Double :
                return "Double";
            case PropertyType.Foreign_Key :
                return "Foreign_Key";
            case PropertyType.Duration :
                return "Duration";
            case PropertyType.Label :
                return "Label";
            case PropertyType.Multi_ValueOfLinkedBusinessViews :
                return "Multi_ValueOfLinkedBusinessViews";
            case PropertyType.Multi_ValueOfAttachments :
                return "Multi_ValueOfAttachments";
            case PropertyType.LinkedBusinessView:
                return Name_LinkedBusinessView;
            case PropertyType.Signature :
                return "Signature";
            default:
                return "UnRecognized";
        }
    }

    /**
     * True only for the thirteen codes declared above; for example 8 gives true and 6 gives false.
     */
    public static boolean isSupported(int type){
            switch(type) {
            case PropertyType.Long :
            case PropertyType.Boolean :
            case PropertyType.String :
            case PropertyType.Date :
            case PropertyType.Double :
            case PropertyType.Foreign_Key :
            case PropertyType.Duration :
            case PropertyType.Label :
            case PropertyType.LinkLabel:
            case PropertyType.Multi_ValueOfLinkedBusinessViews:
            case PropertyType.Multi_ValueOfAttachments:
            case PropertyType.LinkedBusinessView:
            case PropertyType.Signature :
                    return true;
            default:
                return false;
        }
    }

    /**
     * Only Long, Duration, String, Date and Double count as searchable by code; Label (15) returns
     * false here.
     */
    static public boolean isSearchableType(int type) {
        switch(type){
            case PropertyType.Long:
            case PropertyType.Duration:
            case PropertyType.String:
            case PropertyType.Date:
            case PropertyType.Double:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null type throws NullPointerException from the string switch; any unmatched name returns
     * -1, which matches no declared code.
     */
    public static int toInt(String type) {

        switch (type){
            case Name_Long:
                return Long;
            case Name_Boolean:
                return Boolean;
            case Name_String:
                return String;
            case Name_Date:
                return Date;
            case Name_Double:
                return Double;
            case Name_Foreign_Key:
                return Foreign_Key;
            case Name_Duration:
                return Duration;
            case Name_Label:
                return Label;
            case Name_Multi_ValueOfLinkedBusinessViews:
                return PropertyType.Multi_ValueOfLinkedBusinessViews;
            case Name_Multi_ValueOfAttachments:
                return PropertyType.Multi_ValueOfAttachments;
            case Name_LinkedBusinessView:
                return PropertyType.LinkedBusinessView;
            case Name_Signature:
                return Signature;
            case Name_Link_Label:
                return LinkLabel;
            default:
                return -1;
        }
    }

    /**
     * Converts the name first, so an unknown name becomes -1 and lands in default; unlike the int
     * overload, Label counts as searchable, so "Label" gives true while 15 gives false.
     */
    static public boolean isSearchableType(String type) {

        int newType = toInt(type);

        switch(newType){
            case PropertyType.Long:
            case PropertyType.Duration:
            case PropertyType.String:
            case PropertyType.Date:
            case PropertyType.Double:
            case PropertyType.Label:
                return true;
            default:
                return false;
        }
    }

}
