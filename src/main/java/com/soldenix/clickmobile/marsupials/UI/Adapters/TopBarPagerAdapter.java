/*
 * Supplies a fixed number of pages to a pager and builds a new fragment for each position
 * requested: 0 gives DALFragment, 1 gives DBManagerTableListFragment, 2 gives DAOFragment. It also
 * holds two string maps that callers set and read back; getItem does not use them.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldenix.clickmobile.marsupials.UI.Fragments.DALFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DAOFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DBManagerTableListFragment;

import java.util.HashMap;

public class TopBarPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set once in the constructor and returned unchanged by getCount.
     */
    private final int mTabNum;
    private HashMap<String, String> tabsParam, itemParam;

    public TopBarPagerAdapter(FragmentManager fm, int tabNum) {
        super(fm);
        this.mTabNum = tabNum;
    }

    @Override
    public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new DALFragment();
                case 1:
                    return new DBManagerTableListFragment();
                case 2:
                    return new DAOFragment();
            }


        // Any other position, such as 3 when tabNum is 4, also gets a DALFragment.
        return new DALFragment();
    }

    @Override
    public int getCount() {
        return mTabNum;
    }

    public void setTableParams(HashMap<String, String> tabsParam) {
        this.tabsParam = tabsParam;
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
