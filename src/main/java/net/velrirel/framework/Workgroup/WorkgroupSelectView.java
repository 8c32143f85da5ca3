package net.velrirel.framework.Workgroup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.StringUtils;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;

/**
 * Lists the lesson workgroups (group type 2) under one parent group for the to-do "link to
 * workgroup" choice. Each row is tagged with its group id and handed to the click listener.
 */
public class WorkgroupSelectView extends LinearLayout {
	private View.OnClickListener clickListener;

	public WorkgroupSelectView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setClickListner(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void Clear() {
		removeAllViews();
	}

	public void WorkgroupList(String szParentId) {
		GlobalVelrirel app = (GlobalVelrirel) getContext().getApplicationContext();
		for (Workgroup group : app.workgroupTable.GetWorkgroupList(2)) {
			if (!StringUtils.isEqualOrBothEmpty(group.m_key.parentId, szParentId)) {
				continue;
			}
			TextView row = new TextView(getContext());
			row.setText(group.szGroupName);
			row.setTag(group.m_key.serverId);
			row.setPadding(24, 24, 24, 24);
			row.setOnClickListener(clickListener);
			addView(row);
		}
	}
}
