/*
 * Keeps a list of FeedRecords for a RecyclerView, where a null entry stands for a loading row at
 * the end of the list. showLoading appends that row once and asks the LoadMoreListener for more
 * records. dismissLoading takes the row out again, and setMore(true) lets the next load start.
 * loadingPosition tracks where the row sits, and insert moves it along. Records are shown in
 * VideoPreviewHolder cards sized from spanWidth, and null entries in ProgressHolder. add, update,
 * insert, remove and clear send no change notifications, so callers have to notify the adapter
 * themselves.
 */
package net.velrirel.framework.withnote.framework;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.withnote.FeedRecord;
import net.velrirel.story.recorder.R;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * True means a load may start; showLoading sets it to false, and only setMore(true) allows
     * another one.
     */
    private boolean isMoreLoading = true;
    private int spanCount = 1;
    private int spanWidth = 0;
    /**
     * Index of the null loading row, or -1 when there is none.
     */
    private int loadingPosition = -1;
    private List<FeedRecord> records;
    private LoadMoreListener onLoadMoreListener;

    /**
     * Sets no listener, so showLoading does nothing until setLoadMoreListener is called.
     */
    public FeedAdapter(Context context) {
        records = new ArrayList<FeedRecord>();
    }

    public FeedAdapter(LoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
        this.records = new ArrayList<FeedRecord>();
    }

    /**
     * Appends at the end, after any loading row, and sends no notification.
     */
    public void add(FeedRecord record) {

        int nIndex = 0;
        Log.d(".........", String.format("FEED POSITION : %d", nIndex ));
        Log.d(".........", String.format("FEED POSITION : %d", records.size() ));
        records.add(record);
    }

    /**
     * Replaces the entry at nIndex; an index outside the list throws from List.remove.
     */
    public void update(FeedRecord record, int nIndex) {

        {
            {
                records.remove(nIndex);
                records.add(nIndex, record);
                return;
            }
        }
    }

    public void insert(FeedRecord record, int nIndex) {


        Log.d(".........", String.format("FEED POSITION : %d", nIndex ));
        {
            Log.d(".........", String.format("FEED POSITION : %d %d", nIndex, records.size() ));
            // An insert at or before the loading row pushes it down: a row at 10 with an insert at
            // 3 moves to 11.
            if (loadingPosition >= 0 && nIndex <= loadingPosition)
                loadingPosition++;
            records.add(nIndex, record);
        }
    }

    /**
     * Linear search by uid that skips null loading rows and returns the first index found, or -1;
     * strKey must not be null, since compareTo is called on it.
     */
    public int find(String strKey) {

        Log.d(".......", String.format("FIND WRITING %s %d", strKey, records.size() ));
        for (int nIndex = 0; nIndex < records.size(); nIndex++) {
            if (records.get(nIndex) == null)
                continue;
            Log.d(".......", String.format("FIND WRITING %s %s (%d)", strKey, records.get(nIndex).uid, nIndex  ));
            if ( strKey.compareTo( records.get(nIndex).uid ) == 0 )
            {
                Log.d(".......", String.format("FIND WRITING %s %s", strKey, records.get(nIndex).uid  ));
                return nIndex;
            }
        }
        return -1;
    }

    public void clear() {
        records.clear();
        // Resetting the index here keeps dismissLoading from later removing a row that is gone.
        loadingPosition = -1;
    }
    public FeedRecord get ( int position ) {
        return records.get(position);
    }

    public int getCount ()
    {
        return records.size();
    }

    public void remove( int position ) {
        records.remove(position);
    }

    // A null entry stands for the loading row.
    @Override
    public int getItemViewType(int position) {
        return records.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public void setMore(boolean isMoreLoading) {
        this.isMoreLoading = isMoreLoading;
    }

    /**
     * True while a load is running (the flag is off) and a listener is set.
     */
    public boolean getMoreLoding() {
        return !isMoreLoading && onLoadMoreListener != null;
    }

    public void setLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Integer division: a width of 1080 over 2 spans gives 540 per column; a spanCount of 0 throws
     * ArithmeticException.
     */
    public void setSpanCount(int spanCount, int width) {
        this.spanCount = spanCount;
        spanWidth = width / spanCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Records get a VideoPreviewHolder sized to the column width; null entries get the loading
        // row.
        if(viewType == VIEW_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_item_video_preview_card, parent, false);
            return new VideoPreviewHolder(view, spanWidth);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_progress_item_layout, parent, false);
            return new ProgressHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycled cards apply the current column width again, in case setSpanCount changed it
        // after they were created.
        if ( holder instanceof VideoPreviewHolder && spanWidth > 0 ) {
            VideoPreviewHolder gridView = (VideoPreviewHolder)holder;
            gridView.refreshItem(spanWidth);
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        // The loading row has nothing to bind.
        if ( holder_ instanceof VideoPreviewHolder )
        {
            FeedRecord record = records.get(position);
            VideoPreviewHolder holder = (VideoPreviewHolder) holder_;
            holder.setItem(record);
        }
    }


    /**
     * notifyItemRemoved reports the loading row's own index, wherever it sits: with 10 records and
     * the row at 10, it removes 10. If the list shrank below
     * loadingPosition, nothing is removed and the index is kept.
     */
    public void dismissLoading() {
        if (loadingPosition >= 0 && records != null && records.size() > loadingPosition ) {
            records.remove(loadingPosition);
            notifyItemRemoved(loadingPosition);
            loadingPosition = -1;
        }
    }

    /**
     * Runs only when a load is allowed, a list exists and a listener is set, and it turns the flag
     * off first. If a loading row is already there, it returns with the flag still off.
     */
    public void showLoading() {
        if ( isMoreLoading && records != null && onLoadMoreListener != null) {
            isMoreLoading = false;

            if ( loadingPosition >= 0 )
                return;
            // The insertion is posted to the current thread's looper, so it runs after the
            // caller's RecyclerView callback has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    // The row goes at the end: with 10 records it takes index 10.
                    loadingPosition = records.size();
                    records.add(null);
                    notifyItemInserted(loadingPosition);
                    // The listener is called only after the row has been inserted and reported.
                    onLoadMoreListener.onLoadMore();
                }
            });
        }
    }
}
