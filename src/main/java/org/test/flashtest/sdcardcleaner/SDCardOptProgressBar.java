/*
 * Draws a horizontal bar from two stacked children: a full-size background view and a left-aligned
 * fill image whose pixel width is set in proportion to progress over max. setMax only stores the
 * divisor, so it must be called before setProgress to take effect. setProgress sizes the fill at
 * once when the bar already has a width; otherwise it waits for the first pre-draw pass.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

public class SDCardOptProgressBar extends RelativeLayout
{

	/**
	 * Left-aligned fill child; its layout width is the only thing a progress value changes.
	 */
	private ImageView fillView;
	
	private int progress = 0;
	/**
	 * Divisor for the fill ratio, read each time the fill is sized.
	 */
	private int max = 100;
	
	public SDCardOptProgressBar(Context context)
	{
		super(context);
		buildLayout(context);
	}
	
	public SDCardOptProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		buildLayout(context);
	}
	
	private void buildLayout(Context context) {
        View bg = new View(context);
        bg.setBackgroundResource(R.drawable.sdopt_pb_background);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(bg, lp1);

		// Added after the background so it is drawn on top of it.
		fillView = new ImageView(context);
		fillView.setBackgroundResource(R.drawable.sdopt_pb_fill_blue);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addView(fillView, lp2);
	}
	
    public void setMax(int max)
    {
    	this.max = max;
    }
    
    public void setProgress(int progress)
    {
    	this.progress = progress;
    	if (getWidth() > 0) {
        	// Example: progress 40, max 100 and width 300 give 40 / 100.0 * 300 = 120 pixels; the
        	// cast drops any fraction.
        	fillView.getLayoutParams().width = (int) (this.progress/(double)max*getWidth());
    		fillView.requestLayout();
    	} else {
    		// Width is not known yet, so apply the progress right before the first draw
    		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    		{
				@Override
				public boolean onPreDraw()
				{
					try {
						// Removed first so the listener runs only once. It reads progress from the
						// outer field, so the last value set before drawing is the one used.
						getViewTreeObserver().removeOnPreDrawListener(this);
    		        	fillView.getLayoutParams().width = (int) (SDCardOptProgressBar.this.progress/(double)max*getWidth());
    		    		fillView.requestLayout();
					} catch (Exception e) {
						LogUtil.e(e);
					}
	    			return true;
				}
			});
    	}
    }

}
