/*
 * Hosts VideoMakeOptionFragment in content_frame and adds a "Check" action item next to the home
 * button. Both the Check item and the home button simply finish the activity without setting a
 * result.
 */
package net.velrirel.framework.withnote;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import net.velrirel.story.recorder.R;

public class VideoMakerOptionActivity extends AppCompatActivity {
  /**
   * Menu.FIRST is used as the item id, which lets onOptionsItemSelected tell the Check item apart
   * from android.R.id.home.
   */
  private final int MENU_SAVE_ITEM = Menu.FIRST;
  private VideoMakeOptionFragment optionFragment;

  private void contentInitial() {
    optionFragment = new VideoMakeOptionFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.content_frame, optionFragment);
    transaction.commit();
  }

  private void finishAndCheck() {
    finish();
  }

  private void saveConfirm() {
    finish();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restore while the application's shared state is not loaded closes the screen before any
    // layout is set.
    if (savedInstanceState != null && !net.velrirel.framework.CommonVariables.IsApplicationLoaded) {
      finish();
      return;
    }
    setContentView(R.layout.with_default_frame_layout);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    contentInitial();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    menu.add(Menu.NONE, MENU_SAVE_ITEM, Menu.NONE, "Check")
        .setIcon(R.drawable.fs_button_apply_siid)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case MENU_SAVE_ITEM:
        saveConfirm();
        return true;
      case android.R.id.home:
        finishAndCheck();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
