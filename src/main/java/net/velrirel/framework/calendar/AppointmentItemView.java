package net.velrirel.framework.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.view.AppointmentListener;

import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.story.recorder.R;

public class AppointmentItemView extends LinearLayout {

    protected TextView contentView, textView;
    protected LinearLayout gripper, iconLayout;
    protected FrameLayout layout;
    private ShapeIcon todoIcon, attachIcon, detailIcon;
    private AppointmentListener bridge;

    public AppointmentItemView(Context context, AppointmentListener bridge) {
        super(context);
        this.bridge = bridge;
        init(context);
    }
    /**
     * The clicked view is not passed on; a null listener makes every click do nothing.
     */
    protected void OnBridgeClick(View view, int nCode) {
        if (bridge != null)
            bridge.actionCommand(this, nCode);
    }
	protected void init(Context context)
	{
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.with_expand_hour_rectangle, this, true);
        gripper = (LinearLayout)findViewById(R.id.gripper);
        layout = (FrameLayout)findViewById(R.id.layout);
        textView = (TextView)findViewById(R.id.title);
        contentView = (TextView)findViewById(R.id.gd_text);
        iconLayout = (LinearLayout)findViewById(R.id.gd_icons);
        // The icon row starts hidden and is shown only through setExpandLayout.
        iconLayout.setVisibility(LinearLayout.GONE);
        todoIcon = (ShapeIcon)findViewById(R.id.icon_todo);
        todoIcon.setImageResource(R.drawable.gd_action_bar_todo_black);
        todoIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            OnBridgeClick(view, 7);
          }
        });
        attachIcon = (ShapeIcon)findViewById(R.id.icon_attach);
        attachIcon.setImageResource(R.drawable.gd_black_clip_icon);
        attachIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              OnBridgeClick(view, 20);
            }
          });
        // The attachment icon is hidden here, and nothing in this class shows it again.
        attachIcon.setVisibility(LinearLayout.GONE);
        detailIcon = (ShapeIcon)findViewById(R.id.icon_detail);
        detailIcon.setImageResource(R.drawable.gd_black_group_icon);
        detailIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            OnBridgeClick(view, 14);
          }
        });
	}
	/**
	 * Needs layout params to be set already, as after the view has been added to a parent; the new
	 * width is written into those params in place.
	 */
	public void setExpandLayout(int nWidth, boolean expand) {
	    getLayoutParams().width = nWidth;
	    iconLayout.setVisibility(expand ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }
    public void setTitle(String szTitle, String szContent, boolean bOnline) {
      textView.setText(szTitle);
      contentView.setText(szContent);
      // INVISIBLE rather than GONE keeps the gripper's space, so the text does not shift when
      // bOnline is false.
      gripper.setVisibility(bOnline ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
    }
}
