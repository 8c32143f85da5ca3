package app.file;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velrirel.framework.items.ProgressItem;

/**
 * ListView adapter over CellTemplate rows. The list handed in is kept, not copied, so callers may
 * change it directly and then notify. Each row class gets its own view type, so a recycled view
 * always comes from the same class's newView. With a LoadMoreListener set, showLoading asks for
 * the next page once until setMore(true); setProgress appends the loading row and dismissLoading
 * takes it away again.
 */
public class ItemAdapter extends BaseAdapter {
    /**
     * Row classes past this count are not recycled.
     */
    private static final int MAX_VIEW_TYPES = 20;

    private final Context context;
    private final List<CellTemplate> items;
    private final Map<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();
    private boolean notifyOnChange = true;

    /**
     * When true, showLoading may request another page. showLoading clears it and setMore(true)
     * sets it again.
     */
    private boolean isMoreLoading = true;
    /**
     * The loading row, or null when none is shown.
     */
    private ProgressItem loadingItem;
    private LoadMoreListener onLoadMoreListener;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public ItemAdapter(Context context) {
        this(context, new ArrayList<CellTemplate>());
    }

    public ItemAdapter(Context context, List<CellTemplate> items) {
        this.context = context;
        this.items = items;
    }

    public void add(CellTemplate item) {
        items.add(item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void insert(CellTemplate item, int index) {
        items.add(index, item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void remove(CellTemplate item) {
        items.remove(item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        if (notifyOnChange) notifyDataSetChanged();
    }

    public int getPosition(CellTemplate item) {
        return items.indexOf(item);
    }

    /**
     * Whether add, insert, remove and clear notify the list. notifyDataSetChanged turns it on
     * again.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CellTemplate getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> cls = items.get(position).getClass();
        Integer type = viewTypes.get(cls);
        if (type == null) {
            if (viewTypes.size() >= MAX_VIEW_TYPES) return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            type = viewTypes.size();
            viewTypes.put(cls, type);
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).enabled;
    }

    /**
     * Makes a view with the row's newView (prepared once) unless a view of the same row class is
     * handed in, then binds the row to it. parent may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellTemplate item = items.get(position);
        ItemView view;
        if (convertView instanceof ItemView && getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            view = (ItemView) convertView;
        } else {
            view = item.newView(context, parent);
            view.prepareItemView();
        }
        view.setObject(item);
        return (View) view;
    }

    public void setMore(boolean isMoreLoading) {
        this.isMoreLoading = isMoreLoading;
    }

    /**
     * True while a page request is pending (isMoreLoading cleared) and a listener is set.
     */
    public boolean getMoreLoding() {
        return !isMoreLoading && onLoadMoreListener != null;
    }

    public void setLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Arms only once until setMore(true). The listener is posted on the calling thread's Looper,
     * out of the current layout pass; it shows the loading row with setProgress.
     */
    public void showLoading() {
        if (isMoreLoading && items != null && onLoadMoreListener != null) {
            isMoreLoading = false;

            if (loadingItem != null)
                return;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadMoreListener.onLoadMore();
                }
            });
        }
    }

    /**
     * Appends the loading row, unless one is already shown.
     */
    public void setProgress(ProgressItem progressItem) {
        if (loadingItem != null)
            return;
        loadingItem = progressItem;
        items.add(progressItem);
        notifyDataSetChanged();
    }

    /**
     * Removes the loading row, wherever rows added meanwhile have moved it.
     */
    public void dismissLoading() {
        if (loadingItem != null) {
            items.remove(loadingItem);
            loadingItem = null;
            notifyDataSetChanged();
        }
    }
}
