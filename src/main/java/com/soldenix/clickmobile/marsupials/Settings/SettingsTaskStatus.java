/*
 * Holds colour and icon values keyed by status strings, with a fallback colour for keys that have
 * none, and tests two such sets for equal content field by field.
 */
package com.soldenix.clickmobile.marsupials.Settings;

import android.graphics.Color;

import java.util.HashMap;

public class SettingsTaskStatus implements IComparator<SettingsTaskStatus>
{
    HashMap<String, Integer> colors = new HashMap<>();
    HashMap<String, Integer> icons = new HashMap<>();

    int defaultColor = Color.DKGRAY;

    public void setDefaultColor(int defaultColor)
    {
        this.defaultColor = defaultColor;
    }

    public int getDefaultColor()
    {
        return defaultColor;
    }

    public void putColor(String key, int colorResource)
    {
        colors.put(key, colorResource);
    }

    /**
     * A missing key yields defaultColor, so callers cannot tell it from a key mapped to that
     * colour; getColorOrNull keeps the difference.
     */
    public int getColor(String key)
    {
        Integer ret = colors.get(key);
        if (ret != null)
        {
            return ret;
        }

        return defaultColor;
    }

    public Integer getColorOrNull(String key)
    {
        return colors.get(key);
    }

    public void putIcon(String key, int iconResource)
    {
        icons.put(key, iconResource);
    }

    public Integer getIcon(String key){
        // Returns null when no icon is stored for the key.
        return icons.get(key);
    }

    @Override
    public boolean compare(SettingsTaskStatus other)
    {
        if (defaultColor != other.defaultColor)
        {
            return false;
        }

        if (!colors.keySet().equals(other.colors.keySet()))
        {
            return false;
        }

        // Values are compared as the text of each values collection, such as "[1, 2]", so they
        // must also appear in the same iteration order.
        if (!String.valueOf(colors.values()).equals(String.valueOf(other.colors.values())))
        {
            return false;
        }
        if (!icons.keySet().equals(other.icons.keySet()))
        {
            return false;
        }

        if (!String.valueOf(icons.values()).equals(String.valueOf(other.icons.values())))
        {
            return false;
        }

        return true;
    }
}
