// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), which no registry serves.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/** A GridView that refreshes on a pull and reports when its last item comes into view. */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        GridView grid = getRefreshableView();
        View first = grid.getChildAt(0);
        return first == null || (grid.getFirstVisiblePosition() == 0 && first.getTop() >= grid.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        GridView grid = getRefreshableView();
        int count = grid.getChildCount();
        if (count == 0) return true;
        View last = grid.getChildAt(count - 1);
        return grid.getLastVisiblePosition() == grid.getCount() - 1
                && last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener) {
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean lastVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                boolean atEnd = total > 0 && first + visible >= total;
                if (atEnd && !lastVisible && listener != null) listener.onLastItemVisible();
                lastVisible = atEnd;
            }
        });
    }
}
