/*
 * Inflates a layout into this LinearLayout and keeps its ImageView with id icon, so callers can
 * change the picture through setImageResource.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.velrirel.story.recorder.R;

public class NormalShapeIcon extends LinearLayout {
 protected ImageView iconView;

 public NormalShapeIcon(Context context) {
  this(context, null);
 }
 public NormalShapeIcon(Context context, AttributeSet attrs) {
  super(context, attrs);
  init();
 }

 protected void init() {
  LayoutInflater myInflater = (LayoutInflater) getContext()
    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // Attaching to this view makes the inflated views its children, which lets findViewById find
  // icon below.
  myInflater.inflate(R.layout.with_normal_shapeicon, this, true);
  iconView = (ImageView) findViewById(R.id.icon);
 }
 public void setImageResource(int resId) {
	  // Relies on init having found icon in the inflated layout.
	  iconView.setImageResource(resId);
	 }
}
