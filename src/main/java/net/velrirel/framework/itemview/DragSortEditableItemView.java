/*
 * Binds an EditableItem into a drag-sortable row with a remove icon, a drag handle and a text
 * field. prepareItemView wires the remove icon to the item's itemBridge and installs one
 * TextWatcher that copies every edit back into the bound item's text, so the item always holds
 * what the field shows. setObject then swaps in a new item and refreshes the field and the icons.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.dragndrop.DragItemView;
import net.velrirel.framework.items.EditableItem;
import net.velrirel.story.recorder.R;

public class DragSortEditableItemView extends DragItemView implements ItemView{

	private ShapeIcon cancelIcon;
    private EditText  textEdit;
    private ImageView moveIcon;
    private EditableItem itemObject;

    private int Mode = 0;

    public DragSortEditableItemView(Context context) {
        super(context);
    }
    
    public DragSortEditableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public EditableItem getObject() {
        return this.itemObject;
    }
    
    @Override
    public void prepareItemView() {
    	
        cancelIcon = (ShapeIcon) findViewById(R.id.previcon);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if( itemObject.itemBridge != null )
					itemObject.itemBridge.IsLastItem(itemObject);
			}
		});
        moveIcon = (ImageView) findViewById(R.id.drag_handle);
        textEdit = (EditText) findViewById(R.id.edit_text);
        textEdit.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int arg2, int arg3) {
				// Writes to whichever item is bound at the moment, so after the row is reused,
				// edits go to the row's current item.
				itemObject.text = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    }

    @Override
    public void setObject(CellTemplate object) {
        EditableItem item = (EditableItem) object;
        // itemObject must change before setText. setText fires onTextChanged, which would
        // otherwise copy the new text into the previous item.
        itemObject = item;
        textEdit.setText(item.text);
        textEdit.setHint(item.hint);
        cancelIcon.setImageResource(item.previousId);
        moveIcon.setImageResource(item.drawableId);
    }
}
