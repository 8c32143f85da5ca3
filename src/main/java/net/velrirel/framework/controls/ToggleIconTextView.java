/*
 * Compound view that pairs a ToggleButton with a label. Its view ids and strings come from
 * WithNoteResourceIds and StringResources instead of R. Text given through SetText takes priority.
 * Without it, the label is reset on each window visibility change to the complete or create title,
 * chosen by the toggle's checked state.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.StringUtils;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class ToggleIconTextView extends LinearLayout {

    private ToggleButton     toggleLoad;
    protected TextView 		  textIcon;
    protected int 			  drawableId;
    private String			  text;

    public ToggleIconTextView(Context context) {
        super(context);
        init();
    }
    
    public ToggleIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void SetText(String szTitle) {
    	text=szTitle;
    	textIcon.setText(szTitle);
    	// The stored text is also what onWindowVisibilityChanged uses to decide whether to keep a
    	// custom label.
    	textIcon.setVisibility(StringUtils.isEmpty(text)?GONE:VISIBLE);
    }
    
    /**
     * Returns the inner toggle. onWindowVisibilityChanged also reads its checked state through
     * this method.
     */
    public ToggleButton ToggleButton() {
    	return toggleLoad;
    }
    
    public String getTitle() {
    	return textIcon.getText().toString();
    }
    
    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_toggle_shape_icon, this, true);
        textIcon=(TextView)findViewById(WithNoteResourceIds.todoText);
        toggleLoad=(ToggleButton)findViewById(WithNoteResourceIds.toggleLoad);
    }
    
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

    	// Within this class, this is the only place the fallback label is refreshed. A toggle
    	// flipped while the window stays visible shows its new title only at the next visibility
    	// change.
    	if(!StringUtils.isEmpty(text))
    		textIcon.setText(text);
    	else
    		textIcon.setText(ToggleButton().isChecked()?getContext().getString(StringResources.TODO_COMPLETE_TITLE):getContext().getString(StringResources.TODO_CREATE_TITLE));
	}
}
