/*
 * Binds a WorkgroupAlarmItem to a settings row with a colour button, a push-notification toggle
 * with message and comment check boxes, and a withdraw button. Toggle and check-box clicks write
 * their state straight into the item's push flags. Picking a colour sets the button background,
 * raises bChanged and reports the colour through the item's callback. The colour dialog is built
 * on first use and reused afterwards. Its click listener is created in prepareItemView, so
 * prepareItemView must run before the colour button is used.
 */
package net.velrirel.framework.itemview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.colorpicker.ColorSelectorView;
import net.velrirel.framework.items.WorkgroupAlarmItem;
import net.velrirel.story.recorder.R;

public class WorkgroupSetupItemView extends RelativeLayout implements
		ItemView {

	/**
	 * Set by a colour pick; setObject does not reset it, so it stays true for this view from then
	 * on.
	 */
	private boolean bChanged = false;
	
	private TextView colorTextView;
	
	private Button colorButton;

	private TextView pushTitleView;

	private LinearLayout pushSetup;

	private LinearLayout pushPanel;
	
	private ToggleButton pushToggle;

	private CheckBox messageCheckBox;

	private CheckBox commentCheckBox;

	private Button withdrawButton;

	private OnClickListener mClickListener;

	private AlertDialog colorSelector;
	
	private WorkgroupAlarmItem itemObject;
	
	public WorkgroupSetupItemView(Context context) {
		this(context,null);
	}
	
	public WorkgroupSetupItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WorkgroupSetupItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does not write nColor on the item: the picked colour reaches other code only through the
	 * callback, which receives a null view and the colour.
	 */
	private void SetColorLesson(int color) {
		colorButton.setBackgroundColor(color);
		
		bChanged = true;
		
		ViewSelectListener listener = itemObject.callback;
		if ( listener != null )
			listener.selectView(null, color);
	}
	
	private void colorSelector() {
		// Built lazily, once per view, and reused, so later picks reuse the same selector
		// instance.
		if ( colorSelector == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			ColorSelectorView selector = new ColorSelectorView(getContext());
			// Captures the current mClickListener, which is null if prepareItemView has not run
			// yet.
			selector.setClickListner(mClickListener);
			builder.setTitle(R.string.COLOR_SELECTOR)
			.setView(selector)
			.setPositiveButton(getContext().getString(R.string.close_title),
					new DialogInterface.OnClickListener() {
						// Intentionally empty; AlertDialog closes itself after a button is
						// pressed.
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
			});
			colorSelector = builder.create();
		}
		colorSelector.show();
	}
	
	/**
	 * Shows the option panel only while push is on, matching what setObject shows at bind time.
	 */
	private void pushToggleClick() {
		itemObject.bPush = pushToggle.isChecked();
		pushPanel.setVisibility(pushToggle.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	private void messageCheck() {
		itemObject.bPushNews = messageCheckBox.isChecked();
	}
	
	private void commentCheck() {
		itemObject.bPushComment = commentCheckBox.isChecked();
	}

	private void memberRegister() {
		
	}
	
	/**
	 * Returns true once any colour has been picked in this view.
	 */
	public boolean IsChanged() {
		return bChanged;
	}
	
	@Override
	public WorkgroupAlarmItem getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		colorTextView = (TextView) findViewById(R.id.color_title);

		colorButton = (Button) findViewById(R.id.color_button);
		colorButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				colorSelector();
			}
		});
		
		pushSetup = (LinearLayout) findViewById(R.id.push_setup);
		pushTitleView = (TextView) findViewById(R.id.push_title);
		
		pushToggle = (ToggleButton) findViewById(R.id.push_toggle);
		pushToggle.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				pushToggleClick();
			}
		});
		
		pushPanel = (LinearLayout) findViewById(R.id.push_pannel);
		
		messageCheckBox = (CheckBox) findViewById(R.id.push_message);
		commentCheckBox = (CheckBox) findViewById(R.id.push_comment);
		
		messageCheckBox.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				messageCheck();
			}
		});
		
		commentCheckBox.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				commentCheck();
			}
		});
		

		withdrawButton = (Button) findViewById(R.id.withdraw_button);
		withdrawButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				memberRegister();
			}
		});
		

		// Each swatch must carry a colour string as its tag. Color.parseColor throws
		// IllegalArgumentException for an unparseable tag, and a null tag fails on parsing as
		// well.
		mClickListener = new OnClickListener(){							
			public void onClick(View v) {
				if ( v != null ) {
					int color = Color.parseColor((String)v.getTag());
					SetColorLesson(color);
				}
				// Runs for a null view too, so the dialog always closes after a swatch click.
				colorSelector.dismiss();
			}
		};
	}
	
	@Override
	public void setObject(CellTemplate anObject) {
		itemObject = (WorkgroupAlarmItem) anObject;
		// When bPush is false, the toggle and check boxes are cleared.
		if ( itemObject.bPush ) {
			// The check boxes only reflect the item's stored flags while push is on.
			pushToggle.setChecked(true);
			messageCheckBox.setChecked(itemObject.bPushNews);
			commentCheckBox.setChecked(itemObject.bPushComment);
		} else {
			// Only the widgets are reset here; the item's bPushNews and bPushComment keep their
			// values.
			pushToggle.setChecked(false);
			messageCheckBox.setChecked(false);
			commentCheckBox.setChecked(false);
		}
		pushPanel.setVisibility(pushToggle.isChecked() ? View.VISIBLE : View.GONE);
		colorButton.setBackgroundColor(itemObject.nColor);
Log.d("............",String.format("COLOR COLOR %x ......", itemObject.nColor));
		// The whole push section is shown only for items marked online.
		pushSetup.setVisibility(itemObject.bOnline ? View.VISIBLE : View.GONE);
	}
}
