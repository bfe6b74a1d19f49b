/*
 * dispatchTouchEvent records the down point, then on moves decides once per gesture between a pull
 * (list at top, dragged downward past the touch slop) and a swipe (mostly horizontal past the
 * slop). Once one is chosen, take cancels the rows' touch and the list keeps the rest of the
 * gesture. A pull sizes the header to half the drag; on release it either starts a refresh, which
 * holds until stopRefresh, or collapses. A left swipe stores the pressed row in swipedPosition and
 * requests a layout, after which layoutChildren shows only that row's buttons. Load-more fires
 * from the scroll callback, which the list keeps for itself and forwards to the caller's listener.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;

/**
 * ListView with pull-down refresh (one header row, only when enabled in setAdapter), load-more at
 * the bottom and, in swipe mode, a horizontal swipe that shows a row's edit and delete buttons.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Which gesture, if any, the list has taken from its rows.
     */
    private static final int NONE = 0, PULL = 1, SWIPE = 2;
    private IXListViewListener listener;
    private OnScrollListener scrollListener;
    private TextView header;
    /**
     * refreshing and loading block repeated callbacks until stopRefresh or stopLoadMore; atTop is
     * decided at each down.
     */
    private boolean pullRefresh, pullLoad, swipe, enableSwiping = true, refreshing, loading, atTop;
    /**
     * threshold is 50 dp in pixels (150 at density 3); swipedPosition -1 means no row is swiped.
     */
    private int taken = NONE, swipedPosition = -1, threshold, touchSlop;
    private float downX, downY;

    public interface IXListViewListener {
        void onRefresh();
        void onLoadMore();
    }

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        threshold = (int) (50 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Goes through super because the override below only stores the caller's listener, which
        // this class forwards to.
        super.setOnScrollListener(this);
    }

    public void setAdapter(android.widget.ListAdapter adapter, boolean pullRefreshEnable, boolean pullLoadEnable, boolean swipeEnable) {
        // The header is added only once. If a later call disables pull-to-refresh, the row stays
        // but never grows, because pullRefresh gates the pull.
        if (pullRefreshEnable && header == null) {
            header = new TextView(getContext());
            header.setGravity(Gravity.CENTER);
            // Height 0 hides the header until a pull.
            header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            // Added before setAdapter so the list wraps the adapter with it; false keeps the
            // header from being selected.
            addHeaderView(header, null, false);
        }
        pullRefresh = pullRefreshEnable;
        pullLoad = pullLoadEnable;
        swipe = swipeEnable;
        // A new adapter starts with no swiped row.
        swipedPosition = -1;
        setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
    }

    public void setEnableSwiping(boolean enable) {
        enableSwiping = enable;
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        // The next scroll that reaches the end can fire onLoadMore again.
        loading = false;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Fires when the last item is visible: first 10 with 8 visible out of 18 gives 18 >= 18.
        if (pullLoad && !loading && listener != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            listener.onLoadMore();
        }
    }

    /**
     * A vertical pull from the top or a horizontal swipe takes over the gesture: the rows get a
     * cancel, so neither ends in an item click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Measured from the last down point; the values are used only on move, up and cancel.
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                taken = NONE;
                // The first row must not be scrolled above the top, or a downward drag is an
                // ordinary scroll.
                atTop = header != null && getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (taken == NONE) {
                    // The pull must point more down than sideways: dy 40 and dx 10 with a slop of
                    // 24 is a pull.
                    if (pullRefresh && atTop && !refreshing && dy > touchSlop && dy > Math.abs(dx)) {
                        take(PULL, ev);
                    } else if (swipe && enableSwiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        take(SWIPE, ev);
                    }
                }
                if (taken == PULL) {
                    // The header grows at half the finger's speed: dy 400 gives 200 px.
                    setHeaderHeight((int) dy / 2);
                    // The text changes once half the drag passes threshold, which is where a
                    // release starts a refresh.
                    header.setText(dy / 2 > threshold ? "\u2191" : "\u2193");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (taken == PULL) {
                    // Only an up past threshold refreshes; a cancel or a short pull collapses the
                    // header.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy / 2 > threshold) {
                        refreshing = true;
                        // The header stays at threshold height while the refresh runs.
                        setHeaderHeight(threshold);
                        header.setText("\u2026");
                        if (listener != null) listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (taken == SWIPE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A left swipe picks the row under the down point, and a right swipe clears
                    // it. Both the stored position and the check in layoutChildren count the
                    // header.
                    swipedPosition = dx < 0 ? pointToPosition((int) downX, (int) downY) : -1;
                    // The layout pass is where layoutChildren applies the new button visibility.
                    requestLayout();
                }
                break;
        }
        // Once taken, a gesture never reaches ListView again, including its up event.
        return taken != NONE || super.dispatchTouchEvent(ev);
    }

    private void take(int kind, MotionEvent ev) {
        taken = kind;
        // A copy of the current event, turned into a cancel, so the rows drop their pressed state
        // and do not click. It is recycled because obtain took it from the pool.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        // Keeps a parent such as a pager from taking the gesture back.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void setHeaderHeight(int height) {
        if (header == null) return;
        // Dragging back above the start point gives a negative height, which is clamped to 0.
        header.getLayoutParams().height = Math.max(0, height);
        header.requestLayout();
    }

    /**
     * In swipe mode only the swiped row shows its edit and delete buttons.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (!swipe) return;
        boolean changed = false;
        for (int i = 0; i < getChildCount(); i++) {
            // Compares list positions, header included, with swipedPosition.
            int visibility = getFirstVisiblePosition() + i == swipedPosition ? View.VISIBLE : View.GONE;
            for (int id : new int[] {R.id.edit, R.id.delete}) {
                View button = getChildAt(i).findViewById(id);
                // Rows without these buttons are skipped, and only real changes set changed, so
                // the posted relayout does not repeat forever.
                if (button != null && button.getVisibility() != visibility) {
                    button.setVisibility(visibility);
                    changed = true;
                }
            }
        }
        // Layout requests are blocked while the list lays out, so the new sizes apply next pass.
        if (changed) post(this::requestLayout);
    }
}
