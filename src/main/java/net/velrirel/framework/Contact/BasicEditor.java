/*
 * Shows a form for the name and organisation fields of the Contact that
 * CommonVariables.RestDataSync holds under ContactField.FULLNAME. The full name is picked from a
 * spinner whose rows SetFullName builds from the family and first names in three formats, plus the
 * stored full name when it matches none of them. Each name field rebuilds those rows when it loses
 * focus. Save writes the fields back into the same Contact object and sends it with SYNC_UPDATE,
 * then closes with RESULT_OK. m_szFullName tracks the chosen full name across these steps.
 */
package net.velrirel.framework.Contact;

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
import activesync.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class BasicEditor extends AppCompatActivity  {
	/**
	 * The contact loaded in onCreate. saveComponent writes into this same object rather than into
	 * a copy.
	 */
	Contact		m_record;
	/**
	 * Starts as the record's full name and is replaced by the spinner text on each selection.
	 * saveComponent recomputes it.
	 */
	private String		m_szFullName;

	private final int MENU_SAVE_ITEM   = Menu.FIRST + 0;
	private final int MENU_DELETE_ITEM = Menu.FIRST + 1;

	private TitleTextEdit familynameEdit, firstnameEdit, middlenameEdit,
		                     companyEdit, teamEdit, roleEdit, titleEdit;
	private TitleSpinner fullnameSpinner;

	/**
	 * Returns the full name for the selected row. While a name is set, rows 0 to 2 are rebuilt from the current family
	 * and first names, so edits made since the list was built are picked up. Any other row returns
	 * its shown text. Example with family "F" and first "G": row 0 gives "FG", row 1 "F G", row 2
	 * "G F".
	 */
	private String GetFullName(Spinner spinner) {
		String	fullName = null;
		int		position = -1;

		// getChildCount counts the spinner's child views, not its adapter rows. With no child
		// views, position stays -1 and the method returns null.
		if(spinner.getChildCount() > 0) {
			if((position = spinner.getSelectedItemPosition()) >= 0) {
				Object		items = spinner.getItemAtPosition(position);
				fullName = items.toString();
			}
		}
		// When both names are empty, the shown row text is returned unchanged. Rows 3 and up, such
		// as a kept custom name, also fall through to their shown text.
		if(familynameEdit.getText().length() > 0 || firstnameEdit.getText().length() > 0) switch(position) {
		case 0:    fullName = String.format("%s%s",familynameEdit.getText(),firstnameEdit.getText()); break;
		case 1:    fullName = String.format("%s %s",familynameEdit.getText(),firstnameEdit.getText()); break;
		case 2:    fullName = String.format("%s %s",firstnameEdit.getText(), familynameEdit.getText()); break;
		default: break;
		}
		return fullName;
	}

	private void displayInit() {

		familynameEdit   = (TitleTextEdit)findViewById(R.id.familyname_edit);
		familynameEdit.setTitle(getString(R.string.FAMILYNAME_TITLE));

		firstnameEdit = (TitleTextEdit)findViewById(R.id.firstname_edit);
		firstnameEdit.setTitle(getString(R.string.FIRSTNAME_TITLE));

		middlenameEdit = (TitleTextEdit)findViewById(R.id.middlename_edit);
		middlenameEdit.setTitle(getString(R.string.MIDDLENAME_TITLE));

		fullnameSpinner = (TitleSpinner)findViewById(R.id.fullname_spinner);
		fullnameSpinner.setTitle(getString(R.string.FULLNAME_TITLE));
		setRecordSpinner(fullnameSpinner.getSpinner());

		companyEdit = (TitleTextEdit)findViewById(R.id.company_edit);
		companyEdit.setTitle(getString(R.string.COMPANY_TITLE));

		teamEdit = (TitleTextEdit)findViewById(R.id.team_edit);
		teamEdit.setTitle(getString(R.string.CONTACT_TEAM_TITLE));

		roleEdit = (TitleTextEdit)findViewById(R.id.role_edit);
		roleEdit.setTitle(getString(R.string.CONTACT_ROLE_TITLE));

		titleEdit = (TitleTextEdit)findViewById(R.id.title_edit);
		titleEdit.setTitle(getString(R.string.CONTACT_TITLE_TITLE));
	}

	/**
	 * A null record leaves the form blank and attaches no focus listeners. Each name field passes
	 * the current selection to SetFullName on losing focus. Example: with "G F" selected and the
	 * family name changed to "H", the rows become "HG", "H G" and "G H", and "G F" is kept as a
	 * fourth, selected row.
	 */
	private void displayRecord(Contact record) {
		if(record == null) return;

		familynameEdit.setContent(record.lastName);
		familynameEdit.getEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean arg1) {
						if(arg1 == false) {
							Spinner		fullNameSpinner;

							fullNameSpinner = fullnameSpinner.getSpinner();
							SetFullName(fullNameSpinner.getSelectedItem() == null ? "" : fullNameSpinner.getSelectedItem().toString(), fullNameSpinner);
						}
					}
		});
		firstnameEdit.setContent(record.firstName);
		firstnameEdit.getEditText().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean arg1) {
						if(arg1 == false) {
							Spinner		fullNameSpinner;

							fullNameSpinner = fullnameSpinner.getSpinner();
							SetFullName(fullNameSpinner.getSelectedItem() == null ? "" : fullNameSpinner.getSelectedItem().toString(), fullNameSpinner);
						}
					}
		});
		middlenameEdit.setContent(record.middleName);
		companyEdit.setContent(record.company);
		teamEdit.setContent(record.team);
		roleEdit.setContent(record.role);
		titleEdit.setContent(record.title);
		m_szFullName = record.fullName;
		// The listener is attached again here, and then the rows are built and the stored full
		// name is selected.
		setRecordSpinner(fullnameSpinner.getSpinner());
		SetFullName(m_szFullName, fullnameSpinner.getSpinner());
	}

	private void saveComponent()
	{
		m_record.lastName = familynameEdit.getText();
		m_record.firstName = firstnameEdit.getText();
		m_record.middleName = middlenameEdit.getText();
		// With no full name known, the family and first names are joined with no space, skipping
		// empty ones. For example, "F" and "G" give "FG", and two empty names give "".
		if(StringUtils.isEmpty(m_szFullName)) {
			m_szFullName = "";
			if(StringUtils.isEmpty(m_record.lastName) == false) m_szFullName += m_record.lastName;
			if(StringUtils.isEmpty(m_record.firstName) == false) m_szFullName += m_record.firstName;
		}
		else {
			// Recomputes the name from the selected row using the current family and first names,
			// so name edits carry into rows 0 to 2.
			m_szFullName = GetFullName(fullnameSpinner.getSpinner());
		}
		m_record.fullName = m_szFullName;
		m_record.company = companyEdit.getText();
		m_record.team = teamEdit.getText();
		m_record.role = roleEdit.getText();
		m_record.title = titleEdit.getText();

		GlobalVelrirel	application = (GlobalVelrirel)getApplicationContext();
		// Always sent as an update, with the object received in onCreate.
		CommonVariables.RestDataSync.SetObject(ContactField.FULLNAME, SyncAction.SYNC_UPDATE, m_record);

		setResult(RESULT_OK, null);
		finish();
	}

    /**
     * Sets only the prompt and the listener. The rows are supplied later by SetFullName.
     */
    private void setRecordSpinner(Spinner spinner) {
		spinner.setPrompt(getString(R.string.FULLNAME_TITLE));
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
					{
						Object	items = arg0.getItemAtPosition(arg2);
						m_szFullName = items.toString();
					}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

/**
 * Builds the spinner rows and selects the row equal to fullName. If two generated rows are equal,
 * the later one is chosen: family "A" and first "A" give "AA", "A A", "A A", and fullName "A A"
 * selects row 2. With both names and fullName empty, no adapter is set.
 */
public
void SetFullName(String fullName, Spinner spinner) {
	int						position = -1;
	String					familyName, firstName;
	List<String>			Items;
	String[]				aryItems;

		// Clears the old rows before the new list replaces them.
		if(spinner.getChildCount() > 0) spinner.setAdapter(null);
		Items = new ArrayList<String>();
		familyName = familynameEdit.getText();
		firstName = firstnameEdit.getText();
		if(familyName.length() > 0 || firstName.length() > 0) {
			Items.add(String.format("%s%s",familyName, firstName));
			Items.add(String.format("%s %s",familyName, firstName));
			Items.add(String.format("%s %s",firstName, familyName));
			for(int i = 0; i < Items.size(); i++) {
				if(Items.get(i).compareTo(fullName) == 0) position = i;
			}
		}
		// keep a full name that matches none of the generated formats
		if(position < 0 && fullName != null && fullName.length() > 0) {
			Items.add(fullName);
			position = Items.size() - 1;
		}

		if(Items.size() > 0) {
			aryItems = new String[Items.size()];
			aryItems = Items.toArray(aryItems);

			ArrayAdapter<String>	adapter;

			adapter =
					new ArrayAdapter<String>(this,
											 android.R.layout.simple_spinner_item,
											 aryItems);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// position is -1 only when the list has no row equal to fullName and fullName is
			// empty.
			if(position >= 0) spinner.setSelection(position);
		}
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
		setContentView(R.layout.with_contact_basic_edit_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		displayInit();

		GlobalVelrirel	application = (GlobalVelrirel)getApplicationContext();
		// The contact held under FULLNAME. If it is null, the form stays blank.
		m_record = (Contact)CommonVariables.RestDataSync.GetObject(ContactField.FULLNAME);
		displayRecord(m_record);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a save item is offered. This editor has no delete action.
        MenuItem menuItem = menu.add(0, MENU_SAVE_ITEM, 0, "Check");
        		menuItem.setIcon(R.drawable.ic_action_accept);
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
		// Home closes the activity without saving or setting a result.
		int		itemId = item.getItemId();

		switch(itemId) {
			case MENU_SAVE_ITEM: saveComponent(); return true;
			case android.R.id.home: finish(); return true;
			default: break;
		}
		return super.onOptionsItemSelected(item);
	}   	
}
