/*
 * The shortcut maker's host screen (start page tool 33): two pages, the launcher apps
 * (AppListFragment) and every installed app with its activities (ActivityListFragment); a row of
 * either opens CreateShortCutEditActivity. The fragments register here, report their loading
 * progress through setTitleText, and read the current page from getViewPager. The search item
 * opens the current page's search bar; back closes an open one first.
 */
package org.test.flashtest.shortcutmake;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import applist.ActivityListFragment;
import applist.AppListFragment;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;

public class CreateShortCutActivity extends MyAppCompatActivity {
    private ViewPager viewPager;
    /**
     * Null until the fragment registers through its setter; the menu and back handling check for
     * that.
     */
    private AppListFragment appListFragment;
    private ActivityListFragment activityListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_shortcut_make_activity);
        setTitle(R.string.create_cut_appname);
        viewPager = findViewById(R.id.viewpager);
        // With this behavior only the fragment of the visible page is resumed. The pager calls
        // getItem only for a position whose fragment the manager does not already hold, so the
        // references come from the fragments' own registration, not from here.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the launcher list; any other position is the all-apps list,
                // matching getPageTitle.
                return position == 0 ? new AppListFragment() : new ActivityListFragment();
            }

            @Override
            public int getCount() {
                // Must stay in step with the two cases of getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.create_cut_launcher_apps : R.string.create_cut_all_activities);
            }
        });
        SlidingTabLayout tabs = findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(viewPager);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAppListFragment(AppListFragment fragment) {
        appListFragment = fragment;
    }

    public void setActivityListFragment(ActivityListFragment fragment) {
        activityListFragment = fragment;
    }

    /**
     * Called by the fragments to show their loading progress in the title bar.
     */
    public void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added in code with the menu_search id, which onOptionsItemSelected matches.
        menu.add(0, R.id.menu_search, 0, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            if (viewPager.getCurrentItem() == 0 && appListFragment != null) {
                appListFragment.showSearch();
            } else if (viewPager.getCurrentItem() == 1 && activityListFragment != null) {
                activityListFragment.showSearch();
            }
            // The click counts as handled even when the current page's fragment has not registered
            // yet, so nothing else receives it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search bar of the page on screen. Only when that page has none
        // open does it fall through to the default, which closes the screen.
        if (viewPager.getCurrentItem() == 0 && appListFragment != null && appListFragment.isSearchVisible()) {
            appListFragment.clearSearch();
        } else if (viewPager.getCurrentItem() == 1 && activityListFragment != null && activityListFragment.isSearchVisible()) {
            activityListFragment.clearSearch();
        } else {
            super.onBackPressed();
        }
    }
}
