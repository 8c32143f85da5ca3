/*
 * Shows the user's outbox video records as a paged grid that supports pull-to-refresh and
 * load-more. Pages are read from the application's bulletin table, turned into feed rows and
 * appended to a FeedAdapter. A date cursor shared by every load keeps each page below the one
 * before it. The view must be created before the first load, because onCreateView builds the
 * adapter, row callback and grid layout and onViewCreated then starts loading. Taps either return
 * the chosen video's id to the calling activity or open the video player, and a delete result
 * removes the row and its mp4 file.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncListener;
import app.mail.activesync.Message2;
import app.service.contact.FolderType;
import app.file.CellTemplate;
import app.file.ItemCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.bulletin.BulletinDatabase;
import net.velrirel.framework.withnote.framework.FeedAdapter;
import net.velrirel.framework.withnote.framework.LoadMoreListener;
import net.velrirel.framework.withnote.framework.WithNoteFeedHelper;
import net.velrirel.framework.youtube.AndroidVideoViewActivity;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Acts as the adapter's load-more listener and the swipe layout's refresh listener, so both the
 * list footer and the pull gesture end up in BulletinList.
 */
public class VideoListFragment  extends Fragment implements LoadMoreListener, SwipeRefreshLayout.OnRefreshListener
{
	public SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Paging cursor: starts in the future and moves back to the oldest dateRevision loaded so far,
	 * so each later query continues below the last page; it starts over when the list is reloaded.
	 */
	private Date				dtRecordSyncKey          = DateUtil.FUTURE_DATE;
	/**
	 * Bit flags taken from the arguments and then from the activity's TYPE extra: bit 4 turns taps
	 * into a pick-and-return, and bit 8 sets nCheckVisible.
	 */
	private int                 nIntentType              = 0;
    private int                 nCheckVisible            = View.INVISIBLE;

    /**
     * Taken from the fragment arguments in onCreate, and told connectStatus(0, 0) when the first
     * load finds nothing.
     */
    private SyncListener        mainCallback             = null;

	private RecyclerView        recyclerView;
	private FeedAdapter         recordAdapter;
	/**
	 * Built in onCreateView and attached to every inserted record, so records inserted before that
	 * call would carry null.
	 */
	private ItemCallback      	callback;

	/**
	 * Loads one page older than dtRecordSyncKey, appends it, moves the cursor back to the oldest
	 * row and updates the load-more state; it returns how many messages the table returned.
	 */
	private int BulletinList(final String uuId)
	{
		int                 nAdded  = 0;
		GlobalVelrirel   context = (GlobalVelrirel)getActivity().getApplicationContext();		
		BulletinDatabase bulletinTable = context.bulletinTable;
		
		if (bulletinTable != null)
		{
		    // The page size is the application's m_nReceiveRecords, and the cursor makes a repeat
		    // call continue from where the last page stopped.
		    ArrayList<Message2> msgList = bulletinTable.GetRecordVideoList(CommonVariables.m_szNickName, 16777216, dtRecordSyncKey, context.m_nReceiveRecords, true);
		
		    if (msgList != null && msgList.size() > 0)
		    {
		        for (Message2 msg : msgList)
		        {
		            // Keep the smallest dateRevision seen, whatever order the list arrives in.
		            if (dtRecordSyncKey.getTime() > msg.dateRevision.getTime())
		            {
		                dtRecordSyncKey = msg.dateRevision;
		            }

                    // nAdded also counts messages that insertRecord skips for an empty category,
                    // so a full page from the table still signals that more may follow.
                    insertRecord(msg);

		            nAdded++;
		        }

		        // One full refresh after the loop, because insertRecord only adds to the adapter
		        // and does not notify it.
		        recordAdapter.notifyDataSetChanged();
		    }		

		    // A full page means more may exist: with m_nReceiveRecords of 20, returning 20 keeps
		    // load-more on, while returning 7 turns it off.
		    bottomEnd(nAdded >= context.m_nReceiveRecords);
		}

		// Runs even when the table is missing, so a pull-to-refresh spinner always stops.
		refreshEnd();
		
		return nAdded;
	}

    /**
     * Resolves a name inside the Video folder of app storage, where the player's mp4 files are
     * looked up and deleted.
     */
    private String GetDrawingFile(String szFileName)
    {
        return GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Video", szFileName));
    }

    /**
     * Looks up a single outbox record by key, giving null when the application has no bulletin
     * table.
     */
    private Message2 GetRecord(String szKey)
    {
        BulletinDatabase bulletinTable = ((GlobalVelrirel)getActivity().getApplicationContext()).bulletinTable;

        return (bulletinTable != null) ? bulletinTable.selectRecord(szKey, FolderType.OUTBOX_FOLDER.ordinal()) : null;
    }
	
	/**
	 * Hides the loading footer if it is showing, then records whether another page can be
	 * requested.
	 */
	private void bottomEnd(boolean more) 
	{
	    if (recordAdapter != null)
        {
            if (recordAdapter.getMoreLoding()) recordAdapter.dismissLoading();
            recordAdapter.setMore(more);
        }
	}
	
    private void deleteFile(String strFileName)
    {
        File file = new File(strFileName);
        
        if (file.exists()) file.delete();
    }	

    
    /**
     * Deletes each entry in szPath whose name starts with szPrefix, since indexOf equal to 0 is a
     * prefix match; an empty or missing path does nothing.
     */
    private void deleteFiles(String szPath, String szPrefix)
    {
        if (StringUtils.isEmpty(szPath)) return;
        
        File src = new File(szPath);
        
        if (src.exists() == false) return;
        
        File files[] = src.listFiles();
        
        for (int i = 0; i < files.length; i++)
        {
            String szFileName = files[i].getName();
            
            if (szFileName.indexOf(szPrefix, 0) == 0)
            {
                files[i].delete();
            }
        }
    }
    
    /**
     * Width of the default display in pixels, which drives the column count.
     */
    private int getDisplayWidth()
    {
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();
        
        return dp.getWidth();
    }
    
	/**
	 * First page load; an empty result is reported to mainCallback so the host can react to an
	 * empty outbox.
	 */
	private void initialViewer(final String uuId)
	{
	    int nCount = 0;

        nCount = BulletinList(uuId);

        if (nCount == 0)
        {
            if (mainCallback != null) { mainCallback.connectStatus(0, 0); }
        }
	}
	
	/**
	 * Runs on the main thread when called from onPostExecute, and waits 100 ms before reading the
	 * next page from the current cursor.
	 */
	private void moreLists()
	{
		new Handler().postDelayed(new Runnable() {
			@Override
            public void run() 
            {
				String uuId = RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L);
	
				BulletinList(uuId);
			}}, 100);
	}

	/**
	 * Removes the adapter row if the key is found, and deletes the key's mp4 file whether or not a
	 * row matched.
	 */
	private void removeRecord(String szKey)
    {
	    int nPosition = recordAdapter.find(szKey);
	    
        Log.d("........", String.format("REMOVED (%s) %d", szKey, nPosition));

        if (nPosition >= 0)
        {
            recordAdapter.remove(nPosition);
            recordAdapter.notifyItemRemoved(nPosition);
        }
        
        Log.d("........", String.format("DELETE %s .....................", GetDrawingFile(String.format("%s.%s", szKey, "mp4"))));
        deleteFile(GetDrawingFile(String.format("%s.%s", szKey, "mp4")));
    }

    /**
     * Rebuilds the grid for the current orientation; it must run before any scroll event, because
     * the scroll listener casts the layout manager.
     */
    public void configurationChanged()
    {
        String                  label       = "";
        int                     orientation = getResources().getConfiguration().orientation;
        // One column per 250 dp: a 1080 px width at density 2.625 gives 250 × 2.625 = 656 px, and
        // 1080 / 656 = 1 column before the minimums below.
        int                     nColumn     = getDisplayWidth() / (int) (250 * getContext().getResources().getDisplayMetrics().density);
        float                   density     = getContext().getResources().getDisplayMetrics().density;
        int                     nDisplay    = getDisplayWidth();

        Log.d(".......", String.format("ORIENTATION onConfigurationChanged (%d)(%f) %d", nDisplay, density, nColumn));

        // Column count is display width / 250dp; wide displays get at least 3 columns in landscape, 2 in portrait
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // A 2340 px landscape width gives 2340 / 656 = 3 columns, which the minimum of 3
            // leaves unchanged.
            if (nDisplay >= 1080) { nColumn = Math.max(nColumn, 3); }
            recordAdapter.setSpanCount(nColumn, nDisplay);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nColumn));
            label = "Landscape !!!";
        }
        else
        {
            // A 1080 px portrait width computed 1 column, which this minimum raises to 2.
            if (nDisplay >= 720) { nColumn = Math.max(nColumn, 2); }
            recordAdapter.setSpanCount(nColumn, nDisplay);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), nColumn));
            label = "Potrait !!!";
        }

        Log.d("TAG", label);
    }
 
	/**
	 * The record's category is used as the video id, both for the returned UID and for the mp4
	 * file name.
	 */
	public void contentNavigate(int nPosition)
	{
        Log.d(".........", String.format("CONTENT POSITION : %d", nPosition));
    	Message2    msg = (Message2) recordAdapter.get(nPosition).getTag();

        // Pick mode: the chosen id goes back to the launching activity, and this activity closes
        // without playing anything.
        if ((nIntentType & 4) != 0)
        {
            Intent intent = new Intent();

            intent.putExtra("UID", msg.category);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else
	    {
            Log.d("............", String.format("UpdateNavigate %s", GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Drawing", "withnote"))));

            Intent intent = new Intent(getActivity(), AndroidVideoViewActivity.class);

            intent.putExtra("FILENAME", GetDrawingFile(String.format("%s.%s", msg.category, "mp4")));
            intent.putExtra("TYPE", nIntentType);
            intent.putExtra("UID", msg.category);
            // The player is launched with request code 24 and receives the same TYPE flags this
            // screen was given.
            getActivity().startActivityForResult(intent, 24);
        }
    }    
	
    /**
     * Loads the key's pad file from szDrawingPath; only when it has a first page does it delete
     * that page's photo file and the key's jpg thumbnail.
     */
    public void deleteFiles(String szDrawingPath, String szThumbnailPath, String szRecordKey)
    {
        DrawingFile drawing = new DrawingFile(getContext());

        if (drawing.loadFile(String.format("%s/%s.%s", szDrawingPath, szRecordKey, "pad"), false))
        {
            PageDraw page = drawing.getPage(0);

            if (page != null)
            {
                String filename = String.format("%s/%s.%s", szThumbnailPath, szRecordKey, "jpg");

                // Delete Photo File...
                if (StringUtils.isEmpty(page.fileName) == false)
                {
                    deleteFile(String.format("%s/%s", szDrawingPath, page.fileName));
                }

                deleteFile(filename);
            }
        }
    }

	/**
	 * Appends without notifying the adapter; a null message or an empty category is logged and
	 * skipped, because the category names the video file.
	 */
	protected void insertRecord(Message2 msg)
	{
		Log.d("********", String.format("FEED POSITION %s", (msg == null) ? "NULL" : msg.m_key.serverId));

        if (msg == null || StringUtils.isEmpty(msg.category))
        {
            Log.d("********", String.format("insertRecord ERROR %s", (msg != null) ? msg.m_key.serverId : "NULL"));
            return;
        }

		FeedRecord record = WithNoteFeedHelper.insertRecord(msg, "Outbox", getContext());
		// The bridge lets a tap on the row reach callback.selectView and so contentNavigate.
		record.setBridge(callback);

		recordAdapter.add(record);
	}

	/**
	 * Unlike the one-argument form, this checks serverId rather than category; a negative nPos
	 * appends, and any other value inserts at that position.
	 */
	protected void insertRecord(Message2 msg, int nPos)
	{
		Log.d("********", String.format("FEED POSITION %s -> %d", (msg == null) ? "NULL" : msg.m_key.serverId, nPos));

        if (msg == null || StringUtils.isEmpty(msg.m_key.serverId))
        {
            Log.d("********", String.format("insertRecord ERROR %s", (msg != null) ? msg.m_key.serverId : "NULL"));
            return;
        }

		FeedRecord record = WithNoteFeedHelper.insertRecord(msg, "Outbox", getContext());
		record.setBridge(callback);

		if (nPos < 0)	recordAdapter.add(record);
		else			recordAdapter.insert(record, nPos);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		configurationChanged();
    }

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

        // The arguments can supply both the callback and the type flags, but the activity's TYPE
        // extra read below overwrites nIntentType, defaulting to 0.
        Bundle args = getArguments();

        if (args != null)
        {
            WorkgroupParcelable param = (WorkgroupParcelable)args.getParcelable("bundle");

            if (param != null)
            {
                mainCallback = param.mainCallback;
                nIntentType = param.nIntentType;
            }
        }

        Log.d(".......", String.format("VideoFragment %d ............", 3));

        nIntentType = getActivity().getIntent().getIntExtra("TYPE", 0);
        nCheckVisible = ((nIntentType & 8) != 0) ? View.VISIBLE : View.GONE;

        Log.d(".......", String.format("VideoFragment %d ............", 4));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.with_video_list_layout, container, false);
        
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        // Resets the cursor so a recreated view starts paging from the newest records again.
        dtRecordSyncKey = DateUtil.FUTURE_DATE;
        FeedAdapter record = new FeedAdapter(recyclerView.getContext());

    	recyclerView.setAdapter(record);
    	recyclerView.setHasFixedSize(true);
    	
        recordAdapter = record;
        recordAdapter.setLoadMoreListener(this);
        
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Log.d(".......", String.format("SCROLLED: %d %d", dx, dy));
                
                // The cast holds because GridLayoutManager extends LinearLayoutManager, and
                // configurationChanged sets a grid before any scrolling happens.
                int lastItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // When the last row is visible and no load is running, the loading footer is
                // shown.
                if (lastItemPosition >= recordAdapter.getItemCount() - 1)
                {
                    if (recordAdapter.getMoreLoding() == false)
                    {
                        recordAdapter.showLoading();
                    }
                }
            }
      });

    	// Starts out assuming more pages exist, until BulletinList sees a short page.
    	recordAdapter.setMore(true);
        
    	swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    	swipeRefreshLayout.setOnRefreshListener(this);
    	swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
    			android.R.color.holo_green_dark, 
                android.R.color.holo_orange_dark, 
                android.R.color.holo_blue_dark);
    	
    	callback = new ItemCallback()
    	{
			@Override
            public void selectView(View view, int position)
			{
				// Only a call with a null view leads to navigation; the other callback methods do
				// nothing.
				if (view == null)
                {
					contentNavigate(position);
				}
			}

            @Override
            public void selectView(View view)
            {
            }

            @Override
            public boolean IsLastItem(CellTemplate position)
            {
                return false;
            }

            @Override
            public void setChecked(CellTemplate r, boolean checked)
            {
            }

		};

        configurationChanged();

		return view;
	}
	
	@Override
	public void onDestroy()
	{
        // Empties the adapter and detaches it so the RecyclerView no longer holds its rows.
        if (recordAdapter != null)  recordAdapter.clear();

        Log.d(".......", String.format("DESTROYED %d", 0));

		if (recyclerView != null)
        {
            recyclerView.setAdapter(null);
        }

		super.onDestroy();
	}
	
	@Override
	public void onLoadMore() 
	{
        Log.d(".........", String.format("LOAD MODE %d", 0));

		// Does no work in the background; the task only puts moreLists onto the main thread after
		// the current callback returns.
		new AsyncTask<Void, Void, List<CellTemplate> >()
		{
			@Override
			protected List<CellTemplate> doInBackground(Void... unUsed)
			{
                Log.d(".........", String.format("LOAD MODE %d", 2));

				return null;
			}

			@Override
			protected void onPostExecute(List<CellTemplate> result)
            {
                super.onPostExecute(result);

				moreLists();

                Log.d(".........", String.format("LOAD MODE %d", 3));
			}

			@Override
			protected void onPreExecute()
            {
                super.onPreExecute();

                Log.d(".........", String.format("LOAD MODE %d", 1));
			}

		}.execute();
    }

	@Override
	public void onRefresh()
	{
		// Reset order matters: the cursor goes back to the future and the rows are cleared before
		// the first page is read again, otherwise the new page would be appended below stale rows.
		dtRecordSyncKey = DateUtil.FUTURE_DATE;
		recordAdapter.clear();
		recordAdapter.notifyDataSetChanged();

		String uuId = RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L);

		BulletinList(uuId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		String uuId = RestSyncClient.GetConferenceId(FolderType.OUTBOX_FOLDER.ordinal(), 0L);

		initialViewer(uuId);
	}

	/**
	 * Stops the refresh spinner 100 ms later on the thread that created the Handler.
	 */
	public void refreshEnd()
    {
		new Handler().postDelayed(new Runnable() {
			@Override
            public void run()
            {
				swipeRefreshLayout.setRefreshing(false);
			}}, 100);
	}
	
	public void resultBulletin(Intent data)
    {
		{
			String key = data.getStringExtra("UID");

            if (StringUtils.isEmpty(key))   return;

			// A missing SyncType counts as SYNC_EXISTS, so only an explicit delete result removes
			// the row and its file.
			int nType = data.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());

			if (nType == SyncAction.SYNC_DELETE.ordinal())
            {
                removeRecord(key);
                recordAdapter.notifyDataSetChanged();
            }
		}
	}

	/**
	 * Refreshes the feed record at nPos in place from msg and ignores negative positions; the
	 * whole list is redrawn only when bUpdate is true.
	 */
	protected void updateRecord(Message2 msg, int nPos, boolean bUpdate)
    {
		if (nPos < 0) 	return;

		FeedRecord record = recordAdapter.get(nPos);

		WithNoteFeedHelper.updateRecord(msg, "Outbox", record, getContext());
		recordAdapter.update(record, nPos);

        if (bUpdate) recordAdapter.notifyDataSetChanged();
    }
	
};
