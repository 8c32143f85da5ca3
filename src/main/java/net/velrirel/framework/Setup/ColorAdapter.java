package net.velrirel.framework.Setup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid cells of the colour picker: one square swatch per ColorRecord, filled with its colour.
 */
public class ColorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ColorRecord> records;

    public ColorAdapter(Context context, ArrayList<ColorRecord> records) {
        this.context = context;
        this.records = records;
    }

    public ColorRecord GetColorItem(int position) {
        return records.get(position);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView;
        if (swatch == null) {
            swatch = new View(context);
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            swatch.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        swatch.setBackgroundColor(Color.parseColor(records.get(position).color));
        return swatch;
    }
}
