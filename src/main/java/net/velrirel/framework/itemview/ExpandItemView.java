/*
 * Draws one row of an expandable tree. setObject indents the text by the item's depth, shows an
 * expand icon when one applies and greys out disabled rows. prepareItemView must first find the
 * spacer, text and icon views.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.ExpandItem;
import net.velrirel.story.recorder.R;

public class ExpandItemView extends LinearLayout implements ItemView{

	private CellTemplate itemObject;
    private TextView mDepthView;
    private TextView mTextView;
    private ImageView mImageView;
    
    public ExpandItemView(Context context) {
        this(context, null);
    }
    
    public ExpandItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CellTemplate getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {

        mDepthView = (TextView) findViewById(R.id.gd_depth);
        mTextView = (TextView) findViewById(R.id.gd_text);
        mImageView = (ImageView) findViewById(R.id.gd_expand);
    }

    @Override
    public void setObject(CellTemplate object) {

        ExpandItem item = (ExpandItem) object;

        itemObject = item;
        
        // indent by depth
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(item.depth * 24, ViewGroup.LayoutParams.FILL_PARENT);
        // The spacer's width is depth times 24 pixels; for example, depth 3 gives 72, and depth 0
        // gives no indent.
        mDepthView.setLayoutParams(lparam);
        
        mTextView.setText(item.text);
        
        // The icon is hidden for a zero drawableId or a negative depth, using GONE so no gap
        // remains.
        if( item.drawableId == 0 || item.depth < 0 ){
        	mImageView.setVisibility(View.GONE);
        } else{
        	mImageView.setVisibility(View.VISIBLE);
        	mImageView.setImageResource(item.drawableId);
        }
        
        // Both branches pass false to setFocusable, so the row is never focusable. Only the text
        // color tells enabled (black) from disabled (gray).
        if( item.enabled ){
        	this.setFocusable( !item.enabled );
        	mTextView.setTextColor(Color.BLACK);
        } else{
        	this.setFocusable( item.enabled );
        	mTextView.setTextColor(Color.GRAY);
        }
        
    }
}
