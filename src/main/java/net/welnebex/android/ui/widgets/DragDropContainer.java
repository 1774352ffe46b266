package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Container to hold all the draggable list items, this is effectively 
 * a relative layout with drag events handling
 *
 */
public class DragDropContainer extends RelativeLayout {

	/**
	 * Touch events interface for draggable items
	 *
	 */
	public interface IDragEvents {
		public void touchDown(DraggableItem item, int posX, int posY);
		public void dragStarted(DraggableItem item, int posX, int posY);
		public void dragChanged(DraggableItem item, int posX, int posY);
		public void dragCompleted(DraggableItem item, int posX, int posY);
		public void dragCancled(DraggableItem item, int posX, int posY);
	}
	
	
	
	/**
	 * The draggable item being dragged currently
	 */
	private DraggableItem elementBeingDragged = null;
	
	/**
	 * @var IDragEvents Interface to handle all the drag events
	 */
	private IDragEvents dragEventHandler = null;
	
	/**
	 * @var Point Touch position at which the drag started
	 */
	private Point globalTouchStartPos = null;
	
	/**
	 * @var item's rectangle to get global position
	 */
	private Rect itemRect;
	
	
	
	/**
	 * @param context	Parent context
	 * @param attrs		Extra attributes
	 */
	public DragDropContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * Event handler of draggable item
	 * @param item
	 * @param event
	 */
	public void dragStarted(DraggableItem item, MotionEvent event) {
		int x1	= (int) event.getX();
		int y1	= (int) event.getY();

		// Setting this first makes onInterceptTouchEvent claim every later event of the gesture
		// from the child views, so MOVE and UP arrive in onTouchEvent here.
		elementBeingDragged = item;
		globalTouchStartPos = new Point(x1, y1);
		itemRect = getGlobalPos(item);
		
		int pX = itemRect.left;
		if(pX < 0) {
			pX = 0;
		}
		
		// The start position is raised by 50 and clamped at zero on both axes; e.g. an item with
		// top 30 reports pY 0, and one with top 120 reports 70.
		int pY = (itemRect.top - 50);
		if(pY < 0) {
			pY = 0;
		}
		
		if(dragEventHandler != null) {
			dragEventHandler.dragStarted(elementBeingDragged, pX, pY);
		}
	}
	
	
	/**
	 * Capture touch events from draggable item
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Events are taken only while a drag is in progress; otherwise children keep their normal
		// touch handling.
		if(elementBeingDragged != null) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Handle touch events from draggable item
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(elementBeingDragged != null) {
			int action = event.getAction();
			int x1 = (int) event.getX();
			int y1 = (int) event.getY();
			
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					return true;
	
				case MotionEvent.ACTION_MOVE:
					if(dragEventHandler != null) {
						// The offset is measured from the first touch, not from the item, and is
						// clamped like in dragStarted; e.g. start y 100 and current y 400 give 400
						// - 100 - 50 = 250.
						int pX = x1 - globalTouchStartPos.x;
						if(pX < 0) {
							pX = 0;
						}
						
						int pY = (y1 - globalTouchStartPos.y) - 50;
						if(pY < 0) {
							pY = 0;
						}
						
						dragEventHandler.dragChanged(elementBeingDragged, pX, pY);
					}
					return true;

				// Both release and cancel end through dragCompleted with zero coordinates.
				// Clearing the item afterwards stops interception for the next gesture.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if(dragEventHandler != null) {
						dragEventHandler.dragCompleted(elementBeingDragged, 0, 0);
					}
					
					elementBeingDragged = null;
					return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Gets the exact rectangle for the view
	 * @param view	View
	 * @return	Rectangle of the view's position relative to this container
	 */
	public Rect getGlobalPos(View view) {
		// The hit rect is in the direct parent's coordinates. Each ancestor's left/top is added
		// until this container is reached; for a view outside this container the walk goes to the
		// top of the hierarchy.
		Rect rect = new Rect();
        view.getHitRect(rect);
        
        ViewGroup fromParent	= (ViewGroup)view.getParent();
        while(fromParent != null && fromParent != this) {
        	rect.offset(fromParent.getLeft(), fromParent.getTop());
        	fromParent = (ViewGroup) fromParent.getParent();
        }
        
		return rect;
	}
	

	/**
	 * Sets the drag events handler interface
	 * @param handler
	 */
	public void setDragEventHandler(IDragEvents handler) {
		dragEventHandler = handler;
	}
	
	/**
	 * Gets the drag event handler
	 * @return IDragEvents
	 */
	public IDragEvents getDragEventHandler() {
		return dragEventHandler;
	}
	
}
