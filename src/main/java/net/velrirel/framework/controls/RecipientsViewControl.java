package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.mail.activesync.AddressKind;
import app.mail.activesync.Recipient;
import net.velrirel.story.recorder.R;

/**
 * A title and the recipients of a message as tags that wrap over up to maxLines lines. A tap
 * selects a tag; DEL on a selected tag removes it. The bridge hears of removals with the
 * RecipientItemView (value -1), and of taps on the add button with the button (value 0).
 */
public class RecipientsViewControl extends LinearLayout {

	private TextView titleView;
	private View addButton;
	private FlowLayout flowLayout;
	private ViewSelectListener bridge;

	public RecipientsViewControl(Context context) {
		this(context, null);
	}

	public RecipientsViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_recipients_view_control, this, true);
		titleView = (TextView) findViewById(R.id.title);
		addButton = findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bridge != null)
					bridge.selectView(v, 0);
			}
		});
		flowLayout = new FlowLayout(context);
		addView(flowLayout, 1, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** Adds a tag for the recipient unless one with the same address is there. */
	public void addRecipient(Recipient recipient) {
		for (int i = 0; i < flowLayout.getChildCount(); i++) {
			if (((RecipientItemView) flowLayout.getChildAt(i)).Compare(recipient))
				return;
		}
		final RecipientItemView itemView = new RecipientItemView(getContext());
		itemView.setRecipient(recipient);
		itemView.setSelected(false);
		itemView.setBridge(new ViewSelectListener() {
			public void selectView(View view, int value) {
				if (value == 0)
					select(itemView);
				else if (value == -1 && itemView.getView().isSelected())
					remove(itemView);
			}
		});
		flowLayout.addView(itemView);
	}

	private void select(RecipientItemView selected) {
		for (int i = 0; i < flowLayout.getChildCount(); i++) {
			RecipientItemView itemView = (RecipientItemView) flowLayout.getChildAt(i);
			itemView.setSelected(itemView == selected);
			// RecipientItemView.setSelected does not keep the state; the tag's own view does.
			itemView.getView().setSelected(itemView == selected);
		}
	}

	private void remove(RecipientItemView itemView) {
		flowLayout.removeView(itemView);
		if (bridge != null)
			bridge.selectView(itemView, -1);
	}

	public int getRecipientCount() {
		return flowLayout.getChildCount();
	}

	/** Copies of the recipients, each marked as kind. */
	public List<Recipient> getRecipients(AddressKind kind) {
		ArrayList<Recipient> recipients = new ArrayList<Recipient>();
		for (int i = 0; i < flowLayout.getChildCount(); i++) {
			Recipient recipient = ((RecipientItemView) flowLayout.getChildAt(i)).getRecipient().duplicate();
			recipient.recipientType = kind;
			recipients.add(recipient);
		}
		return recipients;
	}

	public void setBridge(ViewSelectListener bridge) {
		this.bridge = bridge;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setButtonVisible(int visibility) {
		addButton.setVisibility(visibility);
	}

	public void setMaxLines(int maxLines) {
		flowLayout.maxLines = maxLines;
		flowLayout.requestLayout();
	}

	public void clear() {
		flowLayout.removeAllViews();
	}

	/** Lays its children out left to right, wrapping to new lines; lines past maxLines are hidden. */
	static class FlowLayout extends ViewGroup {
		int maxLines = Integer.MAX_VALUE;

		FlowLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
				width = Integer.MAX_VALUE;
			int x = 0, lineHeight = 0, height = 0, lines = 1;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				if (x > 0 && x + child.getMeasuredWidth() > width) {
					lines++;
					height += lineHeight;
					x = 0;
					lineHeight = 0;
				}
				if (lines <= maxLines)
					lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
			height += lineHeight;
			setMeasuredDimension(resolveSize(width == Integer.MAX_VALUE ? x : width, widthMeasureSpec),
					resolveSize(height, heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int x = 0, y = 0, lineHeight = 0, lines = 1;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
				if (x > 0 && x + w > width) {
					lines++;
					y += lineHeight;
					x = 0;
					lineHeight = 0;
				}
				child.setVisibility(lines <= maxLines ? VISIBLE : GONE);
				child.layout(x, y, x + w, y + h);
				x += w;
				lineHeight = Math.max(lineHeight, h);
			}
		}
	}
}
