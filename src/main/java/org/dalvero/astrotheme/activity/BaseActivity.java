/*
 * Base for activities that show fragments in one container and keep their own count of back-stack
 * depth alongside the FragmentManager's stack. The resumed flag is set by onCreate and
 * onResumeFragments and cleared by onSaveInstanceState. While it is false, replaceFragment and
 * popBackStackFragment first call forceNoteStateNotSaved, which uses reflection to clear the
 * manager's saved-state flag before committing. replaceFragment raises backStackDepth, popFragment
 * lowers it, and popBackStackFragment clears the whole stack and resets it. The activity also owns
 * at most one blocking progress dialog and a toolbar spinner, and records the last dispatched
 * touch event.
 */
package org.dalvero.astrotheme.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import app.ui.base.BaseFragment;

public abstract class BaseActivity extends MyAppCompatActivity {

    private boolean resumed = false;

    protected Toolbar toolbar;

    /**
     * Set by replaceFragment to the back-stack count plus one, capped at 5, and lowered by
     * popFragment; when it reaches 0 the whole stack is popped.
     */
    protected int backStackDepth = 0;

    /**
     * Null means no dialog is showing; showProgressDialog creates one only when this is null, and
     * dismissProgressDialog sets it back to null.
     */
    private ProgressDialog progressDialog = null;

    private MotionEvent lastTouchEvent = null;

    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    public void dismissProgressDialog() {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Force to call noteStateNotSaved method by using reflection api
     */
    public boolean forceNoteStateNotSaved() {
        FragmentManager fm = getSupportFragmentManager();
        try {
            // getDeclaredField looks only at the runtime class of fm, not its superclasses, so
            // this succeeds only if that exact class declares mStateSaved; any failure here or
            // below is logged and yields false.
            Field field = fm.getClass().getDeclaredField("mStateSaved");
            field.setAccessible(true);
            field.set(fm, false);

            LogUtil.d("" + field.get(fm));

            Method method = fm.getClass().getMethod("noteStateNotSaved");
            method.invoke(fm);

            LogUtil.d("" + field.get(fm));

            return true;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    public synchronized boolean popFragment(int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        // Example: with 3 entries and depth 1, the top entry is popped, the container's fragment
        // removed, depth drops to 0 and the rest of the stack is cleared; with entries but depth
        // 0, the whole stack is cleared at once.
        int cnt = fm.getBackStackEntryCount();
        if (cnt == 0 || backStackDepth == 0) {
            if (cnt > 0) {
                popBackStackFragment();
                return true;
            }
            // nothing to do
            return false;
        }

        Fragment f = fm.findFragmentById(containerId);

        try {
            if (f != null) {
                // popBackStack and the remove transaction are only queued;
                // executePendingTransactions below runs them before depth is changed.
                fm.popBackStack();

                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(f);
                trans.commit();
            }

            // execute pending transaction synchronized
            fm.executePendingTransactions();
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }

        --backStackDepth;
        if (backStackDepth < 0)
            backStackDepth = 0;

        // pop previous back fragment
        if (backStackDepth == 0)
            popBackStackFragment();

        return true;
    }

    public void setProgressMessage(String msg) {
        ProgressDialog dialog = progressDialog;
        if (dialog != null) {
            dialog.setMessage(msg);
        }
    }

    public void setSpinnerVisible(boolean isVisible) {
        // toolbar must be assigned by the subclass before this is called.
        View pb = (ProgressBar) toolbar.findViewById(R.id.spinnerPB);
        if (pb != null) {
            if (isVisible)
                pb.setVisibility(View.VISIBLE);
            else
                pb.setVisibility(View.GONE);
        }
    }

    public boolean showProgressDialog(String msg) {
        // Returns false and leaves the message unchanged if a dialog already exists; use
        // setProgressMessage to change its text.
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            // Not cancelable, so only dismissProgressDialog closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            return true;

        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = MotionEvent.obtain(ev);
        // An exception thrown while dispatching is logged and the event is reported as not
        // consumed.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
    }

    @Override
    protected void onResumeFragments() {
        resumed = true;
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super so that later fragment transactions take the forced path that
        // clears the saved-state flag.
        resumed = false;
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            LogUtil.e(e);
        }
    }

    public synchronized void replaceFragment(int containerId, BaseFragment f, String tag, int enterAnim, int exitAnim) {
        FragmentManager fm = getSupportFragmentManager();

        // Example: with 2 entries depth becomes 3; with 7 entries it stays at 5.
        int cnt = fm.getBackStackEntryCount();
        // maximum back stack depth is 5
        if (cnt >= 5) {
            backStackDepth = 5;
        } else {
            backStackDepth = cnt + 1;
        }

        FragmentTransaction trans = fm.beginTransaction();
        if (enterAnim > 0 || exitAnim > 0) {
            trans.setCustomAnimations(enterAnim, exitAnim);
        }
        trans.replace(containerId, f, tag);
        trans.addToBackStack(tag);

        // Committing after the state is saved throws IllegalStateException in the support library,
        // so the flag is cleared first; the commit goes ahead even if clearing fails.
        if (!isActivityResumed()) {
            // force to call noteStateNotSaved method
            forceNoteStateNotSaved();
        }

        trans.commit();

        // execute pending transaction synchronized
        fm.executePendingTransactions();
    }

    public void showFragment(BaseFragment f, String tag) {
        // Passing 0 for both animations makes replaceFragment skip setCustomAnimations.
        replaceFragment(getContainerId(), f, tag, 0, 0);
    }

    public synchronized boolean popBackStackFragment() {
        FragmentManager fm = getSupportFragmentManager();

        int cnt = fm.getBackStackEntryCount();
        if (cnt > 0) {
            if (isActivityResumed()) {
                // Popping inclusively up to the id of entry 0 removes every entry, returning to
                // the state before the first replaceFragment.
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // execute pending transaction synchronized
                fm.executePendingTransactions();

                // reset back stack depth
                backStackDepth = 0;
                return true;
            } else {
                // When not resumed and the reflection fails, nothing is popped, depth is kept and
                // false is returned.
                if (forceNoteStateNotSaved()) {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // execute pending transaction synchronized
                    fm.executePendingTransactions();

                    // reset back stack depth
                    backStackDepth = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Container used by showFragment; subclasses supply it.
     */
    public abstract int getContainerId();
}
