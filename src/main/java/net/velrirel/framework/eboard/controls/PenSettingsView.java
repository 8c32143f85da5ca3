/*
 * Builds a pen settings popup with a line preview, a width bar, an inverted opacity bar, a colour
 * swatch grid and a stylus checkbox, and reports changes as Messages to the Handler given to
 * setCallbackHandler. The current pen lives in colorValue (ARGB), lineWidth and selectPosition.
 * User handlers and the public setters both write these fields and keep the preview and bars in
 * step. init must run after the PopupAction constructor, because it reads mContext and inflates
 * the layout that every other method touches; swatches are added later through AddItem.
 */
package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.file.CellTemplate;
import app.file.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.eboard.controls.DrawImageView;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.items.ColorItemData;
import net.velrirel.framework.popup.PopupAction;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class PenSettingsView extends PopupAction {

    private ItemAdapter recordAdapter;
    private DrawImageView lineIcon;
    private SeekBar seekBar;
    private SeekBar opacityBar;
    private GridView gridView;
    private CheckBox stylusCheck;
    private ImageView arrowImage;
    /**
     * Upper bound of the width bar, so widths run from 0 to 70.
     */
    private int SEEKBAR_MAX_VALUE = 70;
    /**
     * The opacity bar is stored inverted: progress = 255 - alpha, so progress 0 means fully
     * opaque.
     */
    private int OPACITYBAR_MAX_VALUE = 255;

    /**
     * Starting width; it is written only when a width drag ends or setLineWidth is called, not
     * while dragging.
     */
    private int lineWidth = 5;
    private int lineOpacity = 255;
    /**
     * Current pen colour in ARGB; opacity changes rewrite only its top byte and keep its RGB.
     */
    private int colorValue = 0;
    /**
     * Grid index of the checked swatch, or -1 when none is checked; each use bounds-checks it
     * against the adapter count.
     */
    private int selectPosition = -1;
    /**
     * 1 when the stylus box is checked, 0 otherwise.
     */
    private int stylusType = 0;

    private Handler callbackHandler;

    private List<CellTemplate> arItem;

    public PenSettingsView(Context context) {
        super(context);
        init(context);
    }

    public PenSettingsView(Context context, int windowWidth) {
        super(context, windowWidth);
        init(context);
    }

    /**
     * Builds a 42dp square swatch view tagged with its colour string. A click takes the RGB from
     * the tag, applies the opacity bar's alpha, then sends PEN_COLOR, whose arg1 CallbackCommand
     * again joins to the bar's alpha.
     */
    private ImageView createColorItem(String strColor) {
        ImageView item = new ImageView(mContext);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42.0f,
                mContext.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(5, 5, 5, 5);
        item.setLayoutParams(params);
        item.setTag(strColor);
        item.setBackgroundColor(Color.parseColor(strColor));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                colorValue = Color.parseColor(tag);
                int value = opacityBar.getProgress();
                setOpacity(OPACITYBAR_MAX_VALUE - value);
                Log.d("...........", String.format("COLOR VALUE %x %x", colorValue, value));
                CallbackCommand(MenuCommand.PEN_COLOR, Color.parseColor(tag), 0);
            }
        });
        return item;
    }

    /**
     * Matches on RGB only, so a colour differs from its grid swatch only in alpha still finds it.
     * Returns -1 when nothing matches.
     */
    private int getColorItem(int colorValue) {
        int rc = -1;
        // Linear scan, so when several swatches share an RGB value the lowest index wins.
        for(int i = 0; i < recordAdapter.getCount(); ++i) {
            ColorItemData item = (ColorItemData)recordAdapter.getItem(i);
            if(((item.color & 0xffffff) == (colorValue & 0xffffff))) {
                rc = i;
                break;
            }
        }

        return rc;
    }

    /**
     * Joins the RGB of its argument to the alpha read from the opacity bar and shows the result in
     * the preview without storing it. Example: RGB 0x3366CC with progress 55 gives opacity 200
     * (0xC8) and 0xC83366CC.
     */
    private int setColorAndOpacity(int colorValue) {
        int opacity = (OPACITYBAR_MAX_VALUE-opacityBar.getProgress());

        int new_color = (colorValue&0x00ffffff) | (opacity << 24);
        lineIcon.setColor(new_color);

        Log.d("...........", String.format("SET COLOR AND OPACITY %x %x", opacity, new_color));

        return new_color;
    }

    /**
     * Writes opacity into the alpha byte of colorValue and keeps its RGB; callers pass 255 minus
     * the bar progress.
     */
    private void setOpacity(int opacity) {
        int new_color = (colorValue&0x00ffffff) | (opacity << 24);
        colorValue = new_color;
        lineIcon.setColor(new_color);

        Log.d("...........", String.format("SET COLOR OPACITY %x -> %x", new_color, opacity));
    }

    /**
     * Appends one swatch to the grid. Color.parseColor throws IllegalArgumentException for a
     * string it cannot read, and then nothing is added.
     */
    public void AddItem(String strColor)
    {
        ColorItemData item = new ColorItemData(strColor, false);
        item.enabled = true;
        item.setTag(strColor);
        recordAdapter.add(item);
    }

    /**
     * Inflates the layout, wires every listener and fills the width and opacity bars from the
     * current fields; the swatch list starts empty.
     */
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(
                R.layout.with_eboard_pen_layout, null, true);

        lineIcon = (DrawImageView) child.findViewById(WithNoteResourceIds.line_icon);
        lineIcon.setImageResource(R.drawable.empty);
        lineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallbackCommand(MenuCommand.PEN_STYLE, lineWidth, colorValue);
            }
        });
        lineIcon.setDrawType(0);

        seekBar = (SeekBar) child.findViewById(WithNoteResourceIds.seek_bar);
        seekBar.setMax(SEEKBAR_MAX_VALUE);
        seekBar.setProgress(lineWidth);
        // The preview follows the bar during a drag, but lineWidth and the PEN_WIDTH message
        // change only when the touch ends, so one drag sends one message.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int value = seekBar.getProgress();
                lineIcon.setWidth(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lineWidth = seekBar.getProgress();
                CallbackCommand(MenuCommand.PEN_WIDTH, lineWidth, 0);
            }
        });

        opacityBar = (SeekBar) child.findViewById(WithNoteResourceIds.opacity_bar);
        opacityBar.setMax(OPACITYBAR_MAX_VALUE);
        // With lineOpacity at 255 the bar starts at progress 0.
        opacityBar.setProgress(OPACITYBAR_MAX_VALUE - lineOpacity);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // setProgress calls from setColor also land here when the value changes, and they
            // rewrite the alpha that setColor just stored with the same value.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int value = opacityBar.getProgress();
                setOpacity(OPACITYBAR_MAX_VALUE - value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = opacityBar.getProgress();
                setOpacity(OPACITYBAR_MAX_VALUE - value);
                // PEN_STYLE carries the width in arg1 and the full ARGB colour in arg2.
                CallbackCommand(MenuCommand.PEN_STYLE, lineWidth, colorValue);
            }
        });

        // The adapter wraps this list, so AddItem grows it through the adapter.
        arItem = new ArrayList<CellTemplate>();

        recordAdapter = new ItemAdapter(context, arItem);

        gridView = (GridView) child.findViewById(WithNoteResourceIds.grid_view);
        gridView.setCacheColorHint(0);
        gridView.setAdapter(recordAdapter);
        gridView.setOnItemClickListener(mOnClickListener);

        stylusCheck = (CheckBox) child.findViewById(WithNoteResourceIds.confirm_checkbox);
        stylusCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is written both to the static CommonVariables.nStylusType and to
                // storage under "StylusType". Only user clicks reach this code.
                stylusType = (stylusCheck.isChecked())? 1: 0;

                ((CommonVariables) context.getApplicationContext()).SetStorageEditInt("StylusType", CommonVariables.nStylusType = stylusType);
            }
        });

        arrowImage = (ImageView) child.findViewById(WithNoteResourceIds.arrow_down);
        arrowImage.setVisibility(View.INVISIBLE);

        setContentView(child);
    }

    /**
     * Moves the check mark from the old swatch to the tapped one, then redraws the grid. The
     * bounds test skips the uncheck when nothing was selected (-1).
     */
    protected void onListItemClick(GridView l, View v, int position, long id) {
        if(selectPosition >= 0 && selectPosition < recordAdapter.getCount()) {
            ColorItemData oldItem = ((ColorItemData) recordAdapter.getItem(selectPosition));
            oldItem.check = false;
        }

        ColorItemData item = (ColorItemData) l.getAdapter().getItem(position);
        item.check = true;

        recordAdapter.notifyDataSetInvalidated();

        selectPosition = position;
        // colorValue takes the swatch's RGB with the bar's opacity here, matching the preview.
        colorValue = setColorAndOpacity(item.color);

        // CallbackCommand recomputes the colour from the RGB of colorValue and the bar, which
        // gives the same value sent here.
        CallbackCommand(MenuCommand.PEN_COLOR, colorValue, 0);
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            onListItemClick((GridView) parent, v, position, id);
        }
    };

    /**
     * Without a handler, changes still update the preview but no messages are sent.
     */
    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Sends what = command, arg1 and arg2 to the handler. For PEN_COLOR, arg1 is first replaced by
     * its RGB joined to the opacity bar's alpha, and the preview is updated even when no handler
     * is set.
     */
    private void CallbackCommand(int command, int param1, int param2) {
        int new_param1 = param1;
        if(command == MenuCommand.PEN_COLOR) {
            new_param1 = setColorAndOpacity(param1);
        }
        if(callbackHandler == null) return;

        Message msg = callbackHandler.obtainMessage();
        msg.what = command;
        msg.arg1 = new_param1;
        msg.arg2 = param2;
        callbackHandler.sendMessage(msg);
    }


    /**
     * Loads an ARGB colour from outside. It updates the preview, sets the opacity bar from the
     * colour's alpha and checks the swatch with the same RGB, without sending any message.
     */
    public void setColor(int color) {
        colorValue = color;
        lineIcon.setColor(colorValue);

        int alpha = (colorValue & 0xff000000);
        // The shift copies the sign bit, so the mask is needed. Example: 0x80FF0000 gives
        // 0x80000000 >> 24 = 0xFFFFFF80, masked to 128, so progress is 127.
        lineOpacity = (alpha >> 24) & 0xff;

        int progress = OPACITYBAR_MAX_VALUE - lineOpacity;
        opacityBar.setProgress(progress);

        int index = getColorItem(colorValue);
        // When no swatch matches, index is -1: the old swatch is unchecked and no swatch is
        // checked.
        if(index != selectPosition) {
            if(selectPosition >= 0 && selectPosition < recordAdapter.getCount()) {
                ColorItemData oldItem = ((ColorItemData) recordAdapter.getItem(selectPosition));
                oldItem.check = false;
            }

            selectPosition = index;
            if(index >= 0) {
                ColorItemData item = (ColorItemData)recordAdapter.getItem(index);
                item.check = true;
            }
            recordAdapter.notifyDataSetInvalidated();
        }

        Log.d("...........", String.format("SET COLOR SEEK %x %d %x %x", colorValue, progress, progress, lineOpacity));
    }


    /**
     * Sets the width, the bar and the preview without sending PEN_WIDTH, since that message comes
     * only from the end of a user drag.
     */
    public void setLineWidth(int width) {
        lineWidth = width;
        seekBar.setProgress(width);

        lineIcon.setWidth(width);
        Log.d("...........", String.format("SET LINE WIDTH %d", lineWidth));
    }

    /**
     * Updates only the field and the check box state.
     */
    public void setStylusType(int value) {
        stylusType = value;
        stylusCheck.setChecked((stylusType > 0));
        Log.d("...........", String.format("SET STYLUS TYPE %d", stylusType));
    }

    // Places the arrow under the centre of the anchor view, relative to where the popup lands
    public void showArrow(View view, float xOff) {

        int[] location = new int[2] ;
        view.getLocationOnScreen( location ) ;

        Rect anchorRect =
                new Rect( location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight() ) ;

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        // Uses the popup's measured width, so the root view must already be measured when this is
        // called.
        int popupWidth = mRootView.getMeasuredWidth();

        // xOff becomes the popup's left edge. It starts at the anchor's left. If the popup would
        // pass the screen's right edge, it shifts left to line up the right edges, clamped at 0.
        // If the anchor is wider than the popup, the popup is centred on it.
        xOff = anchorRect.left;
        if ( anchorRect.left + popupWidth > screenWidth ) {
            xOff = anchorRect.left - (popupWidth - view.getWidth());
            if(xOff < 0) {
                xOff = 0;
            }

        } else {
            if ( view.getWidth() > popupWidth ) {
                xOff = anchorRect.centerX() - popupWidth/2 ;
            }
        }

        // Turns the popup's left edge into the offset of the anchor's centre inside the popup.
        // Example: anchor left 900, width 100, popup 400, screen 1080: 1300 > 1080, so xOff = 600,
        // centre 950 and offset 350.
        xOff = anchorRect.centerX() - (int)(xOff);
        int arrwidth = arrowImage.getMeasuredWidth();

        arrowImage.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams arrowParam = (ViewGroup.MarginLayoutParams) arrowImage.getLayoutParams();
        // Subtracts half the arrow width so the arrow's middle sits on that offset.
        arrowParam.leftMargin = (int)(xOff- arrwidth/2);
        recordAdapter.notifyDataSetChanged();

        Log.d("...........", String.format("MARGIN %d ..............", arrowParam.leftMargin));
    }
}
