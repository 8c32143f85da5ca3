/*
 * Activity that edits a single website string held in the application's RestDataSync store.
 * onCreate reads the value stored under ContactField.INVITE into a URI text field. Both the Save
 * and Trash menu actions write under ContactField.MEETING as a SYNC_UPDATE and then finish with
 * RESULT_OK: Save writes the field text and Trash writes an empty string.
 */
package net.velrirel.framework.Contact;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncAction;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WebsiteEditor  extends AppCompatActivity
{
	private TitleTextEdit siteEdit;

	private final int MENU_SAVE_ITEM = 1;
	private final int MENU_DELETE_ITEM = 2;

	private void deleteComponent()
	{
		GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
		// Trash clears the value by updating it to an empty string rather than sending a delete
		// action, and it asks for no confirmation.
		ware.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_UPDATE, "");

        setResult(RESULT_OK, null);
        finish();
	}
	
	private void displayInit()
	{
		siteEdit = (TitleTextEdit) findViewById(R.id.website_edit);
		siteEdit.setTitle(getString(R.string.WEBSITE_TITLE));
		// Combines the text class with the URI variation so the keyboard offers address-friendly
		// keys.
		siteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		siteEdit.setPrivateImeOptions("defaultInputmode=english;");
	}

	// Display the given website address
	private void displayRecord(String component)
	{
		// When the store holds no value, the field is left empty.
		if (component == null) {
			return;
		}

		siteEdit.setContent(component);
	}

	private void saveComponent()
	{
		// Saves the text exactly as entered, including an empty string. Unlike the phone editor,
		// there is no check for changes, so an update is always sent.
		String component = siteEdit.getText();
		
		GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
		ware.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_UPDATE, component);
		
		setResult(RESULT_OK, null);
		finish();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes immediately when recreated from saved state before the application's shared data
        // is loaded.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
		
        setContentView(R.layout.with_contact_website_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		displayInit();
		
		GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
		String webSite = (String) ware.RestDataSync.GetObject(ContactField.INVITE);
		displayRecord(webSite);        
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Trash is added before Save, which sets their order in the action bar.
		menu.add(0, MENU_DELETE_ITEM, 0, "Trash").setIcon(R.drawable.ic_action_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_SAVE_ITEM, 0, "Save").setIcon(R.drawable.ic_action_tick).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
	        case MENU_SAVE_ITEM:
	            {
	            	saveComponent();
	            }
	            return true;
	
	        case MENU_DELETE_ITEM:
	            {
	            	deleteComponent();
	            }
	            return true;

	        case android.R.id.home:
	            {
	                // Up leaves without writing to the store or setting a result.
	                finish();
	            }
	            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
    {
    	if (!hasWindowFocus) return;

        GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
        StringUtils.isEmpty(CommonVariables.m_szNickName);
    }
}
