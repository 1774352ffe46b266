package net.welnebex.android.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import net.welnebex.android.ui.Home;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Dragging a list row to a new place, dragging an item about its container, and the tab strip's scroll range. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void touch(View target, int action, View at, float y) {
        int[] pos = new int[2];
        at.getLocationInWindow(pos);
        int[] origin = new int[2];
        target.getLocationInWindow(origin);
        MotionEvent e = MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action,
                pos[0] - origin[0] + at.getWidth() / 2f, pos[1] - origin[1] + y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingARowReportsWhereItWasDropped() {
        TouchListView list = new TouchListView(activity, null);
        List<String> items = new ArrayList<>(List.of("A", "B", "C", "D"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        List<String> drops = new ArrayList<>();
        list.setDropListener((from, to) -> {
            drops.add(from + ">" + to);
            String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        });
        show(list);

        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, first, 5);
        touch(list, MotionEvent.ACTION_MOVE, first, first.getHeight());
        touch(list, MotionEvent.ACTION_MOVE, third, 5);
        touch(list, MotionEvent.ACTION_UP, third, 5);
        assertEquals(List.of("0>2"), drops);
        assertEquals(List.of("B", "C", "A", "D"), items);
    }

    @Test
    public void draggingAnItemReportsTheDragToTheContainersHandler() {
        DragDropContainer container = new DragDropContainer(activity, null);
        DraggableItem item = new DraggableItem(activity);
        RelativeLayout.LayoutParams size = new RelativeLayout.LayoutParams(100, 100);
        size.topMargin = 200;
        container.addView(item, size);
        List<String> events = new ArrayList<>();
        container.setDragEventHandler(new DragDropContainer.IDragEvents() {
            public void touchDown(DraggableItem i, int x, int y) { events.add("down " + y); }
            public void dragStarted(DraggableItem i, int x, int y) { events.add("started " + y); }
            public void dragChanged(DraggableItem i, int x, int y) { events.add("changed " + y); }
            public void dragCompleted(DraggableItem i, int x, int y) { events.add("completed"); }
            public void dragCancled(DraggableItem i, int x, int y) { events.add("cancelled"); }
        });
        show(container);

        touch(container, MotionEvent.ACTION_DOWN, item, 10);
        touch(container, MotionEvent.ACTION_UP, item, 10);
        touch(container, MotionEvent.ACTION_DOWN, item, 10);
        touch(container, MotionEvent.ACTION_MOVE, item, 60);
        touch(container, MotionEvent.ACTION_MOVE, item, 160);
        touch(container, MotionEvent.ACTION_MOVE, item, 310);
        touch(container, MotionEvent.ACTION_UP, item, 310);
        // positions are the container's: the item's top (200) less 50 when the drag starts, then the
        // distance from the first touch less 50
        assertEquals(List.of("down 210", "cancelled", "down 210", "started 150", "changed 250", "completed"), events);
    }

    @Test
    public void theTabStripReportsItsScrollRangeAsTheMaximum() {
        List<Integer> maxima = new ArrayList<>();
        HScrollWithArrow strip = new HScrollWithArrow(activity, null);
        View tabs = new View(activity);
        tabs.setMinimumWidth(1000);
        strip.addView(tabs);
        strip.addScrollChagedListner(new Home() {
            @Override
            public void onHScrollChanged(int pos, int max) {
                maxima.add(max);
            }
        });
        show(strip);
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1000 - strip.getWidth(), (int) maxima.get(maxima.size() - 1));
    }
}
