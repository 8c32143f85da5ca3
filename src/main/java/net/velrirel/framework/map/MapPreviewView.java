package net.velrirel.framework.map;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.StringUtils;
import net.velrirel.framework.sync.Appointment;

/**
 * The place of a shared location item in the item popup: its name or address and its
 * coordinates, as text (no map is drawn).
 */
public class MapPreviewView extends LinearLayout {
	private final TextView placeText;

	public MapPreviewView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		placeText = new TextView(context);
		addView(placeText);
	}

	public void displayRecord(Appointment record, int nTodoType) {
		String place = !StringUtils.isEmpty(record.szLocation) ? record.szLocation : record.szSubject;
		placeText.setText(String.format("%s\n%.6f, %.6f", place == null ? "" : place, record.nLatitude, record.nLongitude));
	}
}
