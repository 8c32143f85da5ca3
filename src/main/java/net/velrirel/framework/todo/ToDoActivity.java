package net.velrirel.framework.todo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.ScreenLockProgressBar;
import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.story.recorder.R;

public class ToDoActivity extends AppCompatActivity {
    private Handler mHandler;
    private LinearLayout contentLinearLayout;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

    private ToDoFragment todoFragment;
    private FloatingActionButton addButton;

    private int pos = 0;
    private final int SCHEDULE = 0;
    private final int TODAY = 1;
	private ToggleIconTextView toggleIcon;
	private ScreenLockProgressBar mActivityBar;


	/**
	 * Creates the fragment that the floating button, the toggle and the delayed Runnable all call
	 * into, so it must run before any of them can fire.
	 */
	private void contentInitial() {

        todoFragment = new ToDoFragment();
        FragmentTransaction trxn = getSupportFragmentManager().beginTransaction();
        trxn.replace(R.id.content_frame,todoFragment);
        trxn.commit();
	}

	/**
	 * Unchecked shows the create title with the label offering the complete view; checked reverses
	 * both. The same flag is passed to refreshList.
	 */
	private void loadToggleClick(View view) {
		boolean isChecked = toggleIcon.ToggleButton().isChecked();

        ActionBar actionbar = getSupportActionBar();
		if(!isChecked) {
			actionbar.setTitle(R.string.TODO_CREATE_TITLE);
			toggleIcon.SetText(getString(R.string.TODO_COMPLETE_TITLE));
		} else {
			actionbar.setTitle(R.string.TODO_COMPLETE_TITLE);
			toggleIcon.SetText(getString(R.string.TODO_CREATE_TITLE));
		}
		// Todo List Refresh
		todoFragment.refreshList(isChecked);
	}
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results are only logged; the list is not refreshed here.
		Log.d("********",String.format("**...onActivityResult WorkgroupContent %d %d %d %d",resultCode, RESULT_OK,requestCode,RESULT_CANCELED));
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// When restored from saved state before the application has loaded, the activity closes at
		// once.
		if (savedInstanceState != null) {
			if (!CommonVariables.IsApplicationLoaded) {
				this.finish();
				return;
			}
		}
		this.setContentView(R.layout.with_todo_activity);
		// get actionbar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        // Both titles start as the activity title.
        mTitle = mDrawerTitle = getTitle();
        contentLinearLayout = (LinearLayout)findViewById(R.id.content_frame);
        contentInitial();

        addButton = (FloatingActionButton)findViewById(R.id.buttonFloat);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				todoFragment.ToDoCreate();
            }
	    });

        mHandler = new Handler();
        // FragmentTransaction.commit is asynchronous, so the first list request is posted 100 ms
        // later instead of being called directly.
        mHandler.postDelayed(mRunnable, 100L);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The toggle's own click listener handles clicks on this item, and onOptionsItemSelected
    	// has no case for id 4.
    	MenuItem mItem = menu.add(0, 4, 0 , getString(R.string.SCHEDULE_TODO));
		mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	toggleIcon = new ToggleIconTextView(this);
		mItem.setActionView(toggleIcon);
		toggleIcon.ToggleButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadToggleClick(view);
			}
		});
		
		return true;
	}

	private Runnable mRunnable = new Runnable() {
    	public void run() {
    		todoFragment.RequestList(false);
    	}
    };

    @Override
    public void onDestroy() {
    	// Removes the posted request so it cannot reach the fragment after the activity is
    	// destroyed.
    	if(mHandler != null) mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

	@Override
	public void setTitle(CharSequence title) {
		// Keeps the stored title and the action bar in step.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 0:
			todoFragment.ToDoCreate();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
