/*
 * Activity that edits one phone entry held in the application's RestDataSync store. onCreate reads
 * the current entry from the store and shows it in a text field and a type spinner. The Save and
 * Delete menu actions write a create, update or delete request back to the store and then finish
 * with RESULT_OK. The spinner rows and the numeric type codes both come from a CodeTable loaded
 * for ContactField.PHONE, and m_nCodeType carries the chosen code into the entry that is saved.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import activesync.contacts.PhoneEntry;
import app.util.StringUtils;
import app.util.SyncAction;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class PhoneEditor  extends AppCompatActivity
{
	/**
	 * Entry read from the store in onCreate. A null value means a new phone, so saveComponent
	 * sends a create instead of an update.
	 */
	PhoneEntry phoneComponent;

	private TitleTextEdit phoneEdit;
	private TitleSpinner  typeSpinner;

	/**
	 * Type code of the current spinner choice. setProperty sets it when a record is shown and the
	 * spinner listener sets it when the user picks a row; getComponent copies it into the saved
	 * entry. It stays 0 until either of them runs.
	 */
	private int m_nCodeType;

	private final int MENU_SAVE_ITEM = 1;
	private final int MENU_DELETE_ITEM = 2;

	private void deleteComponent()
	{
		// The delete request is sent only after the user confirms; Cancel leaves the activity open
		// and the store unchanged.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.MSG_WARING_TITLE))
		.setMessage(getString(R.string.MSG_PHONE_DELETE_QUSTION))
		.setPositiveButton(getString(R.string.confirm_title),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
				// Sends the entry as it was loaded, not the edited fields.
				ware.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_DELETE, phoneComponent);
		        setResult(RESULT_OK, null);
		        finish();
			}
		})
		.setNegativeButton(getString(R.string.cancel_title),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				// Nothing to proccess
			}
		})
		.show();
	}
	
	private void displayInit()
	{
		phoneEdit = (TitleTextEdit) findViewById(R.id.phone_edit);
		phoneEdit.setTitle(getString(R.string.PHONE_TITLE));
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

		// The spinner gets its adapter and listener here, before displayRecord selects the stored
		// type.
		typeSpinner = (TitleSpinner) findViewById(R.id.type_spinner);
		typeSpinner.setTitle(getString(R.string.PHONETYPE_TITLE));
		setRecordSpinner(typeSpinner.getSpinner());
	}

	// Display phone number and type of the given entry
	private void displayRecord(PhoneEntry component)
	{
		if (component == null) {
			return;
		}

		phoneEdit.setContent(component.value);
		// Selecting the stored row also sets m_nCodeType, so saving without touching the spinner
		// keeps the original type.
		setProperty(ContactField.PHONE, component.type, typeSpinner.getSpinner());
	}

	private PhoneEntry getComponent()
	{
		// Builds a new entry from the widgets and leaves phoneComponent untouched, so
		// saveComponent can compare the two.
		PhoneEntry component = new PhoneEntry();

		component.type = m_nCodeType;
		component.value = phoneEdit.getText();
	
		return component;
	}

	// Get value using code name for specified function code
	private int getProperty(ContactField dataType, String data)
	{
		// Loads the PHONE code table and maps a row's display text back to its numeric code. It
		// runs on every spinner selection, so the table is reloaded each time.
		CodeTable codeTable = new CodeTable();
		codeTable.GetRecords(this, dataType);
		return codeTable.GetValue(data);
	}

	private void saveComponent()
	{
		PhoneEntry component = getComponent();
		
		if (phoneComponent == null) {
			GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
			ware.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_CREATE, component);
			
		} else if (component.type != phoneComponent.type || component.value.compareTo(phoneComponent.value) != 0) {
			GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
			ware.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_UPDATE, component);
		}
		
		setResult(RESULT_OK, null);
		finish();
	}

	// Set selected index for specified function code with code name
	private boolean setProperty(ContactField dataType, int data, Spinner spinner)
	{
		CodeTable codeTable = new CodeTable();
		codeTable.GetRecords(this, dataType);
		// GetPosition turns the code into an adapter index. It relies on the same PHONE table
		// ordering that setRecordSpinner used to fill the adapter.
		spinner.setSelection(codeTable.GetPosition(data));

		m_nCodeType = data;
		return true;
	}
	
	private void setRecordSpinner(Spinner spinner)
	{
		spinner.setPrompt(getString(R.string.PHONE_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Object item = arg0.getItemAtPosition(arg2);
				// Converts the chosen row's text back to its code, because the adapter holds only
				// display strings.
				m_nCodeType = getProperty(ContactField.PHONE, item.toString());
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				// Nothing to proccess
			}
		});

        // The spinner rows are the display strings of the same PHONE code table that getProperty
        // and setProperty use for lookups.
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this,  ContactField.PHONE);
        String [] recordArray = codeTable.GetStringArray();
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, recordArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state while
        // CommonVariables.IsApplicationLoaded is false, it closes at once instead of reading the
        // shared store.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
		
        setContentView(R.layout.with_contact_phone_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before displayRecord, which writes into the widgets that displayInit looks up.
		displayInit();
		
		GlobalVelrirel ware = (GlobalVelrirel) getApplicationContext();
		phoneComponent = (PhoneEntry) ware.RestDataSync.GetObject(ContactField.PHONE);
		displayRecord(phoneComponent);        
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids MENU_SAVE_ITEM and MENU_DELETE_ITEM are routed back in onOptionsItemSelected.
		menu.add(0, MENU_SAVE_ITEM, 0, "Check").setIcon(R.drawable.ic_action_tick).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_DELETE_ITEM, 0, "Delete").setIcon(R.drawable.ic_action_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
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

	        // The Up button leaves without saving and without setting a result.
	        case android.R.id.home:
	            {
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
