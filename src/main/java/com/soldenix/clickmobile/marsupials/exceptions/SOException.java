/*
 * Builds an exception from a message that may be JSON text, taking its "ExceptionMessage" and
 * "InternalCode" fields when present. It also turns the object sent with the failed request into a
 * JSON array.
 */
package com.soldenix.clickmobile.marsupials.exceptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class SOException extends Exception
{
    private String message;
    private int internalCode;
    private JSONArray sentObjectsList;
    private Object sentObject;

    public SOException(String msgString, Object sentObject)
    {
        this.message = msgString;
        this.internalCode = -1;
        this.sentObject = sentObject;


        try {
            // If the message is not a JSON object, this throws and the catch keeps the parse error
            // text followed by the raw string. For example, "timeout" becomes "<parse error>,
            // timeout".
            JSONObject msg = new JSONObject(message);

            if (msg.has("ExceptionMessage"))
                message = String.valueOf(msg.get("ExceptionMessage"));
            else
                message = msg.toString();

            if (msg.has("InternalCode"))
                try {
                    // A value that cannot be read as an int leaves the code at its default of -1.
                    this.internalCode = msg.getInt("InternalCode");
                }
                catch (Exception e)
                {
                    internalCode = -1;
                }

        } catch (Exception e) {
            message  = e.getMessage() + ", " +  msgString;
        }

        // A single JSONObject is wrapped in a one-element array and a JSONArray is used as it is.
        // Anything else, including null, gives an empty array, so getSentObjects never returns
        // null.
        if (this.sentObject!=null) {
            if (sentObject instanceof JSONObject) {
                sentObjectsList = new JSONArray();
                sentObjectsList.put(sentObject);
            }
            else if (sentObject instanceof  JSONArray)
                sentObjectsList = (JSONArray) sentObject;
            else
                sentObjectsList = new JSONArray();
        }else
            sentObjectsList = new JSONArray();

    }
    @Override
    public String getMessage(){
        return message;
    }

    public int getInternalCode() {
        return internalCode;
    }

    public JSONArray getSentObjects() {
        return sentObjectsList;
    }
}
