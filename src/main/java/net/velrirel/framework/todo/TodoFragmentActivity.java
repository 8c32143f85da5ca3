/*
 * Hosts a to-do list fragment inside a drawer layout that is locked closed, with a progress bar
 * driven by sync connection events. onCreate guards against restores before the application has
 * loaded, binds the views, adds the fragment through contentInitial, and then reads a
 * WorkgroupParcelable from the "bundle" extra to title the action bar and pass the group to the
 * fragment. Menu item 4 asks the fragment to create a to-do, while the Back key and the home
 * button both finish the activity. SetWorkgroup relies on contentInitial having created the
 * fragment first.
 */
package net.velrirel.framework.todo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.util.SyncListener;
import app.util.SyncRecord;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.story.recorder.R;

public class TodoFragmentActivity extends AppCompatActivity {

    private static final int MENU_ADD_ITEM = Menu.FIRST;
    private static final int MENU_REFRESH_ITEM = Menu.FIRST + 1;

    private DrawerLayout mDrawerLayout;

    private RestProgressBar mActivityBar;
    private ToDoListFragment todoFragment;

    /**
     * Taken from the parcel's group type in onCreate; in this code it is only logged.
     */
    private int nIntentType = 0;

    /**
     * Sync callbacks for this screen: record responses are ignored, and connection events only
     * show or hide the progress bar.
     */
    SyncListener restInterface = new SyncListener() {

        @Override
        public void ResponseRecord(SyncRecord object, int nTransactID) {
        }

        @Override
        public void connectStatus(int nEvent, int nIndex) {
            // 1 shows the progress bar, 2 leaves it as it is, anything else hides it
            if (nEvent == 1) {
                mActivityBar.setVisibility(View.VISIBLE);
                return;
            }
            if (nEvent == 2)
                return;

            // INVISIBLE hides the bar but keeps its layout space.
            mActivityBar.setVisibility(View.INVISIBLE);
        }

    };

    private void SetWorkgroup(Workgroup nGroup) {
        if (nGroup == null)
            return;

        getSupportActionBar().setTitle(nGroup.szGroupName);
        todoFragment.SetWorkgroup(nGroup);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Both the down and the up event of Back are consumed, and only the up event finishes, so
        // one press finishes once. The superclass never sees Back, so the back-stack entry added
        // in contentInitial is not popped first.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                fragmentFinish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private void contentInitial() {
        // The guard keeps repeated calls from replacing the fragment a second time.
        if (todoFragment != null) return;

        todoFragment = new ToDoListFragment();

        // The fragment replaces whatever is in content_frame and is recorded on the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, todoFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void fragmentFinish() {
        finish();
    }

    @Override
    protected void onActivityResult(int id, int resultCode, Intent data) {
        super.onActivityResult(id, resultCode, data);

        Log.d("...............", String.format("RESULT %d %d", id, id));

        // Results are only logged, with separate lines for RESULT_OK and for any other result of
        // request 4.
        if (resultCode == RESULT_OK) {
            Log.d("...............", String.format(".RESULT %d %d", id, 1));
        } else if (id == 4) {
            Log.d("********", String.format("SINGLE_SELECT %d %d %d %d", resultCode, -1, id, 4));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same guard as in the editor screen: a restore before the application has loaded
        // closes the activity instead of rebuilding it.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }

        setContentView(R.layout.with_favorite_fragment_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be swiped open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mActivityBar = (RestProgressBar) findViewById(R.id.progress);
        contentInitial();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The extra must be a WorkgroupParcelable; any other Parcelable type under "bundle"
            // makes the cast below throw ClassCastException.
            Parcelable data = b.getParcelable("bundle");
            if (data != null) {
                // nGroup may be null here; SetWorkgroup's null check handles it.
                nIntentType = ((WorkgroupParcelable) data).GetGroupType();
                Workgroup nGroup = ((WorkgroupParcelable) data).GetRecord();

                Log.d("********", String.format("...ToDoNavigate.. : %d -> %s", nIntentType, nGroup != null ? nGroup.szGroupName : null));
                SetWorkgroup(nGroup);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id 4 is the one matched by case 4 in onOptionsItemSelected.
        menu.add(0, 4, 0, getString(R.string.ACTION_CREATE_RECORD))
                .setIcon(R.drawable.gd_action_bar_plus).setShowAsAction(5);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                fragmentFinish();
                return true;
            case 4:
                // The fragment handles creation, and the event still passes on to the superclass
                // after the break.
                todoFragment.ToDoCreate();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
