package net.velrirel.framework.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;
import app.util.StringUtils;

import net.velrirel.framework.controls.NormalShapeIcon;
import net.velrirel.framework.dragndrop.DragItemView;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.story.recorder.R;

public class ToDoItemView extends DragItemView implements ItemView {
	private TodoListItem itemObject;
	private TextView mTextView;
	private NormalShapeIcon checkIcon;
	private ImageView navigateImage;
	private NormalShapeIcon linkIcon;
	public ToDoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToDoItemView(Context context) {
		super(context);
	}

	@Override
	public TodoListItem getObject() {
		return itemObject;
	}

    private int GetDrawableId(int nType, boolean bChecked, boolean bOwner) {
        int drawableId = 0;
        if(itemObject.IsReverseCheck()) {
            drawableId = bOwner ? R.drawable.gd_action_bar_todo_blue : R.drawable.gd_action_bar_todo_dark;
        } else {
            drawableId = bOwner ? R.drawable.gd_action_bar_not_todo_blue : R.drawable.gd_action_bar_not_todo_dark;
        }
        return drawableId;
    }

    /**
     * Sends command 17 only when a bridge exists, the tag is set and IsCompareChecked is true;
     * otherwise the click does nothing.
     */
    private void ToDoClose() {
        if(itemObject.itemBridge == null) return;
        int nCommand = 0;
		Log.d("...............",String.format("CLOSE %d",1));
        if(itemObject.getTag() != null) {
            Appointment pItem = (Appointment)itemObject.getTag();

            if(itemObject.IsCompareChecked()) {
		Log.d("...............",String.format("CLOSE %d",2));
                nCommand = 17;
                itemObject.itemBridge.selectView(this, nCommand);
            }
        }
    }

	public void SetCount(int nCount) {
		itemObject.setCount(nCount);
	}

	public void ToDoCheck(boolean isChecked) {
		if(isChecked) {
			mTextView.setTextColor(Color.GRAY);
			navigateImage.setImageResource(R.drawable.gray_close_indicator);
			navigateImage.setVisibility(ImageView.VISIBLE);
		} else {
			mTextView.setTextColor(Color.BLACK);
			navigateImage.setImageResource(R.drawable.gray_indicator);
			navigateImage.setVisibility(ImageView.GONE);
		}
        if(itemObject.getTag() != null) {
            Appointment pItem = (Appointment)itemObject.getTag();
            int drawableId = GetDrawableId(pItem.nType, pItem.nReserved > 0 ? true : false, itemObject.bOwner);
            checkIcon.setImageResource(drawableId);
        }
	}

    /**
     * Without a bridge the command is dropped silently.
     */
    public void CommandView (int nCommand) {

        if(itemObject.itemBridge != null)
            itemObject.itemBridge.selectView(this, nCommand);
    }

	@Override
	public void prepareItemView() {
        mTextView = (TextView)findViewById(R.id.gd_text);

		navigateImage = (ImageView)findViewById(R.id.navigate_image);
		navigateImage.setImageResource(R.drawable.gray_indicator);
		navigateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToDoClose();
            }
		});
		navigateImage.setVisibility(ImageView.GONE);
		checkIcon = (NormalShapeIcon)findViewById(R.id.check_icon);
		checkIcon.setImageResource(R.drawable.gd_action_bar_todo_blue);
		checkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // ReverseCheckAndCompare flips the check; a true result sends 15 and a false
                // result sends 16.
                boolean isChecked = itemObject.ReverseCheckAndCompare();
                int nCommand = isChecked ? 15 : 16;
                CommandView(nCommand);
			}
		});
		linkIcon = (NormalShapeIcon)findViewById(R.id.link_icon);
		linkIcon.setImageResource(R.drawable.gd_action_bar_group_blue);
		linkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                boolean isValid = false;
                int nCommand = 0;
                Appointment pItem = (Appointment)itemObject.getTag();
                isValid = StringUtils.isNull(pItem.szCollectionId) ? false : true;
                // Both branches give 18, so the link click sends 18 whether or not szCollectionId
                // is set.
                nCommand = isValid ? 18 : 18;
                CommandView(nCommand);
			}
		});
	}

	public void SetExpand(boolean isOpen) {
		itemObject.SetExpand(isOpen);
	}

    /**
     * Stores the link on the Appointment and swaps the icon: a non-empty link shows group_blue and
     * an empty one shows link_blue. Nothing happens when the item has no tag.
     */
    public void SetLinkAction(String szLink) {
        if(itemObject.getTag() != null) {
            Appointment pItem = (Appointment)itemObject.getTag();
            pItem.szCollectionId = szLink;
            boolean isValid = StringUtils.isEmpty(szLink) ? false : true;
            int drawableID = isValid ? R.drawable.gd_action_bar_group_blue : R.drawable.gd_action_bar_link_blue;
            linkIcon.setImageResource(drawableID);
        }
    }

    public void SetReverseExpand() {
		itemObject.SetExpand(!itemObject.IsExpand());
    }
	@Override
	public void setObject(CellTemplate object) {
		itemObject = (TodoListItem)object;
		mTextView.setVisibility(TextView.INVISIBLE);
		mTextView.setText(itemObject.text);
		mTextView.setVisibility(TextView.VISIBLE);

		if(itemObject.getTag() != null) {
			Appointment pItem = (Appointment)itemObject.getTag();
			int drawableId = GetDrawableId(pItem.nType, itemObject.IsChecked(), itemObject.bOwner);
			Log.d(".......",String.format("OBJECT %d %d -> %s",pItem.nType,itemObject.drawableId,pItem.szSubject));
			linkIcon.setEnabled(true);
			checkIcon.setImageResource(drawableId);
            if(pItem.nReserved == 0) {
    			int nResourceId = StringUtils.isEmpty(pItem.szCollectionId) ? R.drawable.gd_action_bar_link_blue : R.drawable.gd_action_bar_group_blue;
    			linkIcon.setImageResource(nResourceId);
            }else 
            	linkIcon.setImageResource(itemObject.drawableId);


		}else {
			linkIcon.setEnabled(false);
		}
		linkIcon.setVisibility(itemObject.bParent ? View.VISIBLE : View.GONE);
		ToDoCheck(itemObject.IsCompareChecked());
	}

}
