/*
 * Binds a ButtonItem to a row holding one Button. prepareItemView looks up the button and attaches
 * a click listener, and setObject stores the item and shows its text. prepareItemView has to run
 * before setObject, because setObject writes to the button it finds. The listener reads the bound
 * item at click time, so a recycled row reports the command id of the item set last. It forwards
 * that id to the item's bridge only when one is present.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.ButtonItem;
import net.velrirel.story.recorder.R;

/**
 * List row holding a single button that reports its command id on click.
 */
public class ButtonItemView extends RelativeLayout implements ItemView {

    private ButtonItem itemObject;
    private Button clickButton;

    public ButtonItemView(Context context) {
        this(context, null);
    }

    public ButtonItemView(Context context,
                         AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonItemView(Context context,
                         AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ButtonItem getObject() {
        return itemObject;
    }

    @Override
    public void prepareItemView() {
        clickButton = (Button) findViewById(R.id.item_button);

        clickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("..............",String.format("CLICK %d",itemObject.commandId));
                // Without a bridge the click is only logged and goes nowhere else.
                if (itemObject.itemBridge != null) {
                    Log.d("..............",String.format("..CLICK %d",itemObject.commandId));
                    itemObject.itemBridge.selectView(v,itemObject.commandId);
                }

            }
        });

    }

    @Override
    public void setObject(CellTemplate cellItem) {
        itemObject = (ButtonItem) cellItem;
        clickButton.setText(itemObject.text);
    }



}
