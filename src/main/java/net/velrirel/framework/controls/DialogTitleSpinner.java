/*
 * A title label paired with a Spinner, inflated from one layout; callers supply the adapter and
 * read the selection as text.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.velrirel.story.recorder.R;

public class DialogTitleSpinner extends LinearLayout
{
	private TextView mTitleView;
	private Spinner mSpinner;

	public DialogTitleSpinner(Context context)
	{
		this(context, null);
	}

	public DialogTitleSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public Spinner getSpinner()
	{
		return mSpinner;
	}

	public String getValue()
	{
		// Needs a selected item: getSelectedItem returns null when the adapter is empty, and
		// toString would then throw.
		return mSpinner.getSelectedItem().toString();
	}

	void init()
	{
        LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view lets findViewById find the title and spinner below.
        inflater.inflate(R.layout.with_dialog_title_pinner, this, true);

        mTitleView = (TextView) findViewById(R.id.title);
        mSpinner = (Spinner) findViewById(R.id.spinner);
	}

	public void setAdater(ArrayAdapter adapter)
	{
		mSpinner.setAdapter(adapter);
	}

	public void setTitle(String sz)
	{
		mTitleView.setText(sz);
	}
}
