/*
 * A list row that inflates its own layout into itself and shows a color swatch, a caption and a
 * radio button. setLayout fills all three and records the color, which getColor later returns.
 * setCheck changes only the radio state.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class NoteColorOption extends FrameLayout {

	private RadioButton radioButton;
	private View colorView;
	private TextView captionText;
	
	/**
	 * Reported by getColor; it stays 0 until setLayout supplies a color.
	 */
	private int color=0;
	
	public NoteColorOption(Context context) {
		super(context);
		init(context);
	}
	

	
	public NoteColorOption(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public int getColor() {
		return color;
	}
	
	public void init(Context context) {
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated children to this FrameLayout, so the findViewById calls below
		// search this row's own subtree.
		inflater.inflate(R.layout.with_eboard_note_type_layout, this, true);
		
		radioButton = (RadioButton) findViewById(WithNoteResourceIds.radio_button);
		colorView = findViewById(WithNoteResourceIds.color_view);
		captionText = (TextView) findViewById(WithNoteResourceIds.color_caption);
		
	}
	
	public void setCheck(boolean check) {
		radioButton.setChecked(check);
	}
	
	/**
	 * Stores the color before showing it, so getColor matches the swatch; select sets the radio
	 * state the same way setCheck does.
	 */
	public void setLayout(String typeName, int color, boolean select) {
		this.color=color;
		captionText.setText(typeName);
		colorView.setBackgroundColor(color);
		radioButton.setChecked(select);
	}
	
	
}
