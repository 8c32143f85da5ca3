/*
 * Edits one free-text memo that is exchanged through CommonVariables.RestDataSync under
 * ContactField.MEETING. onCreate reads the current string and shows it in a multi-line field, with
 * the keyboard requested at once. Save posts the text as SYNC_UPDATE. Trash posts SYNC_UPDATE with
 * an empty string, so clearing the memo is an update rather than a delete. Both finish with
 * RESULT_OK, while the home button finishes without setting a result.
 */
package net.velrirel.framework.Contact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncAction;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemoEditor extends AppCompatActivity {

    private TitleTextEdit memoEdit;
    private final int MENU_SAVE_ITEM = Menu.FIRST;
    private final int MENU_DELETE_ITEM = MENU_SAVE_ITEM + 1;
    ScrollView scrollView;

    /**
     * The memo is cleared by updating it to "" rather than by posting SYNC_DELETE.
     */
    private void deleteComponent() {
        GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
        CommonVariables.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_UPDATE, "");
        setResult(Activity.RESULT_OK,null);
        this.finish();
    }
    private void displayInit() {
        memoEdit  = (TitleTextEdit)this.findViewById(R.id.memo_edit);
        memoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        memoEdit.setTitle(getString(R.string.TITLE_CONTENT));
        // The input type is single-line text, and setSingleLine(false) afterwards lets the memo
        // span several lines.
        memoEdit.setSingleLine(false);

        // ADJUST_PAN pans the window instead of resizing it, which keeps the focused field visible
        // above the keyboard.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(memoEdit,0);

    }
    private void displayRecord(String  szValue) {
        if ( szValue == null )
            return;
        memoEdit.setContent(szValue);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed when the application flag is unset. A fresh launch always
        // continues.
        if ((savedInstanceState != null) && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
        setContentView(R.layout.with_memo_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollView = (ScrollView)this.findViewById(R.id.scrollview);

        displayInit();
        GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
        // The stored object is cast to String. A null value leaves the field empty.
        String szValue = (String) CommonVariables.RestDataSync.GetObject(ContactField.MEETING);
        displayRecord(szValue);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE_ITEM, Menu.NONE, "Trash")
                .setIcon(R.drawable.ic_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_SAVE_ITEM, Menu.NONE, "Save")
                .setIcon(R.drawable.ic_action_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        switch (menuId) {
            case MENU_SAVE_ITEM:
                saveComponent();
                return true;
            case MENU_DELETE_ITEM:
                deleteComponent();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    /**
     * Unlike the email editor, this posts SYNC_UPDATE on every save, even when the text is
     * unchanged.
     */
    private void saveComponent() {
        String  szValue =  memoEdit.getText();
        GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
        CommonVariables.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_UPDATE, szValue);
        setResult(Activity.RESULT_OK,null);
        this.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {

            GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
            if (StringUtils.isEmpty(CommonVariables.m_szNickName)) {
            }
        }
    }
}
