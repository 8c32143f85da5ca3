/*
 * Binds a DefaultItem's title, date and subtitle into a row, and uses its count only to show or
 * hide a badge view. prepareItemView must cache the views before setObject runs, and SetRead needs
 * an item that is already bound.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.DefaultItem;
import net.velrirel.story.recorder.R;

public class DefaultItemView extends RelativeLayout implements ItemView{

	private DefaultItem itemObject;
    private TextView mTextView;
	private TextView mSubtitleView;
	private TextView mDateView;
    private TextView mCountView;    
    
    public DefaultItemView(Context context) {
        this(context, null);
    }
    
    public DefaultItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DefaultItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);    	 	
    }

    @Override
    public DefaultItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {

        mTextView = (TextView) findViewById(R.id.gd_text);
        mDateView = (TextView) findViewById(R.id.gd_date);
        mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
        mCountView = (TextView) findViewById(R.id.gd_count);

    }
    
    /**
     * Only rewrites count, to 0 for read or 1 for unread. The badge changes on the next setObject,
     * not here.
     */
    public void SetRead( boolean isread){
    	itemObject.count = isread ? 0 : 1;
    }
    
    @Override
    public void setObject(CellTemplate object) {
        DefaultItem item = (DefaultItem) object;
        mTextView.setText(item.text);
        mDateView.setText(item.date);
        mSubtitleView.setText(item.subtitle);
        // The count's value itself is never shown, only whether it is above 0. GONE also drops the
        // badge's space from the layout.
        mCountView.setVisibility(item.count > 0 ? View.VISIBLE : View.GONE);
        this.itemObject = item;
    }
}
