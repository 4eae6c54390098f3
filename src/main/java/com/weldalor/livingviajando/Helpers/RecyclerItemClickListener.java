/*
 * Reports taps on RecyclerView rows. onInterceptTouchEvent finds the row under each touch and
 * passes the event to a GestureDetector. The detector's listener accepts single-tap-ups, so the
 * OnItemClickListener fires when a tap is released over a row. It never claims the touch stream,
 * so scrolling and the rows' own handling go on as usual.
 */
package com.weldalor.livingviajando.Helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a row of a RecyclerView, with the row's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener _listener;
    private final GestureDetector _gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        _listener = listener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes GestureDetector.onTouchEvent report true for the release of
                // a single tap, which is the signal the intercept method waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Coordinates are in the RecyclerView's own space; the result is null when the touch falls
        // outside every row, e.g. in a gap or below the last item.
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, the detector only sees events that land on a row.
        if (row != null && _gestureDetector.onTouchEvent(e)) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or a layout is pending; it is passed on unchanged.
            _listener.onItemClick(row, rv.getChildAdapterPosition(row));
        }
        // Returning false keeps the RecyclerView handling scrolling and lets the touched row
        // receive the events too.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
