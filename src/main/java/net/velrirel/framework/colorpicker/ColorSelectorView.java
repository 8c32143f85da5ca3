/*
 * Shows a five-column grid of colors read from an XML resource and reports a tapped color to a
 * single click listener. Both constructors end in init(), which inflates the layout into this
 * view, loads the color records, builds the adapter and only then wires up the grid. When a cell
 * is tapped, the chosen record's color is stored as that cell's tag, and the cell is passed to the
 * listener. The listener reads the color back with getTag().
 */
package net.velrirel.framework.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;

import net.velrirel.framework.Setup.ColorAdapter;
import net.velrirel.framework.Setup.ColorRecord;
import net.velrirel.framework.Setup.ColorXmlReader;
import net.velrirel.framework.withnote.ConstantIds;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class ColorSelectorView extends FrameLayout {
	/**
	 * Set in the constructor before init() runs, because setResourceColor reads it while loading
	 * records.
	 */
	private Context mContext = null; 
	private GridView gridView;
	private ColorAdapter colorAdapter;
	private ArrayList<ColorRecord> colorArray;
	/**
	 * Stays null until setClickListner is called; until then, grid taps do nothing.
	 */
	private OnClickListener mClickListener;  

    public ColorSelectorView(Context context) {
    	// Passes a null AttributeSet, so code-created views go through the same init() path as
    	// inflated ones.
    	this(context, null);
	}
    
    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
		init();
    }

	private void initComponent(View v) {
		gridView = (GridView)v.findViewById(WithNoteResourceIds.grid_view);
		// The column count is fixed here and is not read from the layout or any attribute.
		gridView.setNumColumns(5);
		gridView.setAdapter(colorAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, int position, final long id) {
				ColorRecord record = colorAdapter.GetColorItem(position);
				// A position with no record skips the tag and the callback, so the listener only
				// ever gets a cell that carries a color.
				if (record != null) {					
					// The tag is how the color reaches the listener, because the listener receives
					// only the View.
					v.setTag(record.color);
					if (mClickListener != null) {
						mClickListener.onClick(v);
					}
				}
			}
		});
	}

	private void setResourceColor() {
		// A fresh list is made on every call, so loading again replaces the earlier colors rather
		// than appending to them.
		colorArray = new ArrayList<ColorRecord>(); 
		ColorXmlReader reader = new ColorXmlReader();
		ArrayList<ColorRecord> records = reader.GetRecords(mContext, ConstantIds.with_colors);
		
		for (ColorRecord record : records) {
			colorArray.add(record);
		}
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated layout becomes a child of this FrameLayout,
		// which is why initComponent can find the grid by calling findViewById on this view.
		inflater.inflate(R.layout.with_color_selector, this, true);
		
		setResourceColor();
		// The adapter must exist before initComponent, which hands it to the grid and also reads
		// from it on clicks.
		colorAdapter = new ColorAdapter(getContext(), colorArray);
		initComponent(this);
	}
 
	/**
	 * Replaces any listener set earlier; passing null turns the callback off.
	 */
	public void setClickListner(OnClickListener onClickListener) {
		mClickListener = onClickListener;
	} 
}
