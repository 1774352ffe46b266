// Replacement for the kankan android-wheel library's WheelView: a small working wheel written from the app's callers.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows the adapter's items around the current one, which is highlighted. The user moves the
 * current item by tapping another shown item or by dragging up (next items) or down (earlier ones).
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 5;
    private static final int CURRENT_ITEM_COLOR = 0xFFBBDEFB;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private final int touchSlop;
    private float lastY;
    private int itemHeight;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        setCurrentItem(currentItem);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to index, kept within the adapter's items. */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        // Out-of-range indexes are clamped here, so 7 with 5 items gives 4 and an empty adapter
        // gives 0; the library's WheelView, when not cyclic, ignores an out-of-range index and
        // keeps the current item.
        currentItem = Math.max(0, Math.min(index, count - 1));
        showItems(count);
    }

    private void showItems(int count) {
        removeAllViews();
        int first = Math.max(0, Math.min(currentItem - VISIBLE_ITEMS / 2, count - VISIBLE_ITEMS));
        for (int i = first; i < count && i < first + VISIBLE_ITEMS; i++) {
            final int index = i;
            View item = viewAdapter.getItem(i, null, this);
            item.setBackgroundColor(i == currentItem ? CURRENT_ITEM_COLOR : Color.TRANSPARENT);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            addView(item);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            itemHeight = getChildAt(0).getHeight();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - lastY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Dragging jumps one item per full item height, with no smooth scrolling or fling as
            // in the library.
            int steps = itemHeight > 0 ? (int) ((lastY - ev.getY()) / itemHeight) : 0;
            if (steps != 0) {
                lastY -= steps * itemHeight;
                setCurrentItem(currentItem + steps);
            }
        }
        return true;
    }
}
