/*
 * Shows a VideoListFragment and connects it to this activity through a SyncListener carried in its
 * arguments. When the fragment reports connection status 0, a delayed task finds the home view and
 * passes it to ShowcaseOverlay. At startup the activity also initializes the shared ImageLoader
 * and asks for INTERNET permission when it is missing. A RESULT_OK with request code 24 either
 * starts a YouTube upload of the returned URI or passes the data to the fragment, depending on its
 * SyncType extra.
 */
package net.velrirel.framework.withnote;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;

import com.google.android.youtube.player.YouTubeIntents;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.story.recorder.R;

public class WithVideoActivity extends AppCompatActivity {
  private LinearLayout contentLinearLayout;
  private VideoListFragment videoFragment;
  private int nIntentType = 0;
  private Menu _menu;

  /**
   * Passed to the fragment inside the parcelable, so the fragment calls back here; record
   * responses are ignored.
   */
  SyncListener restInterface = new SyncListener() {
    @Override
    public void connectStatus(final int nStatus, final int nResult) {
      if (nStatus == 0) {
        ShowcaseDelay(100);
      }
    }

    @Override
    public void ResponseRecord(final SyncRecord record, final int nResult) {

    }
  };

  /**
   * Runtime requests apply only from API 23; earlier versions return at once. Permissions that are
   * still missing are requested together with request code 2.
   */
  private void AudioPermission() {
    Log.d(".........", String.format("AudioPermission %d", 0));
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    List<String> permissions = new ArrayList<String>();
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.INTERNET);
    }
    if (permissions.size() > 0) {
      Log.d("........", String.format("PermissionPolicy -> (%d)", 2));
      requestPermissions(permissions.toArray(new String[permissions.size()]), 2);
    }
    Log.d(".........", String.format("AudioPermission %d", permissions.size()));
  }

  /**
   * The parcelable is built with the type and a null second argument. The listener and the type
   * are then set on it directly and stored under the key "bundle".
   */
  private Bundle GetBundle(final int nIntentType, final SyncListener listener) {
    Bundle bundle = new Bundle();
    WorkgroupParcelable parcelable = new WorkgroupParcelable(nIntentType, null);
    parcelable.mainCallback = listener;
    parcelable.nIntentType = nIntentType;
    bundle.putParcelable("bundle", parcelable);
    return (bundle);
  }

  /**
   * Uses a Handler made on the calling thread, so the lookup runs there after nDelayed
   * milliseconds. At that point findViewById returns null if no view with the home id exists.
   */
  private void ShowcaseDelay(final int nDelayed) {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run() {
        View target = findViewById(android.R.id.home);
        ShowcaseOverlay(target);
      }
    }, nDelayed);
  }

  private void ShowcaseOverlay(final View target) {
  }

  private void contentInitial() {
    videoFragment = new VideoListFragment();
    // The fragment is always given intent type 0 here; the TYPE extra that onCreate stores in
    // nIntentType is not passed on.
    videoFragment.setArguments(GetBundle(0, restInterface));
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.content_frame, videoFragment);
    transaction.commit();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.d("********", String.format("**...onActivityResult GENERAL %d %d %d %d", resultCode, RESULT_OK, requestCode, 24));
    // Ignores results that are not OK or carry no data, and never calls super.
    if (resultCode == RESULT_OK && data != null) {
      if (requestCode == 24) {
        // A missing SyncType extra counts as SYNC_EXISTS, which sends the returned URI to the
        // YouTube upload intent; any other type goes to the fragment.
        int nType = data.getIntExtra("SyncType", SyncAction.SYNC_EXISTS.ordinal());
        if (nType == SyncAction.SYNC_EXISTS.ordinal()) {
          Log.d(".........", String.format("createUploadIntent : %s", data.getData()));
          startActivity(YouTubeIntents.createUploadIntent(this, data.getData()));
        } else {
          videoFragment.resultBulletin(data);
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration nConfig) {
    super.onConfigurationChanged(nConfig);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
      finish();
      return;
    }
    setContentView(R.layout.with_local_board_main);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The global ImageLoader is initialized with its default configuration before the fragment is
    // created and attached.
    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    nIntentType = getIntent().getIntExtra("TYPE", 0);
    contentLinearLayout = (LinearLayout) findViewById(R.id.content_frame);
    contentInitial();
    AudioPermission();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 2: {
        // Only request code 2, used by AudioPermission, is handled. The break ends the loop at the
        // first denied permission, so the rationale helper runs at most once per result.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.shouldShowRequestPermissionRationale(this);
            break;
          }
        }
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
