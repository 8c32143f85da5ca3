/*
 * Holds a subtitled list cell with a date string and a count, drawn from the default item view
 * layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class DefaultItem extends SubtitleItem {

    public int count = 0;
    public String date;

    public DefaultItem(){

    }
    public DefaultItem(String Text, String date, String subTitle, int count) {
        // Passes the first and third arguments to SubtitleItem as text and subtitle; the date
        // string sits between them in the parameter order.
        super(Text, subTitle);
        this.date = date;
        this.count = count;
    }

    /**
     * Overwrites the count without checking it, so a negative value is stored as given.
     */
    public void SetCount(int count) {
       this.count = count;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return createCellFromXml(context, R.layout.with_default_item_view, parent);
    }
}
