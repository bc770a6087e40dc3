/*
 * Hosts a tabbed pager of map fragments plus menu actions that add a download folder, clear saved
 * search results in a database, and launch an external app. onCreate either builds the pager at
 * once or first shows a notice dialog, and that dialog builds the pager when it closes by OK or
 * cancel. Ticking the box there before OK stores a preference so later starts skip the notice. The
 * adapter caches each instantiated fragment by position, so page changes, the back key and the
 * menu key reach the fragments. pagerAdapter stays null until a delayed runnable creates it, so
 * each forwarding path checks it first.
 */
package org.test.flashtest.minecraft;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.minecraft.maps.BaseMapFragment;
import app.minecraft.maps.MapFileFragment;
import app.minecraft.maps.GameTalkFragment;
import app.minecraft.maps.MapFileFragment2;

import settings.AppSettings;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import prefs.PrefUtil;

/**
 * 마인크래프트 관련 처리 유틸 액티비티
 */
public class MineCraftUtilMainActivity extends MyAppCompatActivity {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Null until the runnable posted in setupTabs runs, and also while the intro dialog is open.
     */
    private MapPagerAdapter pagerAdapter;

    private MapFileFragment2 downloadHelper;
    private MapFileFragment infoHelper;
    private GameTalkFragment menuHelper;

    /**
     * 다운로드 맵폴더 추가 액티비티 오픈
     */
    private void openAddDownloadFolder() {
        // Opens MineCraftAddDownloadFolderActivity without waiting for a result.
        Intent intent = new Intent(this, MineCraftAddDownloadFolderActivity.class);
        startActivity(intent);
    }

    /**
     * 마인크래프트 실행
     */
    private void launchMinecraft() {
        // Targets one fixed package and activity with the launcher category. If that app is
        // missing, startActivity throws; the exception is logged and its message is shown as a
        // toast when it has one.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With at most three pages, a limit of 2 keeps every created page attached from any
        // position, so the fragment cache normally holds all of them.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        setupTabs();
    }

    /**
     * On confirm, the shared database controller is created and opened if it does not exist yet,
     * and DeleteAll is then called through a fresh dao. Any failure is only logged, so the user
     * gets no message either way.
     */
    private void confirmDeleteSearchResult() {
        DialogHelper.showTwoButtonDialog(this, getString(R.string.minecraft_delete_search_result),
                getString(R.string.minecraft_delete_search_result_exp),
                getString(R.string.ok_btn),
                new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            if (ImageViewerApp.craftDbControl == null) {
                                // Built with the application context and kept in a static field,
                                // so it outlives this activity and is reused on later calls.
                                ImageViewerApp.craftDbControl = new org.test.flashtest.minecraft.db.CraftDbControl(ImageViewerApp.appContext);
                                ImageViewerApp.craftDbControl.OpenDB();
                            }
                            org.test.flashtest.minecraft.db.CraftDao dao = new org.test.flashtest.minecraft.db.CraftDao(ImageViewerApp.craftDbControl);
                            dao.DeleteAll();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }, getString(R.string.cancel_btn), new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                    }
                }, true);
    }

    private void setupTabs() {
        tabLayout.setDistributeEvenly(true);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter is attached 100 ms later on the tab view's queue rather than directly in
        // onCreate. The isFinishing check avoids adding fragments to a closing activity.
        tabLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                pagerAdapter = new MapPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
            }
        }, 100);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Starts at -1 so the first real selection always passes the duplicate check.
            private int lastPosition = -1;

            @Override
            public void onPageSelected(int position) {
                // A repeated callback for the page already selected is ignored, so fragments are
                // told once per change.
                if (lastPosition == position) {
                    return;
                }
                lastPosition = position;

                // Notify every live fragment of the newly selected page
                int acount = pagerAdapter.getCount();
                // Every cached fragment gets the new position, not only the selected one;
                // positions with no live fragment return null from the cache and are skipped.
                for (int i = 0; i < acount; i++) {
                    BaseMapFragment f = pagerAdapter.getFragmentAt(i);
                    if (f != null && !f.isDetachedOrNoActivity()) {
                        f.onPageChanged(position);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    class MapPagerAdapter extends FragmentPagerAdapter {

        /**
         * Raw SparseArray keyed by page position. instantiateItem adds entries and destroyItem
         * removes them, so it holds only fragments the pager currently has.
         */
        SparseArray fragmentCache = new SparseArray();
        private String titles[] = null;

        public MapPagerAdapter(FragmentManager fm) {
            super(fm);
            // The title array fixes the page count, 3 with showGameTalk and 2 without, so getItem
            // reaches case 2 only when that setting is on.
            if (AppSettings.getInstance().showGameTalk) {
                titles = new String[]{
                        getString(R.string.minecraft_util_downloaded_mapfile),
                        getString(R.string.minecraft_installed_maplist),
                        getString(R.string.minecraft_game_talk)
                };
            } else {
                titles = new String[]{
                        getString(R.string.minecraft_util_downloaded_mapfile),
                        getString(R.string.minecraft_installed_maplist)
                };
            }
        }

        /**
         * Returns null for a position that has not been instantiated or has been destroyed; every
         * caller checks for that.
         */
        public BaseMapFragment getFragmentAt(int position) {
            return (BaseMapFragment) fragmentCache.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives MapFileFragment, 1 gives MapFileFragment2 and 2 gives
            // GameTalkFragment, matching the order of titles.
            switch (position) {
                case 0:
                    return new MapFileFragment();
                case 1:
                    return new MapFileFragment2();
                case 2:
                    return new GameTalkFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The superclass either reuses the fragment the FragmentManager already holds, as
            // after recreation, or asks getItem for a new one. Caching here covers both cases. The
            // cast requires every page to extend BaseMapFragment.
            BaseMapFragment f = (BaseMapFragment) super.instantiateItem(container, position);
            fragmentCache.put(position, f);
            return f;
        }
    }

    public void setInfoHelper(MapFileFragment infoHelper) {
        this.infoHelper = infoHelper;
    }

    public void setMenuHelper(GameTalkFragment menuHelper) {
        this.menuHelper = menuHelper;
    }

    public void setDownloadHelper(MapFileFragment2 downloadHelper) {
        this.downloadHelper = downloadHelper;
    }

    /**
     * The fragment on screen handles back first, and a true return consumes it; with no adapter or
     * no live fragment, the default back runs.
     */
    @Override
    public void onBackPressed() {
        if (pagerAdapter != null) {
            int position = viewPager.getCurrentItem();
            if (position >= 0) {
                BaseMapFragment f = (BaseMapFragment) pagerAdapter.getFragmentAt(position);
                if (f != null && !f.isDetachedOrNoActivity()) {
                    if (f.onBackPressed()) {
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_craft_util_main);

        // Set only when the box is ticked and OK is pressed, so closing the notice any other way
        // shows it again next time.
        boolean checkedIntro = PrefUtil.getBoolean(this, "pref_min_checked_intro_msg", false);
        if (checkedIntro) {
            setupViewPager();
        } else {
            try {
                final String notice = getString(R.string.notice_caption);
                final String msg = getString(R.string.minecraft_intro_explain);

                final SpannableString s = new SpannableString(msg);
                Linkify.addLinks(s, Linkify.ALL);

                AlertDialog.Builder builder = new RoundCornerDialogBuilder(this)
                        .setTitle(notice)
                        .setMessage(s);

                LinearLayout layout = new LinearLayout(this);

                int pad = (int) ScreenUtil.convertDpToPixel(10);
                layout.setPadding((int) ScreenUtil.convertDpToPixel(15), pad, pad, pad);
                layout.setOrientation(LinearLayout.VERTICAL);

                final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
                checkBox.setText(getString(R.string.noMoreSee_cb));
                checkBox.setChecked(false);
                layout.addView(checkBox);
                builder.setView(layout);

                builder.setIcon(DialogHelper.getIconResId(2));
                final DialogInterface.OnClickListener introClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (checkBox.isChecked()) {
                                PrefUtil.putBoolean(MineCraftUtilMainActivity.this, "pref_min_checked_intro_msg", true);
                            }
                            setupViewPager();
                        }
                    }
                };
                // Cancelling the notice still builds the pager but does not store the preference,
                // so the screen is usable however the dialog closes.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setupViewPager();
                    }
                });

                builder.setPositiveButton(R.string.ok, introClick);
                AlertDialog w = builder.show();
                // The message TextView is looked up after show because the dialog's views exist
                // only then.
                TextView tv = (TextView) w.findViewById(android.R.id.message);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                // If building the notice throws, it is skipped and the pager is still set up.
                LogUtil.e(e);
                setupViewPager();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key goes to the current fragment's openSettingsSubmenu and is always consumed
        // with true, even when no adapter or fragment exists yet.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (pagerAdapter != null) {
                        int position = viewPager.getCurrentItem();
                        if (position >= 0) {
                            BaseMapFragment f = (BaseMapFragment) pagerAdapter.getFragmentAt(position);
                            if (f != null) {
                                f.openSettingsSubmenu(keyCode, event);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each of the three menu ids starts its action and returns true; any other item falls
        // through to the superclass.
        if (itemId == R.id.menu_add_map_folder) {
            openAddDownloadFolder();
            return true;
        } else if (itemId == R.id.menu_delete_search_result) {
            confirmDeleteSearchResult();
            return true;
        } else if (itemId == R.id.menu_launch_minecraft) {
            launchMinecraft();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
