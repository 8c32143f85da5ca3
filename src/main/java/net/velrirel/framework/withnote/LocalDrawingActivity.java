/*
 * A screen that hosts BulletinListFragment2 in content_frame and passes it the intent's TYPE
 * wrapped in a WorkgroupParcelable, together with a sync listener whose callbacks do nothing. On
 * creation it sets up the image loader, builds the fragment and asks for audio recording and
 * storage write permissions. The add menu item is forwarded to the fragment. Activity results with
 * code 23 go to the fragment, while code 20 results are returned to this activity's caller before
 * it finishes. If the activity is restored from saved state while the application is not loaded,
 * it finishes before building anything.
 */
package net.velrirel.framework.withnote;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.SyncListener;
import app.util.SyncRecord;

import java.util.ArrayList;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.story.recorder.R;

public class LocalDrawingActivity  extends AppCompatActivity {

    private Menu _menu;
    private boolean bShowcaseView = false;
    /**
     * Holds the TYPE extra, default 0; it is read in onCreate before contentInitial puts it in the
     * fragment's arguments.
     */
    private int nIntentType = 0;

    private net.velrirel.framework.withnote.BulletinListFragment2 localFragment;
    private LinearLayout contentLinearLayout;

    /**
     * The fragment reads its arguments from the "bundle" key. The type is stored both through the
     * constructor and in nIntentType, and the listener rides along in the parcelable.
     */
    private Bundle GetBundle(int nType, SyncListener listener)
    {
        Bundle bundle = new Bundle();
        WorkgroupParcelable info = new WorkgroupParcelable(nType, null);
        info.mainCallback = listener;
            info.nIntentType = nType;
        bundle.putParcelable("bundle", info);
        return bundle;
    }

    /**
     * Below API 23, permissions are granted at install, so nothing is asked. Only permissions not
     * yet granted are requested, together, under request code 2.
     */
    private void AudioPermission()
    {
        int permissionCheck = 0;
        Log.d(".........", String.format("AudioPermission %d",permissionCheck));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        ArrayList<String> permissions = new ArrayList<String>();
        permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if( permissionCheck !=  PackageManager.PERMISSION_GRANTED )
            permissions.add(Manifest.permission.RECORD_AUDIO);

        permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionCheck !=  PackageManager.PERMISSION_GRANTED )
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if( permissions.size() > 0 ) {
            final int REQUEST_CODE_ASK_PERMISSIONS = 2;
            Log.d("........", String.format("PermissionPolicy -> (%d)", REQUEST_CODE_ASK_PERMISSIONS));
            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_PERMISSIONS);
        }
        Log.d(".........", String.format("AudioPermission %d",permissions.size()));

    }

    /**
     * Both callbacks are empty, so connection and record events passed to the fragment have no
     * effect in this activity.
     */
    SyncListener restInterface = new SyncListener() {
        @Override
        public void connectStatus(int connStatus, int orgPort) {

        }

        @Override
        public void ResponseRecord(SyncRecord record, int staus) {

        }
    };

    private void ShowcaseOverlay( android.view.View view)
    {
        bShowcaseView = false;
    }

    /**
     * replace swaps out whatever is in content_frame. The commit runs asynchronously, so the
     * fragment's views do not exist yet when this returns.
     */
    private void contentInitial() {
        localFragment = new net.velrirel.framework.withnote.BulletinListFragment2();
        Bundle bundle = GetBundle(nIntentType,restInterface);
        localFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, localFragment);
        transaction.commit();
    }

    /**
     * Only RESULT_OK is handled. Code 23 with data is handed to the fragment. Code 20 copies the
     * returned extras into a new result and finishes this activity, passing the choice on to its
     * own caller.
     */
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        Log.d("********", String.format("** RECORD SYNC ...onActivityResult GENERAL %d %d %d %d",resultCode, AppCompatActivity.RESULT_OK, requestCode, 23 ));
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (data != null && requestCode == 23)
            {
                localFragment.resultBulletin(data);
            }
            else if( requestCode == 20 ) {
                Intent returnIntent = new Intent();
                returnIntent.putExtras(data.getExtras());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored activity is checked; a fresh launch always proceeds even if the flag is
        // false.
        if( savedInstanceState != null ) {
            if (!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }
        }
        setContentView(R.layout.with_local_board_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The global image loader is set up before the fragment is created.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));

        nIntentType = getIntent().getIntExtra("TYPE",0);
        contentLinearLayout = (android.widget.LinearLayout)findViewById(R.id.content_frame);

        // The fragment is set up before the permission request, so the list appears while the
        // dialog is showing.
        contentInitial();
        AudioPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.local_content_menu, menu);
        super.onCreateOptionsMenu(menu);
        _menu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_add) {
            // The add action is handed entirely to the fragment.
            localFragment.CreateLocalNavigator();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches AudioPermission. The first denied permission triggers the rationale
        // helper and stops checking; if all are granted, nothing happens.
        switch (requestCode) {
            case 2:{
                for( int i = 0; i < grantResults.length; i++ ) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtils.shouldShowRequestPermissionRationale(LocalDrawingActivity.this);
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
