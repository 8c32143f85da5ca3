/*
 * prepareItemView caches the name, subtitle, size and image views once, and setObject casts the
 * incoming cell to FileItem and pushes its four fields into them. The bound item is stored as a
 * plain CellTemplate, so getObject returns that base type and callers must cast it back.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.FileItem;
import net.velrirel.framework.withnote.WithNoteResourceIds;

/**
 * File row with name, subtitle and size. Ids come from WithNoteResourceIds rather than R, and prepareItemView
 * must run before setObject.
 */
public class FileItemView extends RelativeLayout implements ItemView{

	private CellTemplate itemObject;
    private TextView mTextView;
	private TextView mSubtitleView;
    private TextView mSizeView;
    private ImageView mPhotoImage;
    
    public FileItemView(Context context) {
        this(context, null);
    }
    
    public FileItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    public CellTemplate getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {

        mTextView = (TextView) findViewById(WithNoteResourceIds.gd_text);
        mSubtitleView = (TextView) findViewById(WithNoteResourceIds.gd_subtitle);
        mSizeView = (TextView) findViewById(WithNoteResourceIds.gd_size);
        mPhotoImage = (ImageView) findViewById(WithNoteResourceIds.gd_image);
    }

    @Override
    public void setObject(CellTemplate object) {

        // Any cell that is not a FileItem fails here with ClassCastException, before the stored
        // item changes, so the previous binding stays.
        FileItem item = (FileItem) object;
        itemObject = item;
        
        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        mSizeView.setText(item.size);
        mPhotoImage.setImageResource(item.drawableId);
    }
}
