/*
 * setObject casts the cell to FolderItem and copies its text and drawableId into the views found
 * by prepareItemView. The item is kept as a plain CellTemplate, so getObject hands back the base
 * type.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.FolderItem;
import net.velrirel.framework.withnote.WithNoteResourceIds;

/**
 * Folder row showing only a name and an icon; ids come from WithNoteResourceIds. prepareItemView must run
 * first.
 */
public class FolderItemView extends RelativeLayout implements ItemView{

	private CellTemplate itemObject;
    private TextView mTextView;
    private ImageView mPhotoImage;
    
    public FolderItemView(Context context) {
        this(context, null);
    }
    
    public FolderItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    public CellTemplate getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {

        mTextView = (TextView) findViewById(WithNoteResourceIds.gd_text);
        mPhotoImage = (ImageView) findViewById(WithNoteResourceIds.gd_image);
    }

    @Override
    public void setObject(CellTemplate object) {

        // A cell of any other type throws ClassCastException here, before itemObject is replaced,
        // so the previous binding stays.
        FolderItem item = (FolderItem) object;
        itemObject = item;
        
        mTextView.setText(item.text);
        mPhotoImage.setImageResource(item.drawableId);
    }
}
