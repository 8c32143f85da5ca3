/*
 * List cell for a group, with a title and subtitle, a color, a feed counter, a to-do counter and
 * an optional LoadRequest. It inflates the with_group_item_view layout. bReset makes the first
 * counter update after clearCount zero both counters' notify values before the new counter is
 * stored. Later updates then replace only their own counter until clearCount runs again.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.framework.sync.NotifyCounter;
import net.velrirel.story.recorder.R;

public class GroupItem extends SubtitleItem  {

    public int              color;
    public NotifyCounter    feedCount;
    public NotifyCounter    todoCount;
    public boolean          bReset;

    public LoadRequest tasker;

    /**
     * Leaves both counters null, so clearCount, resetCount and the two setters throw
     * NullPointerException until counters are assigned.
     */
    public GroupItem() {
    }

    public GroupItem(String text, String subtitle, int color) {

        super(text, subtitle);

        this.color = color;

        feedCount = new NotifyCounter();
        todoCount = new NotifyCounter();

        bReset = false;
    }

    public GroupItem(String text, String subtitle,
                     int color,
                     NotifyCounter feed,
                     NotifyCounter todo,
                     LoadRequest tasker) {

        super(text, subtitle);

        this.color = color;

        feedCount = feed.Clone();
        todoCount = todo.Clone();

        bReset = false;

        this.tasker = tasker;
    }

    /**
     * Re-arms resetCount. Negative notify values are left as they are.
     */
    public void clearCount() {

        bReset = false;

        if (feedCount.notify > 0)
            feedCount.notify = 0;

        if (todoCount.notify > 0)
            todoCount.notify = 0;
    }

    /**
     * Zeroes both counts only once per clearCount. For example, after clearCount, setFeedNotify
     * zeroes both and stores the new feed, and a following setTodoNotify skips this step, so that
     * feed value survives.
     */
    public void resetCount() {

        if (bReset)
            return;

        bReset = true;

        feedCount.notify = 0;
        todoCount.notify = 0;
    }

    /**
     * Returns the live counter, so changes made by the caller affect this item.
     */
    public NotifyCounter getFeedNotify() {
        return feedCount;
    }

    public NotifyCounter getToDoNotify() {
        return todoCount;
    }

    public void setFeedNotify(NotifyCounter feed) {

        resetCount();

        feedCount = feed.Clone();
    }

    public void setTodoNotify(NotifyCounter todo) {

        resetCount();

        todoCount = todo.Clone();
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {

        return CellTemplate.createCellFromXml(context,
                R.layout.with_group_item_view,
                parent);
    }

}
