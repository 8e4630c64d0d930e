/*
 * Draws a scroll track and a thumb sized to the visible share of the content over a RecyclerView,
 * and turns drags on that thumb into scrollBy calls. The constructor registers the object as both
 * decoration and touch listener, so building one is enough to attach it. thumb() is the one place
 * that turns scroll range and offset into pixel bounds; drawing, hit testing and drag scaling all
 * call it, so they agree. The dragging flag is shared state: a press on the thumb sets it, it
 * makes onInterceptTouchEvent claim the gesture and picks the pressed look, and release or cancel
 * clears it.
 */
package com.bumptech.glide.samples.gallery;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A draggable scroll thumb on the right edge of a vertical RecyclerView (androidx keeps its own
 * FastScroller package-private). The track and thumb are drawn only when the content is taller
 * than the view by at least scrollbarMinimumRange pixels; pressing the thumb shows its pressed
 * state and dragging it scrolls the list. The lists here scroll vertically only, so the
 * horizontal drawables are not drawn.
 */
public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /**
     * The thumb takes these states while and after a drag; EMPTY_STATE returns it to its default
     * look.
     */
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] EMPTY_STATE = {};

    private final RecyclerView recyclerView;
    private final StateListDrawable verticalThumbDrawable;
    private final Drawable verticalTrackDrawable;
    private final int width;
    private final int scrollbarMinimumRange;
    private final int margin;
    /**
     * Finger Y at the previous event, so each move scrolls by the change since then rather than
     * since the press.
     */
    private float lastY;
    private boolean dragging;

    public FastScroller(RecyclerView recyclerView, StateListDrawable verticalThumbDrawable,
                        Drawable verticalTrackDrawable, StateListDrawable horizontalThumbDrawable,
                        Drawable horizontalTrackDrawable, int defaultWidth, int scrollbarMinimumRange,
                        int margin) {
        this.recyclerView = recyclerView;
        this.verticalThumbDrawable = verticalThumbDrawable;
        this.verticalTrackDrawable = verticalTrackDrawable;
        this.width = defaultWidth;
        this.scrollbarMinimumRange = scrollbarMinimumRange;
        this.margin = margin;
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
    }

    private boolean isScrollable() {
        // Example: range 1050, view height 1000 and minimum 100 leave a difference of 50, below
        // 100, so no bar is drawn and no press is taken.
        return recyclerView.computeVerticalScrollRange() - recyclerView.getHeight() >= scrollbarMinimumRange;
    }

    /** Thumb bounds {top, bottom}: its length is the visible share of the content. */
    private int[] thumb() {
        int height = recyclerView.getHeight() - 2 * margin;
        int range = recyclerView.computeVerticalScrollRange();
        // The length is the track height scaled by the visible fraction, but at least four widths
        // so the thumb stays easy to grab. Example: view 1000, margin 10, range 4000 and width 8
        // give a track of 980 and a length of max(32, 240) = 240.
        int length = Math.max(width * 4, height * height / range);
        // The top moves through the free track in step with the offset; the long cast keeps the
        // product from overflowing and max(1, …) avoids dividing by zero. With offset 1500 of 3000
        // scrollable, top = 10 + 740 · 1500 / 3000 = 380.
        int top = margin + (int) ((long) (height - length) * recyclerView.computeVerticalScrollOffset()
                / Math.max(1, range - recyclerView.getHeight()));
        return new int[]{top, top + length};
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!isScrollable()) return;
        // The track sits against the right edge, inset by the margin, and spans the full height
        // between the margins.
        int left = parent.getWidth() - width - margin;
        verticalTrackDrawable.setBounds(left, margin, left + width, parent.getHeight() - margin);
        verticalTrackDrawable.draw(canvas);
        int[] bounds = thumb();
        // The state is set on every draw, so the invalidate after a press or release is enough to
        // switch the thumb's look.
        verticalThumbDrawable.setState(dragging ? PRESSED_STATE : EMPTY_STATE);
        verticalThumbDrawable.setBounds(left, bounds[0], left + width, bounds[1]);
        verticalThumbDrawable.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && isScrollable()) {
            int[] bounds = thumb();
            // The hit area starts one thumb width left of the track and has no right limit, so a
            // press near the edge counts; only the thumb's vertical span is tested.
            dragging = e.getX() >= rv.getWidth() - width - margin - width
                    && e.getY() >= bounds[0] && e.getY() <= bounds[1];
            lastY = e.getY();
            if (dragging) rv.invalidate();
        }
        // Once this returns true, RecyclerView sends the rest of the gesture to onTouchEvent;
        // other actions leave dragging as it is.
        return dragging;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            int[] bounds = thumb();
            int free = rv.getHeight() - 2 * margin - (bounds[1] - bounds[0]);
            if (free > 0) {
                int range = rv.computeVerticalScrollRange() - rv.getHeight();
                // Finger travel over the free track is scaled to the scrollable range: with 3000
                // to scroll and 740 free pixels, a 74 pixel move scrolls 300. The free > 0 test
                // skips the division when the thumb fills the track.
                rv.scrollBy(0, (int) ((e.getY() - lastY) * range / free));
            }
            lastY = e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release or cancel ends the drag and redraws, so the thumb leaves its pressed state.
            dragging = false;
            rv.invalidate();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
