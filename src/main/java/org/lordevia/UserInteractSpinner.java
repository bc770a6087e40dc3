/*
 * A spinner that tells its listener whether each selection came from the user's touch. It
 * registers itself as the platform selection listener. A touch raises a flag, each selection
 * forwards that flag and then clears it, and selectItem clears it before a selection made in code.
 */
package org.lordevia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class UserInteractSpinner extends AppCompatSpinner
        implements AdapterView.OnItemSelectedListener {

    public interface ItemSelectionListener {
        void onUserItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userInteracted);

        void onNothingSelected(AdapterView<?> parent);
    }

    private boolean userInteracted;

    ItemSelectionListener listener;

    public UserInteractSpinner(Context context) {
        super(context);
        // The spinner listens to itself; the ItemSelectionListener overload below only stores the
        // outside listener and leaves this registration in place.
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnItemSelectedListener(this);
    }

    public void selectItem(int position, boolean animate) {
        userInteracted = false;
        setSelection(position, animate);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent,
                               View view, int pos, long id) {
        if (listener != null) {
            listener.onUserItemSelected(parent, view, pos, id, userInteracted);
        }
        // Cleared after every selection, so a later change made in code is not reported as
        // user-driven.
        userInteracted = false;
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
        if (listener != null) {
            listener.onNothingSelected(parent);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Any touch sets the flag, even one that does not change the selection; it stays set until
        // the next selection or selectItem.
        userInteracted = true;
        return super.onTouchEvent(event);
    }

    public void setOnItemSelectedListener(ItemSelectionListener listener) {
        this.listener = listener;
    }
}
