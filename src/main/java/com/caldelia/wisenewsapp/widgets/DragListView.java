/*
 * dispatchTouchEvent passes every ACTION_DOWN to startDrag, which starts a drag only when the
 * press lands inside a visible R.id.handler view. While dragBitmap is non-null, the list handles
 * all touches itself instead of passing them to ListView. During a drag it tells the adapter which
 * position to hide and swaps documents as the finger crosses rows, and dispatchDraw paints the
 * snapshot over the rows. Up or cancel restores the adapter's drag state, with cancel also calling
 * pastList, and drops the snapshot, which ends the drag.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.caldelia.wisenewsapp.R;

/**
 * Reorders a FolderDragListViewAdapter's documents: a row pressed on its handle follows the finger
 * as a floating copy, and its document moves in the adapter's list as it passes other rows.
 * Touches elsewhere behave as in a plain ListView.
 */
public class DragListView extends ListView {
    /**
     * Snapshot of the grabbed row; a non-null value means a drag is in progress.
     */
    private Bitmap dragBitmap;
    /**
     * dragPosition is the adapter position the dragged document now holds, dragY is the latest
     * finger y, and dragOffset is the finger's distance from the row top, so the copy stays where
     * it was grabbed.
     */
    private int dragPosition, dragY, dragOffset;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) startDrag((int) ev.getX(), y);
        if (dragBitmap == null) return super.dispatchTouchEvent(ev);
        FolderDragListViewAdapter adapter = (FolderDragListViewAdapter) getAdapter();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                // Uses the horizontal middle so that only the finger's height picks the row.
                int to = pointToPosition(getWidth() / 2, y);
                if (to != INVALID_POSITION && to != dragPosition) {
                    adapter.exchange(dragPosition, to);
                    // The hidden slot follows the document: dragging from 2 over row 3 swaps 2 and
                    // 3, and 3 is then hidden.
                    dragPosition = to;
                    adapter.setInvisiblePosition(to);
                    adapter.notifyDataSetChanged();
                }
                // Near the top or bottom edge the list scrolls under the dragged row.
                if (y < getHeight() / 8) scrollListBy(-dragBitmap.getHeight() / 4);
                else if (y > getHeight() * 7 / 8) scrollListBy(dragBitmap.getHeight() / 4);
                // Redraws the floating copy at the new dragY.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) adapter.pastList();
                adapter.showDropItem(true);
                adapter.setInvisiblePosition(-1);
                adapter.setLastFlag(-1);
                adapter.notifyDataSetChanged();
                dragBitmap = null;
                invalidate();
                break;
        }
        // The drag consumes every event, so the rows get no clicks.
        return true;
    }

    private void startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return;
        // Child indexes count from the first visible row, so the adapter position is converted
        // first.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handler = row.findViewById(R.id.handler);
        if (handler == null || handler.getVisibility() != View.VISIBLE) return;
        Rect rect = new Rect();
        handler.getDrawingRect(rect);
        // The handle's rectangle is in its own coordinates and is moved into the list's
        // coordinates to compare with the touch.
        offsetDescendantRectToMyCoords(handler, rect);
        if (!rect.contains(x, y)) return;
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragPosition = position;
        dragOffset = y - row.getTop();
        dragY = y;
        FolderDragListViewAdapter adapter = (FolderDragListViewAdapter) getAdapter();
        // Copies the list before any swap, which pastList uses on cancel.
        adapter.copyList();
        adapter.setHeight(row.getHeight());
        adapter.showDropItem(false);
        adapter.setInvisiblePosition(position);
        adapter.notifyDataSetChanged();
        // Keeps a scrolling parent from taking the drag over.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the copy lies on top, at x 0.
        if (dragBitmap != null) canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, null);
    }
}
