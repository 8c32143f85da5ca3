/*
 * Image view that hands background image requests on to a page drawer, adding a top offset that
 * LayoutUtils computes from the width and height. Until setPageDrawer supplies a drawer,
 * setImageFilename does nothing.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.file.LayoutUtils;

public class DrawerImageView extends ImageView {
    protected PageDraw pageDrawer;

    public DrawerImageView(Context context) {
	super(context);
    }

    public DrawerImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
    
    public void setImageFilename(String filePath, int w, int h, int x, int y, int s, boolean setBackground){
	if(pageDrawer != null) {
	    int top = LayoutUtils.getTopOffset(w, h, getContext());
	    pageDrawer.setBackground(filePath, w, h, top, x, y, s, setBackground);
	}
    }
    
    public void setPageDrawer(PageDraw pageDraw){
	pageDrawer = pageDraw;
    }
}
