/*
 * Scroll view whose scrolling can be switched off. On each layout it works with a shared
 * DynamicScrollActivity: it sizes a nested ListView once, collapses the activity's containers when
 * content fits, and reports whether the extent suggests a soft keyboard. The static
 * dynamicScroller must be set before the first layout.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.DynamicScrollActivity;

/**
 * Custom scroll view to handle dynamic scrolling
 *
 */
public class ScrollViewEx extends ScrollView {
	
    public ScrollViewEx(Context context) {
		super(context);		
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}

	private boolean needSurgery = true;
	private boolean scrollEnabled = true;

	
	
    /**
     * Depth-first search for the first ListView below current, or null. For children [LinearLayout
     * containing ListView A, ListView B] it returns A, because the first child's subtree is
     * searched fully first.
     */
    protected ListView lookForListView(ViewGroup current) {

            ListView ret = null;

            for (int i = 0; i < current.getChildCount(); i++) {

                    View v = current.getChildAt(i);
                    
                    if (v instanceof ListView) { 
                    	ret = (ListView) v;
                    	break;
                    } else if (v instanceof ViewGroup) {
                            ret = lookForListView((ViewGroup) v);
                            if (ret != null) {
                            	break;
                            }
                    }
            }
            return ret;
    }

    
    /**
     * Static, so every instance reads the same activity.
     */
    public static DynamicScrollActivity dynamicScroller;
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// When scrolling is disabled, touches are neither consumed nor intercepted.
    	return (scrollEnabled ? super.onTouchEvent(ev) : false);
    }
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return (scrollEnabled ? super.onInterceptTouchEvent(ev) : false);
    }
    
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

            super.onLayout(changed, l, t, r, b);
            
            // Visible extent and total range of the vertical scroll
            int extent = computeVerticalScrollExtent();
            int range = computeVerticalScrollRange();
            
            if (dynamicScroller.getNonscrollingContainer() != null && dynamicScroller.getScrollingContainer() != null) {


                    // The ListView resize runs once until resetNeedSurgery or the collapse below
                    // sets the flag again. It is posted so it runs after the current layout pass.
                    if (needSurgery) {
                            final ListView lv = lookForListView(this);

                            if (lv != null) {
                                    post (new Runnable(){
                                            public void run(){
                                                    Utils.setListViewHeightBasedOnChildren(lv);
                                            }
                                    });
                            }

                            needSurgery = false;
                    }


                    // Equal extent and range means everything fits, so both containers are emptied
                    // and only the last shown view is put back into the scrolling container, then
                    // layout is requested again.
                    if (extent == range) {
                            dynamicScroller.getNonscrollingContainer().removeAllViews();
                            dynamicScroller.getScrollingContainer().removeAllViews();
                            dynamicScroller.getScrollingContainer().addView(dynamicScroller.getLastShownView());
                            dynamicScroller.getNonscrollingContainer().getParent().requestLayout();
                            needSurgery = true;
                    }
            }
            
            
            int displayHeight = dynamicScroller.getWindowManager().getDefaultDisplay().getHeight();
            // Right after an orientation change one check is skipped and the flag cleared.
            // Otherwise an extent below half the display height, for example 500 of 1280, counts
            // as the keyboard being open.
            if(!dynamicScroller.isOrientationJustChanged()) {
	            if(extent < (displayHeight / 2)) {
	            	dynamicScroller.onSoftKeyboard(true);	
	            } else {
	            	dynamicScroller.onSoftKeyboard(false);
	            }
            } else {
            	dynamicScroller.setOrientationJustChanged(false);
            }
    }
    
    
    public void resetNeedSurgery() {
    	needSurgery = true;
    }
    
    
    public void enableScrolling(boolean enabled) {
    	scrollEnabled = enabled;
    }

}
