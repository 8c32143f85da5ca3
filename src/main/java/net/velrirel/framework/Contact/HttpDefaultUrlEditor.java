package net.velrirel.framework.Contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class HttpDefaultUrlEditor extends AppCompatActivity
{
    /**
     * This is the URL as received, and it is the baseline for both save and delete. It is null
     * when the caller passed no "Url" extra.
     */
    private String szConnectUrl;
    private TextView mTitleView;
    private EditText mEditText;
    private final int MENU_SAVE_ITEM = Menu.FIRST;
    private final int MENU_DELETE_ITEM = MENU_SAVE_ITEM + 1;

    /**
     * A result is set only when the original does not already count as empty. Otherwise the screen
     * just finishes, and the caller receives no data.
     */
    private void deleteComponent() {
        if ( !StringUtils.isEqualOrBothEmpty(szConnectUrl,"")) {
            Intent data = new Intent();
            data.putExtra("Url",   "" );
            this.setResult(Activity.RESULT_OK,data);
        }
        this.finish();

    }
    private void displayInit() {
        mTitleView  = (TextView)this.findViewById(R.id.title);
        mEditText  = (EditText)this.findViewById(R.id.edit);

        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mEditText.setPrivateImeOptions("defaultInputmode=english;");
        mTitleView.setText(getString(R.string.CONNECT_URL_TITLE));
        // The hint is shown only while the field is empty, for example when no URL was passed in.
        mEditText.setHint(getString(R.string.USER_REST_CONNECT_SETTING));

    }
    private void displayRecord(String szUrl) {
        if ( szUrl == null )
            return;
        mEditText.setText(szUrl);

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((savedInstanceState != null) && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
        setContentView(R.layout.with_url_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        displayInit();
        // A missing extra gives null, and displayRecord then leaves the field empty.
        szConnectUrl = getIntent().getStringExtra("Url");
        displayRecord(szConnectUrl);
     }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is added before Save, which sets their order on the action bar.
        menu.add(Menu.NONE, MENU_DELETE_ITEM, Menu.NONE, "Delete")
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
        switch(menuId){
            case MENU_SAVE_ITEM    : saveComponent(); return true;
            case MENU_DELETE_ITEM  : deleteComponent(); return true;
            case android.R.id.home:
                finish();
                return true;
            default: return super.onOptionsItemSelected(menuItem);
        }
    }

    private void saveComponent() {
        String  szValue =  mEditText.getText().toString();
        // Blank input skips both the prefixing and the validation. An empty value can then be
        // returned, which clears a URL that was set before.
        if ( !StringUtils.isBlank(szValue)) {
            final String HTTP_PREFIX_TAG1 ="http://";
            final String HTTPS_PREFIX_TAG2 ="https://";
            if (!szValue.contains(HTTP_PREFIX_TAG1) && !szValue.contains(HTTPS_PREFIX_TAG2)) {
                szValue=String.format("http://%s",szValue);
                // The prefixed text is written back into the field, so the user sees it if
                // validation fails.
                mEditText.setText ( szValue);
            }
            if( !StringUtils.isValidWebUrl(szValue) ) {
                AlertDialog diaglog = new AlertDialog.Builder(this)
                        .setTitle(R.string.warning_title)
                        .setMessage(getString(R.string.NEED_CONNECTURL_MESSAGE))
                        .setPositiveButton(R.string.confirm_title,	null).show();
                // When the URL is invalid, the screen stays open and no result is set.
                return;
            }
        }

        // Only a changed value is returned. Saving an unchanged URL finishes without a result.
        if ( !StringUtils.isEqualOrBothEmpty(szConnectUrl,szValue) ) {

            Intent data = new Intent();
            data.putExtra("Url",   szValue );
            this.setResult(Activity.RESULT_OK,data);
        }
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
