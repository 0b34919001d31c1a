package com.soldenix.clickmobile.marsupials;

import android.view.View;

/**
 * The purpose of this class is to add UI element automation testing alongside their main class.
 */
public class Automation {

    /**
     * The view's content description is set to "element:index:container", for example
     * "button:2:list", so tests can find a view by name, position and parent.
     */
    public static void setDescription(View v, String element, int index, String container) {
        final StringBuilder sb = new StringBuilder();
        sb.append(element).append(":").append(index).append(":").append(container);
        setDescription(v, sb.toString());
    }

    public static void setDescription(View v, String element, int index) {
        final StringBuilder sb = new StringBuilder();
        sb.append(element).append(":").append(index);
        setDescription(v, sb.toString());
    }

    public static void setDescription(View v, String element) {
        v.setContentDescription(element);
    }
}
