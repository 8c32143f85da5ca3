/*
 * One colour swatch cell for the pen settings grid: an ARGB colour, white by default, and a check
 * flag that the grid code sets for the selected swatch.
 */
package net.velrirel.framework.eboard.items;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.story.recorder.R;

public class ColorItemData extends CellTemplate {


    public int color = Color.parseColor("#ffffff");
    public boolean check = false;

    public ColorItemData() {
    }

    public ColorItemData(int color, boolean check) {
        this.color = color;
        this.check = check;
    }

    public ColorItemData(String strColor, boolean check) {
        // Color.parseColor throws IllegalArgumentException on an unreadable string.
        this.color = Color.parseColor(strColor);
        this.check = check;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return CellTemplate.createCellFromXml(context, R.layout.with_color_item_layout, parent);
    }

}
