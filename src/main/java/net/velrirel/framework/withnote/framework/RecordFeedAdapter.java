/*
 * Supplies a RecyclerView with a list of FeedRecord items, where a null entry in the list is drawn
 * as a progress row rather than a card. showLoading appends that null row on a posted Handler
 * callback and asks the LoadMoreListener for more data, and dismissLoading later removes it using
 * the remembered loadingPosition. isMoreLoading gates showLoading: it is cleared on each accepted
 * call and only setMore(true) reopens it. setSpanCount fixes a column width that is handed to new
 * card holders and reapplied to recycled ones. Apart from showLoading and dismissLoading, the list
 * mutators do not notify the RecyclerView, so callers must do that themselves.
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

public class RecordFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FeedRecord> records;
    private LoadMoreListener onLoadMoreListener;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    /**
     * True while a new load may start; showLoading clears it and setMore(true) restores it.
     */
    private boolean isMoreLoading = true;
    /**
     * Index of the null progress row in records, or -1 when no such row is present.
     */
    private int loadingPosition;

    private int spanCount = 1;
    /**
     * Width of one column, or 0 until setSpanCount is called; 0 tells holders to keep their
     * layout's own image height.
     */
    private int spanWidth = 0;

    public RecordFeedAdapter(Context context) {
        loadingPosition = -1;
        this.records = new ArrayList<>();
    }

    public RecordFeedAdapter(LoadMoreListener ilistener) {
        loadingPosition = -1;
        this.onLoadMoreListener = ilistener;
        this.records = new ArrayList<>();
    }

    public void setLoadMoreListener(LoadMoreListener ilistener) {
        this.onLoadMoreListener = ilistener;
    }

    @Override
    public int getItemViewType(int pos) {
        // A null record is the loading row and gets the progress layout.
        return this.records.get(pos) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public void setMore(boolean more) {
        isMoreLoading = more;
    }

    public boolean getMoreLoding() {
        // True only when no new load may start and a listener is set.
        return ( isMoreLoading==false && this.onLoadMoreListener!=null ? true: false );
    }

    public void clear() {
        this.records.clear();
        // The loading row went with the cleared list, so its index is reset too; no change is
        // notified.
        loadingPosition = -1;
    }

    public FeedRecord get(int pos) {
        return this.records.get(pos);
    }

    public void add(FeedRecord record) {
        Log.d(".........", String.format("FEED POSITION : %d", 0));
        Log.d(".........", String.format("FEED POSITION : %d", records.size()));
        this.records.add(record);
    }

    public void insert(FeedRecord record, int pos) {
        Log.d(".........", String.format("FEED POSITION : %d", pos));
        Log.d(".........", String.format("FEED POSITION : %d %d", pos, records.size()));
        this.records.add(pos, record);
        // Keeps loadingPosition on the null row when a record goes in at or before it, e.g. row at
        // 5 and insert at 3 moves it to 6.
        if (loadingPosition >= 0 && pos <= loadingPosition)
            loadingPosition++;
    }

    public void remove(int pos) {
        this.records.remove(pos);
    }

    public void setSpanCount(int count, int width) {
        this.spanCount = count;
        // A count of 0 throws ArithmeticException; e.g. width 1080 and count 2 gives a spanWidth
        // of 540.
        this.spanWidth = width / this.spanCount;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof WritingPreviewHolder) {
            // Recycled cards are resized to the current column width, so holders created before a
            // span change pick up the new height.
            if(this.spanWidth>0) {
                ((WritingPreviewHolder)holder).refreshItem(spanWidth);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_item_writing_preview_card, parent, false);
            // With spanWidth still 0 the holder leaves the image height as inflated.
            return new WritingPreviewHolder(view, spanWidth);
        } else {
            return new ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.with_progress_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WritingPreviewHolder) {
            // Only non-null records reach this branch, since a null one yields a ProgressHolder.
            FeedRecord record = this.records.get(position);
            WritingPreviewHolder viewHolder = (WritingPreviewHolder) holder;
            viewHolder.setItem(record);
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public int getCount() { return this.records.size(); }

    public void showLoading() {
        if (isMoreLoading && this.records != null && onLoadMoreListener != null) {
            // Cleared before the early return, so a call made while a row is already shown still
            // closes the gate.
            isMoreLoading = false;
            // An existing loading row means a load is already under way, so no second row or
            // listener call is made.
            if(loadingPosition>=0)
                return;
            // The insert runs later on the calling thread's message loop; until it runs
            // loadingPosition is still -1, so only the cleared isMoreLoading stops a repeat call.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The row goes at the end, e.g. with 20 records it lands at index 20.
                    loadingPosition = records.size();
                    records.add(null);
                    notifyItemInserted(loadingPosition);
                    onLoadMoreListener.onLoadMore();
                }
            });
        }
    }

    public void dismissLoading() {
        // The size check stops removal of an index the list no longer has.
        if(loadingPosition>=0 && records!=null && records.size()>loadingPosition) {
            records.remove(loadingPosition);
            notifyItemRemoved(loadingPosition);
            loadingPosition = -1;
        }
    }

    /**
     * Returns the index of the first record whose uid equals the given one, or -1 if none does.
     * The uid must be non-null, or this throws. The null loading row is skipped.
     */
    public int find(String uid) {
        int position = -1;
        Log.d(".......", String.format("FIND WRITING %s %d", uid, records.size()));
        for (int i = 0; i < records.size(); ++i) {
            if (records.get(i) == null)
                continue;
            Log.d(".......", String.format("FIND WRITING %s %s (%d)", uid, records.get(i).uid, i));
            if (uid.compareTo(records.get(i).uid) == 0) {
                Log.d(".......", String.format("FIND WRITING %s %s", uid, records.get(i).uid));
                position = i;
                break;
            }
        }
        return position;
    }

    public void update(FeedRecord record, int position) {
        // Replaces the entry in place without notifying the view.
        this.records.remove(position);
        this.records.add(position, record);
    }
}
