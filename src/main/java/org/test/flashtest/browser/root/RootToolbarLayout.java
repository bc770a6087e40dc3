/*
 * Lays out a strip of eight fixed-size ToolbarButtons whose view ids 10 to 17 double as action
 * codes. Every button sends its clicks and touches back to this layout, which forwards the id to
 * whichever OnTabClickListener or OnTabTouchListener is registered. The buttons list is the single
 * lookup for clickTab and setCheckButton, both matching by id. Every constructor calls
 * initButtons, so the buttons exist as soon as the view is created.
 */
package org.test.flashtest.browser.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ScreenUtil;

public class RootToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private int buttonWidth;
    private int buttonHeight;

    private ToolbarButton rootButton;
    private ToolbarButton explorerButton;

    private ToolbarButton createFileButton;
    private ToolbarButton createFolderButton;
    private ToolbarButton deleteButton;
    private ToolbarButton sortButton;
    private ToolbarButton refreshButton;
    private ToolbarButton checkButton;

    /**
     * Holds the buttons in creation order, ids 10 to 17, and is searched linearly by id.
     */
    private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();

    /**
     * Stays null until a setter is called; while null, events are dropped without notice.
     */
    private OnTabClickListener tabClickListener;
    private OnTabTouchListener tabTouchListener;


    public RootToolbarLayout(Context context) {
        super(context);
        initButtons(context);
    }

    public RootToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButtons(context);
    }

    public RootToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }


    /**
     * initialize buttons
     *
     * @param context
     */
    public void initButtons(Context context) {
        // 50 dp converted to pixels for the current screen density; these must be set before any
        // addTabButton call because each button's layout params read them.
        buttonWidth =  (int) ScreenUtil.convertDpToPixel(context, 50);
        buttonHeight = ( int) ScreenUtil.convertDpToPixel(context, 50);

        /* child buttons */
        rootButton = addTabButton(context, 10, R.drawable.tab_root_ov_icon, R.drawable.tab_root_ov_icon, false);
        // The ids passed here are what listeners receive, for example a tap on the refresh button
        // reports 13.
        explorerButton = addTabButton(context, 11, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, false);
        checkButton = addTabButton(context, 12, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, false);
        refreshButton = addTabButton(context, 13, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
        sortButton = addTabButton(context, 14, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
        deleteButton = addTabButton(context, 15, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
        createFolderButton = addTabButton(context, 16, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
        createFileButton = addTabButton(context, 17, R.drawable.tab_createfile_selector, R.drawable.tab_createfile_selector, false);

        // Runs only after all eight buttons have their images and listeners set.
        for (ToolbarButton button : buttons) {
            button.updateState();
        }
    }

    /**
     * click a tab by force.
     *
     * @param tabId tab id
     */
    public void clickTab(int tabId) {
        // performClick goes through onClick, so a forced click reaches the tab click listener the
        // same way a tap does; an unknown id does nothing.
        for (ToolbarButton button : buttons) {
            if (tabId == button.getId()) {
                button.performClick();
                break;
            }
        }
    }



    /**
     * add a tab
     */
    private ToolbarButton addTabButton(Context context, int id, int imgRes1, int imgRes2, boolean enable) {
        ToolbarButton button = new ToolbarButton(context);
        button.setId(id);
        button.setCheckEnable(enable);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
        button.setImageButtons(imgRes1, imgRes2);
        button.setCheckEnable(true);
        buttons.add(button);

        // Views are appended in call order, so the on-screen order follows the order of the
        // addTabButton calls in initButtons.
        LinearLayout.LayoutParams prams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        addView(button, prams);

        return button;
    }


    public void onClick(View v) {
        // The button's view id is reported as the action type.
        int actionType = v.getId();
        if (tabClickListener != null) tabClickListener.onTabClick(actionType);
    }

    public boolean onTouch(View v, MotionEvent event) {
        int actionType = v.getId();
        // The listener's boolean result is ignored.
        if (tabTouchListener != null) tabTouchListener.onTabTouch(actionType, v, event);
        // Returning false leaves the touch unconsumed, so the button still goes on to produce its
        // click.
        return false;
    }

	/* interfaces */

    /**
     * interface of a tab click event listener.
     */
    public interface OnTabClickListener {
        /**
         * called when a tab button clicked.
         *
         * @param actionType tab type
         */
        public void onTabClick(int actionType);
    }

    /**
     * interface of a tab change event listener.
     */
    public interface OnTabChangeListener {
    }

    /**
     * interface of a tab touch event listener.
     */
    public interface OnTabTouchListener {
        /**
         * called when a tab button touched.
         *
         * @param actionType tab type
         * @param view       view
         * @param event      touch event
         */
        public boolean onTabTouch(int actionType, View view, MotionEvent event);
    }

	/* public methods */

    /**
     * check a tab button by tab id.
     *
     * @param tabId tab id
     */
    public void setCheckButton(int tabId, boolean checked) {
        // Only the first button with a matching id is changed; an unknown id is a no-op.
        for (ToolbarButton button : buttons) {
            if (tabId == button.getId()) {
                button.setChecked(checked);
                break;
            }
        }
    }

    /**
     * set an on tab click listener.
     *
     * @param listener listener
     */
    public void setOnTabClickListener(RootToolbarLayout.OnTabClickListener listener) {
        // Replaces any earlier listener; passing null stops click forwarding.
        tabClickListener = listener;
    }

    /**
     * set an on tab change listener.
     *
     * @param listener listener
     */
    public void setOnTabChangeListener(RootToolbarLayout.OnTabChangeListener listener) {

    }

    /**
     * set an on tab touch listener.
     *
     * @param listener listener
     */
    public void setOnTabTouchListener(RootToolbarLayout.OnTabTouchListener listener) {
        // Replaces any earlier listener; passing null stops touch forwarding.
        this.tabTouchListener = listener;
    }
}
