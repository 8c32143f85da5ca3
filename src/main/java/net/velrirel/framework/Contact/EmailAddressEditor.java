/*
 * Edits a single email entry, consisting of an address and a type code, that is exchanged through
 * CommonVariables.RestDataSync under ContactField.EMAIL. onCreate builds the views and the type
 * spinner from a CodeTable, then shows whatever entry GetObject returns, where null stands for a
 * new entry. The chosen type is kept as a code in m_nCodeType, set both when a record is shown and
 * by the spinner's listener. Save compares the edited entry with the original and posts a create,
 * an update or nothing. Delete asks for confirmation and then posts the original entry. Both
 * finish with RESULT_OK and no data.
 */
package net.velrirel.framework.Contact;

import android.app.Activity;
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

import app.util.StringUtils;
import app.util.SyncAction;
import activesync.contacts.PhoneEntry;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class EmailAddressEditor extends AppCompatActivity {

    /**
     * This is the entry as loaded, and it is the baseline for saveComponent. Null means the screen
     * is creating a new entry.
     */
    PhoneEntry emailComponent;
    /**
     * This holds a type code from the CodeTable, not a spinner position. getComponent copies it
     * into the saved entry.
     */
    private int m_nCodeType;

    private TitleTextEdit emailEdit;
    private TitleSpinner typeSpinner;
    private final int MENU_SAVE_ITEM = Menu.FIRST;
    private final int MENU_DELETE_ITEM = MENU_SAVE_ITEM + 1;

    /**
     * Nothing happens until the positive button is pressed. Delete posts emailComponent, the entry
     * as loaded rather than the edited fields. Cancel leaves the screen open.
     */
    private void deleteComponent() {

        AlertDialog diaglog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.MSG_WARING_TITLE))
                .setMessage(getString(R.string.MSG_EMAIL_DELETE_QUSTION))
                .setPositiveButton(getString(R.string.confirm_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
                                CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_DELETE, emailComponent);
                                EmailAddressEditor.this.setResult(Activity.RESULT_OK,null);
                                EmailAddressEditor.this.finish();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }
    private void displayInit() {
        emailEdit  = (TitleTextEdit)this.findViewById(R.id.email_edit);
        emailEdit.setTitle(getString(R.string.EMAIL_TITLE));
        // The combined flags request an email-address keyboard with suggestions turned off.
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        emailEdit.setPrivateImeOptions("defaultInputmode=english;");


        typeSpinner = (TitleSpinner)this.findViewById(R.id.type_spinner);
        typeSpinner.setTitle(getString(R.string.EMAILTYPE_TITLE));
        // The spinner's adapter must be set here before displayRecord runs, because setProperty
        // selects a position in that adapter.
        setRecordSpinner(typeSpinner.getSpinner());

    }
    /**
     * A null record leaves the address empty and the spinner on its initial item.
     */
    private void displayRecord(PhoneEntry  rec) {
        if ( rec == null )
            return;
        emailEdit.setContent(rec.value);
        setProperty(ContactField.EMAIL,rec.type, typeSpinner.getSpinner());

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        setContentView(R.layout.with_contact_email_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The views must be found first, because displayRecord writes into them.
        displayInit();

        GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
        emailComponent = (PhoneEntry) CommonVariables.RestDataSync.GetObject(ContactField.EMAIL);
        displayRecord(emailComponent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE_ITEM, Menu.NONE, "Check")
                .setIcon(R.drawable.ic_action_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_DELETE_ITEM, Menu.NONE, "Delete")
                .setIcon(R.drawable.ic_action_delete)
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
    /**
     * A new entry is built from the current screen. The type comes from m_nCodeType, not from
     * reading the spinner again.
     */
    private PhoneEntry getComponent() {
        PhoneEntry value = new PhoneEntry();

        value.type =  m_nCodeType;
        value.value =  emailEdit.getText();
        return value;
    }
    /**
     * The code table is loaded again on every call, and the label is mapped back to its code.
     */
    private int getProperty(ContactField dataType,String szName)  {
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, dataType);
        return  codeTable.GetValue(szName);
    }
    /**
     * There are three cases. With no original, CREATE is posted. If the type or text differs,
     * UPDATE is posted. If both match, nothing is posted. For example, an original of type 2 "a@b"
     * edited to type 2 "a@c" gives a nonzero compareTo, so UPDATE is posted.
     */
    private void saveComponent() {
        PhoneEntry   rec = getComponent();
        if ( emailComponent == null )  {
            GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
            CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_CREATE, rec);
        }
        else if ( ( rec.type != emailComponent.type ) || ( rec.value.compareTo(emailComponent.value) != 0 ) ) {
            GlobalVelrirel app = (GlobalVelrirel)getApplicationContext();
            CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_UPDATE, rec);
        }

        // RESULT_OK is set even when nothing was posted because the entry was unchanged.
        this.setResult(Activity.RESULT_OK,null);
        this.finish();
    }
    /**
     * The code is mapped to its spinner position. m_nCodeType is also set directly, so it holds
     * the record's code before the spinner listener runs. The method always returns true.
     */
    private boolean setProperty(ContactField dataType,int codeType, Spinner spinner) {
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, dataType);
        spinner.setSelection(codeTable.GetPosition(codeType));
        m_nCodeType=codeType;
        return true;

    }
    /**
     * The spinner lists the labels from the EMAIL code table. The listener turns the selected
     * label back into a code, so the label is the only link between a spinner row and its code.
     */
    private void setRecordSpinner(Spinner spinner) {
        spinner.setPrompt(getString(R.string.EMAIL_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Each change of selection reloads the code table through getProperty.
                m_nCodeType=getProperty(ContactField.EMAIL,item.toString());
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        CodeTable codeTable = new CodeTable();
        codeTable.GetRecords(this, ContactField.EMAIL);
        String[] list= codeTable.GetStringArray();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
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
