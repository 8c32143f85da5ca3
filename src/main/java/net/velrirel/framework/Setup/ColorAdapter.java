package net.velrirel.framework.Setup;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid cells of colour swatches, one per ColorRecord.
 */
public class ColorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ColorRecord> records;

    public ColorAdapter(Context context, ArrayList<ColorRecord> records) {
        this.context = context;
        this.records = records;
    }

    public ColorRecord GetColorItem(int position) {
        return position >= 0 && position < records.size() ? records.get(position) : null;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return GetColorItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : new View(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        cell.setBackgroundColor(Color.parseColor(records.get(position).color));
        return cell;
    }
}
