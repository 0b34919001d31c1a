/*
 * Supplies the fragments for a tabbed pager, mapping each tab position to a new instance of a
 * fixed fragment class and reporting the tab count given at construction. It also holds two string
 * maps that callers set and read; nothing in this class reads them.
 */
package com.soldenix.clickmobile.marsupials;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldenix.clickmobile.marsupials.UI.Fragments.DALFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DAOFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DBManagerTableListFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ErrorHandlingFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FragmentGeneralVariables;
import com.soldenix.clickmobile.marsupials.UI.Fragments.GpsFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestGeofenceFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestILCFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestLocalPush;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestUpgradeVersionEnforcement;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TimeFragment;

import java.util.HashMap;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Returned by getCount, so it alone decides how many positions the pager asks for; positions 0
     * to 11 have their own fragment.
     */
    private final int mTabNum;

    /**
     * Both maps are null until their setter is called; the getters return the stored reference
     * itself.
     */
    private HashMap<String, String> tabsParam;
    private HashMap<String, String> itemParam;

    public PagerAdapter(FragmentManager fm, int tabNum) {
        super(fm);
        mTabNum = tabNum;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is created on each call; FragmentStatePagerAdapter saves the state of the
        // fragments it removes and restores it later.
        Fragment frag;
        switch (position) {
            case 0:
                frag = new DALFragment();
                break;
            case 1:
                frag = new DBManagerTableListFragment();
                break;
            case 2:
                frag = new DAOFragment();
                break;
            case 3:
                frag = new NetworkFragment();
                break;
            case 4:
                frag = new GpsFragment();
                break;
            case 5:
                frag = new TimeFragment();
                break;
            case 6:
                frag = new ErrorHandlingFragment();
                break;
            case 7:
                frag = new FragmentGeneralVariables();
                break;
            case 8:
                frag = new TestLocalPush();
                break;
            case 9:
                frag = new TestGeofenceFragment();
                break;
            case 10:
                frag = new TestILCFragment();
                break;
            case 11:
                frag = new TestUpgradeVersionEnforcement();
                break;
            // Any position outside 0 to 11, e.g. 12 when mTabNum is 13, shows another DALFragment.
            default:
                frag = new DALFragment();
                break;
        }
        return frag;
    }

    @Override
    public int getCount() {
        return mTabNum;
    }

    /**
     * Sets the map returned by getTabsParam.
     */
    public void setTableParams(HashMap<String, String> hash) {
        this.tabsParam = hash;
    }

    public HashMap<String, String> getTabsParam() {
        return tabsParam;
    }

    public HashMap<String, String> getItemParam() {
        return itemParam;
    }

    public void setItemParam(HashMap<String, String> itemParam) {
        this.itemParam = itemParam;
    }

}
