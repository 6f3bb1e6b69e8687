/*
 * A ListView where a long press starts a drag, each later move reports a row change to a
 * DragListener, and lifting the finger ends the drag. The view moves no rows itself; the listener
 * reorders the data and returns the position to track next. startPosition and currentPosition hold
 * the drag in progress, and INVALID_POSITION in currentPosition means there is none.
 */
package net.brarofen.lib.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 長押しで行をつかみ、ドラッグで並べ替えられる ListView
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

	/** ドラッグの通知 */
	public interface DragListener {
		/** つかんだ位置を受け取り、ドラッグ中の位置を返す */
		int onStartDrag(int position);

		/** from から to へ動いた。以後のドラッグ中の位置を返す */
		int onDuringDrag(int positionFrom, int positionTo);

		/** はじめの位置と最後の位置でドラッグを終える */
		boolean onStopDrag(int positionFrom, int positionTo);
	}

	/**
	 * Follows the row under the finger and reports a real move when the end row differs from the
	 * start; this view ignores the boolean that onStopDrag returns.
	 */
	public static class SimpleDragListener implements DragListener {
		@Override
		public int onStartDrag(int position) {
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionTo;
		}

		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {
			return positionFrom != positionTo;
		}
	}

	private DragListener dragListener;
	/**
	 * Long presses start no drag until setSortable(true) is called and a listener is set.
	 */
	private boolean sortable = false;
	private int startPosition = INVALID_POSITION;
	private int currentPosition = INVALID_POSITION;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press to ListView's normal handling.
		if (!sortable || dragListener == null) {
			return false;
		}
		startPosition = position;
		// The listener may return a position other than the one pressed, and that value becomes
		// the next from.
		currentPosition = dragListener.onStartDrag(position);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag, touches go to ListView as usual, including scrolling.
		if (currentPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Moves between rows or outside the list give INVALID_POSITION and are skipped. With
			// currentPosition 2 and the finger over row 4, onDuringDrag(2, 4) is called, and
			// SimpleDragListener returns 4. It is called on every move, even over the same row.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to != INVALID_POSITION) {
				currentPosition = dragListener.onDuringDrag(currentPosition, to);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reports the first and last positions, then resets both so the next touch goes back
			// to ListView.
			dragListener.onStopDrag(startPosition, currentPosition);
			startPosition = INVALID_POSITION;
			currentPosition = INVALID_POSITION;
			break;
		}
		// Every event during a drag is consumed, so the list does not scroll.
		return true;
	}
}
