/*
 * Shows a form for one postal address and sends the user's changes to CommonVariables.RestDataSync
 * under ContactField.ADDRESS. onCreate builds the fields and the type spinner, then loads the
 * address that RestDataSync holds and shows it. Save builds a fresh PostalAddress from the fields
 * and passes it on: as a create when nothing was loaded, as an update when the type or any text
 * differs, and not at all otherwise. Delete asks for confirmation first. m_nCodeType carries the
 * chosen type code between the spinner, setProperty and getComponent.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;
import app.util.SyncAction;
import activesync.contacts.PostalAddress;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class AddressEditor extends AppCompatActivity   {
	/**
	 * The address loaded in onCreate. When it is null, saveComponent sends a create instead of an
	 * update, and it is the object deleteComponent passes on.
	 */
	PostalAddress addrComponent;

	/**
	 * Menu item ids, matched against the selected item in onOptionsItemSelected.
	 */
	private final int MENU_SAVE_ITEM   = Menu.FIRST;
	private final int MENU_DELETE_ITEM = Menu.FIRST + 1;

	/**
	 * Code of the selected address type, not its spinner row. setProperty and the spinner listener
	 * write it, and getComponent reads it; it is 0 until either has run.
	 */
	private int     m_nCodeType;

	/**
	 * Only the positive button sends the loaded address with SYNC_DELETE and closes with
	 * RESULT_OK. Cancel just dismisses the dialog and leaves the editor open.
	 */
	private void deleteComponent() {
		new AlertDialog.Builder(AddressEditor.this).setTitle(getString(R.string.MSG_WARING_TITLE))
				.setMessage(getString(R.string.MSG_ADDRESS_DELETE_QUSTION))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						GlobalVelrirel		application = (GlobalVelrirel)AddressEditor.this.getApplicationContext();
						CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS,
																	SyncAction.SYNC_DELETE,
																	addrComponent);
							setResult(RESULT_OK, null);
							finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
	}

	private TitleTextEdit stateEdit, cityEdit, streetEdit, postalEdit, countryEdit;
	private TitleSpinner  typeSpinner;

	/**
	 * Must run after setContentView. The type spinner gets its rows and listener here, so that
	 * displayRecord can select a row in it afterwards.
	 */
	private void displayInit() {


		stateEdit   = (TitleTextEdit)findViewById(R.id.state_edit);
		stateEdit.setTitle(getString(R.string.ADDRSTATE_TITLE));

		cityEdit   = (TitleTextEdit)findViewById(R.id.city_edit);
		cityEdit.setTitle(getString(R.string.ADDRCITY_TITLE));

		streetEdit = (TitleTextEdit)findViewById(R.id.street_edit);
		streetEdit.setTitle(getString(R.string.ADDRSTREET_TITLE));

		postalEdit = (TitleTextEdit)findViewById(R.id.postal_edit);
		postalEdit.setTitle(getString(R.string.POSTALCODE_TITLE));

		countryEdit = (TitleTextEdit)findViewById(R.id.country_edit);
		countryEdit.setTitle(getString(R.string.COUNTRY_TITLE));

		typeSpinner = (TitleSpinner)findViewById(R.id.type_spinner);
		typeSpinner.setTitle(getString(R.string.ADDRTYPE_TITLE));
		setRecordSpinner(typeSpinner.getSpinner());
	}

	/**
	 * A null address leaves every field blank, as for a new address.
	 */
	private void displayRecord(PostalAddress addrComponent) {
		if(addrComponent == null) return;

		stateEdit.setContent(addrComponent.state);
		cityEdit.setContent(addrComponent.city);
		streetEdit.setContent(addrComponent.street);
		postalEdit.setContent(addrComponent.postalCode);
		countryEdit.setContent(addrComponent.country);
		setProperty(ContactField.ADDRESS, addrComponent.type, typeSpinner.getSpinner());
	}

	/**
	 * Reloads the ADDRESS code table on every call and maps a shown type name back to its code
	 * value.
	 */
	private int getProperty(ContactField ContactTypes, String CodeName) {
		CodeTable		codeTable;

		codeTable = new CodeTable();
		codeTable.GetRecords(this, ContactTypes);
		return codeTable.GetValue(CodeName);
	}

	private void saveComponent()
	{
		PostalAddress	record = getComponent();

		// Nothing was loaded, so the form describes a new address.
		if(addrComponent == null) {
			GlobalVelrirel	application = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS,
														SyncAction.SYNC_CREATE,
														record);
		}
		else if(record.type             != addrComponent.type ||
					record.state.compareTo(addrComponent.state) != 0 ||
					record.city.compareTo(addrComponent.city) != 0 ||
					record.street.compareTo(addrComponent.street) != 0 ||
					record.country.compareTo(addrComponent.country) != 0 ||
					record.postalCode.compareTo(addrComponent.postalCode) != 0)
		{
			// Reached only when the type code differs or any text field differs by an exact,
			// case-sensitive compareTo.
			GlobalVelrirel	application = (GlobalVelrirel)getApplicationContext();
			CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS,
														SyncAction.SYNC_UPDATE,
														record);
		}
		// RESULT_OK is set even when no change was found and nothing was sent.
		setResult(RESULT_OK, null);
		finish();
	}

    /**
     * Looks up the spinner row for a type code and selects it. It also stores the code in
     * m_nCodeType directly, so getComponent has the code even if the selection listener has not
     * fired. Always returns true.
     */
    private boolean setProperty(ContactField contactTypes, int code, Spinner spinner) {
    	CodeTable		codeTable;
		boolean		retValue = true;
		int			position;

		codeTable = new CodeTable();
		codeTable.GetRecords(this, contactTypes);

		position = codeTable.GetPosition(code);

		spinner.setSelection(position);
		m_nCodeType = code;
		return retValue;
    }

    /**
     * The rows come from the ADDRESS code table's string array. The listener turns the selected
     * row's text back into a code, so it relies on each shown name mapping to one code.
     */
    private void setRecordSpinner(Spinner spinner) {
    	CodeTable		codeTable;
		ArrayAdapter<String>	adapter;

		spinner.setPrompt(getString(R.string.ADDRTYPE_TITLE));
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
					{
						Object	items = arg0.getItemAtPosition(arg2);

						m_nCodeType = getProperty(ContactField.ADDRESS, items.toString());
					}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		codeTable = new CodeTable();
		codeTable.GetRecords(this, ContactField.ADDRESS);

		adapter =
				new ArrayAdapter<String>(this,
										 android.R.layout.simple_spinner_item,
										 codeTable.GetStringArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Builds a new object rather than changing addrComponent, so saveComponent can still compare
	 * against the original values.
	 */
	public PostalAddress getComponent() {
		PostalAddress	addrComponent;

		addrComponent = new PostalAddress();
		addrComponent.type       = m_nCodeType;
		addrComponent.state      = stateEdit.getText();
		addrComponent.city       = cityEdit.getText();
		addrComponent.street     = streetEdit.getText();
		addrComponent.country    = countryEdit.getText();
		addrComponent.postalCode = postalEdit.getText();

		return addrComponent;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the activity is recreated from saved state while IsApplicationLoaded is false, it
		// closes before building the layout or reading shared data.
		if(savedInstanceState != null && CommonVariables.IsApplicationLoaded == false)
		{
			finish();
			return;
		}
		setContentView(R.layout.with_contact_address_edit_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		displayInit();

		GlobalVelrirel	application = (GlobalVelrirel)getApplicationContext();
		// A null result leaves the form blank and makes the next save a create.
		addrComponent = (PostalAddress)CommonVariables.RestDataSync.GetObject(ContactField.ADDRESS);
		displayRecord(addrComponent);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a save item titled "Check" and a delete item. Both are shown in the action bar when
        // there is room.
        MenuItem	menuItem = menu.add(0, MENU_SAVE_ITEM, 0, "Check");
        			menuItem.setIcon(R.drawable.ic_action_accept);
        			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem = menu.add(0, MENU_DELETE_ITEM, 0, "Delete");
        			menuItem.setIcon(R.drawable.ic_action_discard);
        			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus)
		{
			GlobalVelrirel	globalWarbox = (GlobalVelrirel)getApplicationContext();
			if(StringUtils.isEmpty(CommonVariables.m_szNickName))
			{
			}
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the activity without setting a result or saving.
		int		itemId = item.getItemId();

		switch(itemId) {
			case MENU_SAVE_ITEM: saveComponent(); return true;
			case MENU_DELETE_ITEM: deleteComponent(); return true;
			case android.R.id.home: finish(); return true;
			default: break;
		}
		return super.onOptionsItemSelected(item);
	}   	
}
