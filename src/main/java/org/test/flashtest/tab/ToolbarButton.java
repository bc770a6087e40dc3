package org.test.flashtest.tab;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image button of a toolbar that shows its first image, or its second one while it is checked
 * (and checking is enabled).
 */
public class ToolbarButton extends ImageView {
    private boolean checkEnable;
    private boolean checked;
    private int imgRes1;
    private int imgRes2;

    public ToolbarButton(Context context) {
        super(context);
        setClickable(true);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setCheckEnable(boolean enable) {
        checkEnable = enable;
    }

    public void setImageButtons(int res1, int res2) {
        imgRes1 = res1;
        imgRes2 = res2;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateState();
    }

    public boolean isChecked() {
        return checked;
    }

    public void updateState() {
        setImageResource(checkEnable && checked ? imgRes2 : imgRes1);
    }
}
