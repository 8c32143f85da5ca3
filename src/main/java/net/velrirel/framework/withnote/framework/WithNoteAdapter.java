/*
 * Backs a RecyclerView with a list of FeedRecord entries in which a null entry is the loading
 * footer rather than a card. showLoading appends that footer and asks the LoadMoreListener for
 * more data, dismissLoading takes it out again, and loadingPosition tracks where it sits so insert
 * can keep it in step. setSpanCount turns a total width into the card width given to each preview
 * holder when it is created and recycled. Apart from the two footer methods, the list-editing
 * methods do not notify the RecyclerView, so callers must.
 */
package net.velrirel.framework.withnote.framework;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.withnote.FeedRecord;
import net.velrirel.story.recorder.R;

public class WithNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	/**
	 * May hold null entries; each null is the loading footer and is bound to a ProgressHolder.
	 */
	private List<FeedRecord>		records;

	private LoadMoreListener 		onLoadMoreListener;

	private final int 				VIEW_ITEM = 1;
	private final int 				VIEW_PROG = 0;
	/**
	 * True means a new load may start; showLoading sets it false and only setMore(true) opens it
	 * again.
	 */
	private boolean 				isMoreLoading = true;
	private int						spanCount = 1, spanWidth = 0;
	/**
	 * Index of the footer in records, or -1 when none is shown.
	 */
	private int						loadingPosition = -1;
	
	/**
	 * Leaves the listener null, so showLoading does nothing until setLoadMoreListener is called.
	 */
	public WithNoteAdapter( Context context ){
		records = new ArrayList<FeedRecord>();
	}

	public WithNoteAdapter( LoadMoreListener lm ){
		onLoadMoreListener = lm;
		records = new ArrayList<FeedRecord>();
	}
	
	public void add( FeedRecord record ){
        Log.d(".........", String.format( "FEED POSITION : %d", 0 ));
		Log.d( ".........", String.format( "FEED POSITION : %d", records.size() ));
		records.add( record );
	}
	
	public void clear(){
		records.clear();
		loadingPosition = -1;
	}
	
	/**
	 * notifyItemRemoved reports the footer's own index, wherever it sits.
	 */
	public void dismissLoading(){
		// The bounds check makes a repeated call, or one after clear, a no-op.
		if( loadingPosition >= 0 && records != null && records.size() > loadingPosition ){
			records.remove( loadingPosition );
			notifyItemRemoved( loadingPosition );
			loadingPosition = -1;
		}
	}
	
	public int find( String id ){
		for( int i = 0; i < records.size(); i++ ){
			if( records.get( i ) == null )
				continue;
			if( id.compareTo( records.get( i ).uid ) == 0 ){
				Log.d( ".......", String.format( "FIND BOOKMARK %s %s", id, records.get( i ).uid ));
				return(i);
			}
		}
		return(-1);
	}
	
	public FeedRecord get( int i ){
		return(records.get( i ));
	}
	
	public int getCount(){
		return(records.size());
	}
	
	@Override
	public int getItemCount(){
		return records.size();
	}
	
	@Override
	public int getItemViewType( int position ){
		return records.get( position ) != null ? VIEW_ITEM : VIEW_PROG;
	}
	
	/**
	 * True while a load is in flight: showLoading has cleared isMoreLoading and a listener is set.
	 */
	public boolean getMoreLoding(){
		return( !isMoreLoading && onLoadMoreListener != null );
	}
	
	public void insert( FeedRecord record, int index ){
        Log.d(".........", String.format( "FEED POSITION : %d", index ));
		Log.d( ".........", String.format( "FEED POSITION : %d %d", index, records.size() ));
		records.add( index, record );
		// Inserting at or before the footer pushes it down one; e.g. footer at 10, insert at 4,
		// footer moves to 11.
		if( loadingPosition >= 0 && index <= loadingPosition )
			loadingPosition++;
	}
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ){
        if (holder instanceof BasicPreviewHolder) {
            FeedRecord record = records.get( position );
            BasicPreviewHolder itemHolder = (BasicPreviewHolder) holder;
            itemHolder.setItem( record );
        }
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ){
		if( viewType == VIEW_ITEM ){
            return new BasicPreviewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.with_item_basic_preview_card, parent, false), spanWidth );
		}
		return(new ProgressHolder( LayoutInflater.from( parent.getContext()).inflate( R.layout.with_progress_item_layout, parent, false )));
	}
	
	@Override
	public void onViewRecycled( RecyclerView.ViewHolder holder ){
		super.onViewRecycled( holder );
		if( holder instanceof BasicPreviewHolder ){   
			// A width of 0 means setSpanCount was never called, so the holder is not refreshed.
			if( spanWidth > 0 ){
				((BasicPreviewHolder)holder).refreshItem( spanWidth );
			}
        }
	}
	
	public void remove( int i ){
		records.remove( i  );
	}
	
    public void setLoadMoreListener(LoadMoreListener listener) {
        onLoadMoreListener = listener;
    }
	
	public void setMore( boolean loading ){
        isMoreLoading = loading;
	}

	
	public void setSpanCount( int count, int width ){
		spanCount = count;
		// Integer division: a width of 1080 over 3 columns gives 360; a count of 0 throws
		// ArithmeticException.
		spanWidth = width / count;
	}

	public void showLoading(){
		if( isMoreLoading ){
			if( records != null && onLoadMoreListener != null ){
				isMoreLoading = false;
				// A footer already in place only blocks the request; the flag still stays cleared.
				if( loadingPosition >= 0  ){
					return;	
				}
				// Posting defers the footer insertion and the listener call to a later message on
				// the calling thread's looper; loadingPosition is taken at run time, so it is the
				// list's end as it is then.
				new Handler().post( new Runnable(){
					@Override
					public void run(){
						loadingPosition = records.size();
						records.add( null );
						notifyItemInserted( loadingPosition );
						onLoadMoreListener.onLoadMore();
					}
				});
			}
		}
	}
		
	public void update( FeedRecord record, int index ){
		records.remove( index );
		records.add( index, record );
	}
}
