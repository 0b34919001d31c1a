/*
 * Test screen that shows a row of tabs over a ViewPager, one tab for each test area, and keeps the
 * two in step. Tabs are added in a fixed order. The pager adapter receives only the tab count, so
 * a page is matched to its tab purely by index. Two listeners link them both ways: a swipe selects
 * the matching tab, and a tap on a tab moves the pager.
 */
package com.soldenix.clickmobile.marsupials;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class TestActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		// create the tabs
		final TabLayout tabLayout =  findViewById(R.id.tab_layout);
		// Order matters because tab i shows page i; the tag differs from the text in one case,
		// "Tables" showing DBManager.
		tabLayout.addTab(tabLayout.newTab().setTag("DAL").setText("DAL"));
		tabLayout.addTab(tabLayout.newTab().setTag("Tables").setText("DBManager"));
		tabLayout.addTab(tabLayout.newTab().setTag("DAO").setText("DAO"));
		tabLayout.addTab(tabLayout.newTab().setTag("Network").setText("Network"));
		tabLayout.addTab(tabLayout.newTab().setTag("Gps").setText("Gps"));
		tabLayout.addTab(tabLayout.newTab().setTag("Time").setText("Time"));
		tabLayout.addTab(tabLayout.newTab().setTag("ErrorHandling").setText("ErrorHandling"));
		tabLayout.addTab(tabLayout.newTab().setTag("GeneralVariables").setText("GeneralVariables"));
		tabLayout.addTab(tabLayout.newTab().setTag("TestLocalPush").setText("TestLocalPush"));
		tabLayout.addTab(tabLayout.newTab().setTag("TestGeofenceFragment").setText("TestGeofenceFragment"));
		tabLayout.addTab(tabLayout.newTab().setTag("TestILC").setText("TestILC"));
		tabLayout.addTab(tabLayout.newTab().setTag("VersionEnforcement").setText("VersionEnforcement"));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		final ViewPager viewPager =  findViewById(R.id.view_pager);
		// The count is read after all tabs are added, here 12, so the adapter has the same number
		// of pages as there are tabs.
		final PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(pagerAdapter);

		// A swipe updates the selected tab; the listener below handles the other direction.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// The tab's index is used directly as the page index.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});
	}

}
