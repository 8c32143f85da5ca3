/*
 * Holds one page thumbnail cell: the PageDraw it shows, a drawable id, a float thumbnail width and
 * height, a check flag and an ItemCallback. newView inflates the thumbnail cell layout.
 */
package net.velrirel.framework.eboard.items;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.eboard.PageDraw;
import net.velrirel.story.recorder.R;

import org.xmlpull.v1.XmlPullParser;

public class DrawingThumbItemData extends CellTemplate {

    public int drawableId;
    public ItemCallback itemBridge;

    public PageDraw page;
    public boolean bChecked;
    public float thumbWidth;
    public float thumbHeight;

    public DrawingThumbItemData() {

    }

    public DrawingThumbItemData(PageDraw pageDraw, int resId, float width, float height, ItemCallback bridge) {
        drawableId = resId;
        page = pageDraw;
        itemBridge = bridge;
        // Every thumbnail built through this constructor starts unchecked.
        bChecked = false;
        thumbWidth = width;
        thumbHeight = height;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
        super.inflate(r, parser, attrs);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return CellTemplate.createCellFromXml(context, R.layout.with_eboard_thumbnail_item_view, parent);
    }
}
