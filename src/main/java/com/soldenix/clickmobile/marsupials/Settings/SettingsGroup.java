/*
 * Names a map of Settings keyed by property name and compares two such groups.
 */
package com.soldenix.clickmobile.marsupials.Settings;

import java.util.HashMap;

public class SettingsGroup implements IComparator<SettingsGroup> {

    public String name;
    public HashMap<String, Settings> settingsList;

    public SettingsGroup(String name, HashMap<String, Settings> sortedList) {
        this.settingsList = sortedList;
        this.name = name;
    }

    public HashMap<String, Settings> getSettingsGroup() {
        return this.settingsList;
    }

    public void setSettingsGroup(HashMap<String, Settings> newList) {
        this.settingsList = newList;
    }

    public Settings getSettingsByName(String propertyName) {
        return settingsList.get(propertyName);
    }

    @Override
    public boolean compare(SettingsGroup other) {
        // Equal sizes plus every key of this map being found in the other make the two key sets
        // identical, so map order does not matter. Each pair must also pass Settings.compare, and
        // the group name is not compared.
        if (this.settingsList.size() != other.settingsList.size()) {
            return false;
        }
        for (String s : this.settingsList.keySet()) {
            if (!other.settingsList.containsKey(s)) {
                return false;
            }
            Settings setting = this.settingsList.get(s);
            if (!setting.compare(other.settingsList.get(s))) {
                return false;
            }
        }
        return true;
    }
}
