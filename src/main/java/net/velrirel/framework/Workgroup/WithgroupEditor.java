/*
 * Lets a user create a workgroup, view and edit one, delete it, and join or leave it, talking to
 * the server through sync clients whose results come back as Handler messages. onCreate decides
 * the mode: a server id from the intent starts a fetch whose record mAfterDown displays, a
 * positive local sequence loads the row from the app's workgroup table, and with neither the blank
 * creation form stays. Menu item 0 and the buttons lead through a confirmation dialog to one of
 * the Rest* or Member* requests, each of which records its SyncAction in m_nDataSync before
 * sending. The handlers store the returned status in m_nResultStatus, and when the request ends
 * resultMessage or resultRegistered read both fields to update the local table and call Finish,
 * which hands the record to CommonVariables.RestDataSync and closes with RESULT_OK.
 */
package net.velrirel.framework.Workgroup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.Base64Strings;
import app.util.FolderKey;
import app.util.MoveItemsSync;
import app.util.MoveRecord;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.PrivilegeLevel;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.folder.FolderMode;
import activesync.folder.FolderVisibility;
import activesync.folder.ServiceTypes;
import app.service.contact.FolderType;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.CodeSelectView;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.TitleWithIndicator;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WithgroupEditor extends AppCompatActivity {
    /**
     * Which request is in flight: SYNC_EXISTS after a fetch, CREATE, UPDATE or DELETE for edits to
     * the group, COPY or DELETE for joining or leaving; the result methods pick their message and
     * local-table action from it.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_NONE;
	/**
	 * Status of the last server reply, set by the handlers on a what 2 message; the result methods
	 * treat 1 as success, and each Rest* request resets it to 0 first.
	 */
	private int m_nResultStatus = 0;
	/**
	 * Colour read from the local table for an existing group and copied into the record on save;
	 * stays 0 for a new group until resultMessage assigns a default.
	 */
	private int m_nWorkgroupColor = 0;
	private boolean m_bLoad = false;
	/**
	 * Conference type taken from a loaded record or from the service-type spinner, and written
	 * back by setConferenceRecord.
	 */
	private int m_nConferenceType = 0;
	private int m_nServiceType = 0;
	/**
	 * Current FolderVisibility code as an ordinal, changed by the code-select dialog, the spinner
	 * or a loaded record's nAccessMode, and saved as nAccessMode by GetRecord.
	 */
	private int m_nServiceMode = FolderVisibility.Private.ordinal();
	private ContactsSyncer m_rest;
	private MoveItemsSync m_move;
    /**
     * Server id of the group shown; empty or null means a new group, and GetRecord uses this to
     * choose between copying the loaded key and making a new UID.
     */
    private String m_szServerId = null;
	/**
	 * Local table sequence from the launching record, 0 when opened by id alone; displayRecord
	 * copies it into the record and MemberUnregistered uses it to pick which local delete to run.
	 */
	private long m_nSequence = 0;
	/**
	 * Client of the request in flight; replaced on every Rest* call, and mAfterDown reads its
	 * status once a fetch ends.
	 */
	private WorkgroupSync restConnect;
	/**
	 * Record shown or being saved; null until a fetch or local load delivers one or MessageCreate
	 * or MessageUpdate builds one, and IsRegistered and most result paths dereference it.
	 */
	private Workgroup m_record;
	private ProgressDialog waitDialog;
    private TextView titleView;
    private TextView messageView;
    private TitleTextEdit conferenceEdit;
    private TitleTextEdit contentEdit;
    private TitleSpinner servicemodeSpinner;
    private TitleWithIndicator servicemodeIndicator;
    /**
     * Member count from the intent; a count of 0 with no record displayed after a successful fetch
     * makes mAfterDown report the group as deleted.
     */
    private int nMemberCount = 0;

    private Button      registerButton;
    private Button      deleteButton;
    private CheckBox    bulletinCheckBox;
    private CheckBox    voteCheckBox;
    private CheckBox    bookmarkCheckBox;
    private CheckBox    scheduleCheckBox;
    private CheckBox    sharedCheckBox;
    private CheckBox    memberCheckBox;
    private Button      settingsButton;
    /**
     * True once an existing group is being shown (fetched, or loaded for a registered admin); menu
     * item 0 then updates instead of creating.
     */
    private boolean bSaveConfirm = false;
    /**
     * Menu kept from onCreateOptionsMenu so displayRecord can add the save item once it learns the
     * user is an admin.
     */
    private Menu actionMenu = null;

    private RestProgressBar mActivity;
	/**
	 * Passed to GetServiceLoginInfo by every request; onCreate sets it to true before the first
	 * request.
	 */
	private boolean bInternal = false;
    /**
     * Class string given to every WorkgroupSync client.
     */
    private String szClass = "Workgroup";

    // * Service Selector
    private CodeSelectView classLayout;
    private AlertDialog codeSelector;
    /**
     * Applies a choice from the code-select dialog: stores the code in m_nServiceMode and shows
     * its description, without calling setServiceMode, so checkbox visibility is left as it was.
     */
    private View.OnClickListener classSelectorListener = new View.OnClickListener() {
        public void onClick(View v) {
            int nCode = classLayout.getCodeValue();
            m_nServiceMode =  nCode;
            servicemodeIndicator.setContent(getServiceModeString(nCode));
            codeSelector.dismiss();
        }
    };

    // * ActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


    // ** Action Button 생성
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionMenu = menu;
        // The save item (id 0) appears for a new group, where bSaveConfirm is false, or for a
        // registered admin of an existing one; IsRegistered runs only when m_record is non-null,
        // so a fetch still pending leaves the menu empty.
        if(!bSaveConfirm || (m_record != null && IsRegistered() && m_record.nMemberRole == PrivilegeLevel.ADMIN.ordinal())) {
            menu.add(0, 0, 0, "Check").setIcon(R.drawable.ic_action_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    // ** Action Button 선택
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

                // Item 0 is the save action, sent to MessageUpdate when bSaveConfirm is set and to
                // MessageCreate otherwise; item 2 saves the form through setConferenceRecord after
                // a warning, and the home arrow closes the screen with no result set.
                switch (id) {
                case 0:
                    if(bSaveConfirm) { MessageUpdate(); }
                    else             { MessageCreate(); }
                    return true;
                case 1:
                    this.deleteWorkgroupRequest();
                    return true;
                case 2:
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.warning_title))
                            .setMessage(getString(R.string.WORKGROUP_UPDATE_REQUEST))
                            .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    setConferenceRecord();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* User clicked Cancel */
                                }
                            })
                            .show();
                    return true;
                case android.R.id.home:
                    finish();
                    return true;
            }
        // Unhandled items return false so the framework can process them.
        return false;
    }

    // ** 서비스 모드 문자열 반환
    private String getServiceModeString(int nMode) {
        String sz = null;
        // Loads the SERVICEMODE code table on each call and returns the description stored for
        // nMode.
        CodeTable codetable = new CodeTable();
        codetable.GetRecords(this, ContactField.SERVICEMODE);
        sz = codetable.GetCodeDescription(nMode);
        return sz;
    }

    // * 서비스 모드 선택 창 표시
    private void ServiceIndicator() {
        // Builds a fresh CodeSelectView each time, preselected with m_nServiceMode; the view and
        // dialog are kept in fields so classSelectorListener can read the chosen code and dismiss
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        classLayout = new CodeSelectView(this);
        classLayout.setClickListner(classSelectorListener);
        classLayout.setCodeElement(ContactField.SERVICEMODE, m_nServiceMode);
        builder.setTitle(R.string.TITLE_SERVICE_TYPE)
                .setView(classLayout)
                .setNegativeButton(getString(R.string.close_title), null);
        codeSelector = builder.create();
        codeSelector.show();
    }

    // * 초기화면 구성
	private void displayInit() {
        // Keeps the soft keyboard hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // n only numbers the debug log lines that trace progress through this setup.
        int n = 0;
		Log.d("...........", String.format("WithgroupEditor %d", n++));

        titleView = (TextView) findViewById(R.id.gd_text);
        titleView.setText(getString(R.string.GROUP_CREATE_TITLE));

		Log.d("...........", String.format("WithgroupEditor %d", n++));
        messageView = (TextView) findViewById(R.id.gd_message);
        messageView.setText(getString(R.string.GROUP_CREATE_MESSAGE));

		Log.d("...........", String.format("WithgroupEditor %d", n++));
		conferenceEdit = (TitleTextEdit) findViewById(R.id.conference_edit);
		conferenceEdit.setTitle(getString(R.string.GROUPNAME_TITLE));

		Log.d("...........", String.format("WithgroupEditor %d", n++));
		// The spinner is hidden and the indicator below is the visible service-mode control, but
		// the spinner's listener is still wired to setServiceMode.
		servicemodeSpinner = (TitleSpinner) findViewById(R.id.servicemode_spinner);
		servicemodeSpinner.setTitle(getString(R.string.TITLE_SERVICE_TYPE));
		servicemodeSpinner.setVisibility(View.GONE);
        setServiceModeSpinner(servicemodeSpinner.getSpinner());

		Log.d("...........", String.format("WithgroupEditor %d", n++));
        // Selects the Not_Used entry; when the spinner reports that selection, its listener passes
        // the code to setServiceMode, which hides the service checkboxes.
        setProperty(ContactField.SERVICEMODE, FolderVisibility.Not_Used.ordinal(), servicemodeSpinner.getSpinner());

		Log.d("...........", String.format("WithgroupEditor %d", n++));
        servicemodeIndicator = (TitleWithIndicator) findViewById(R.id.servicemode_indicator);
        servicemodeIndicator.setTitle(getString(R.string.TITLE_SERVICE_TYPE));
        // Shows the default mode, Private, until a loaded record supplies its own.
        servicemodeIndicator.setContent(getServiceModeString(m_nServiceMode));
        servicemodeIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceIndicator();
            }
        });

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterMember();
            }
        });
        // Join or leave and delete stay hidden until displayRecord knows the group and the user's
        // role.
        registerButton.setVisibility(View.GONE);

        Log.d("...........", String.format("WithgroupEditor %d", n++));
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWorkgroupRequest();
            }
        });
        deleteButton.setVisibility(View.GONE);

	    Log.d("...........", String.format("WithgroupEditor %d", n++));
        View layout = findViewById(R.id.serviceslayout);
        // The service checkboxes' container is hidden, though GetServiceType still reads the boxes
        // when a record is built.
        layout.setVisibility(View.GONE);

        Log.d("...........", String.format("WithgroupEditor %d", n++));
        bulletinCheckBox = (CheckBox) findViewById(R.id.bulletin_checkbox);
        // Every service starts checked for a new group; the member box cannot be changed by the
        // user, and SetServiceType sets it from a loaded record.
        bulletinCheckBox.setChecked(true);
        scheduleCheckBox = (CheckBox) findViewById(R.id.schedule_checkbox);
        scheduleCheckBox.setChecked(true);
        sharedCheckBox = (CheckBox) findViewById(R.id.shared_checkbox);
        sharedCheckBox.setChecked(true);
        bookmarkCheckBox = (CheckBox) findViewById(R.id.bookmark_checkbox);
        bookmarkCheckBox.setChecked(true);
        voteCheckBox = (CheckBox) findViewById(R.id.vote_checkbox);
        voteCheckBox.setChecked(true);
        memberCheckBox = (CheckBox) findViewById(R.id.member_checkbox);
        memberCheckBox.setChecked(true);
        memberCheckBox.setEnabled(false);

        Log.d("...........", String.format("WithgroupEditor %d", n++));
        settingsButton = (Button) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Log.d("...........", String.format("WithgroupEditor %d", n++));
        contentEdit = (TitleTextEdit) findViewById(R.id.content_edit);
        contentEdit.setTitle(getString(R.string.TITLE_CONTENT));
		contentEdit.setSingleLine(false);

		Log.d("...........", String.format("WithgroupEditor %d", n++));
		// Shared wait dialog shown and dismissed by mActionHandler and mRegisterHandler; not
		// cancellable, so it stays up until the request reports back.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);
		Log.d("...........", String.format("WithgroupEditor %d", n++));
	}

	// ** 레코드 디스플레이
	private void displayRecord( Workgroup record ) {
		// A null record, from a fetch that found nothing or a missing local row, leaves the form
		// unchanged.
		if(record == null ) return;
		m_record = record;
		// The sequence this screen was opened with overrides the record's own, so a fetched record
		// carries the local key that later deletes use.
		m_record.nSequence = m_nSequence;

		MemberWorkgroupDatabase localdb = ((GlobalVelrirel) getApplicationContext()).workgroupTable;
		// The colour is looked up by server id and kept for MessageCreate and MessageUpdate to
		// copy into the saved record.
		if(localdb != null )   m_nWorkgroupColor = localdb.getWorkgroupColor(record.m_key.serverId);

		conferenceEdit.setContent(record.szGroupName);
		// The note is stored Base64-encoded and decoded here; GetRecord and setConferenceRecord
		// encode it again on save.
		contentEdit.setContent(Base64Strings.decodeBase64(record.szNote));
		m_nConferenceType = record.nConferenceType;
		m_nServiceType = record.nServiceType;
		// nAccessMode feeds m_nServiceMode, so a save keeps the group's visibility unless the user
		// picks another.
		m_nServiceMode = record.nAccessMode;
		SetServiceType(record.nServiceType, record.bMemberRequest);

        registerButton.setText(getString(IsRegistered() ?
                R.string.UNREGISTER_MEMBER_TEAMWORK :
                R.string.REGISTER_MEMBER_TEAMWORK));
        // The join or leave button appears only for ServiceMode groups that accept member
        // requests.
        if(m_record.nConferenceType == FolderMode.ServiceMode.ordinal()) {
            if(m_record.bMemberRequest) {
                registerButton.setVisibility(View.VISIBLE);
            } else {
                registerButton.setVisibility(View.GONE);
            }
        } else {
            registerButton.setVisibility(View.GONE);
        }

        // If actionMenu is not created yet, onCreateOptionsMenu adds the item later. After this,
        // item 0 routes to MessageUpdate instead of MessageCreate.
        if(IsRegistered()) {
            if(m_record.nMemberRole == PrivilegeLevel.ADMIN.ordinal()) {
                if(actionMenu != null) actionMenu.add(0, 0, 0, "Check").setIcon(R.drawable.ic_action_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                bSaveConfirm = true;
            }
        }

        Log.d(".............", String.format("...UPDATE RECORD (%d) %d %d", m_nWorkgroupColor, m_record.nMemberRole, m_record.nServiceType));

		// Brings the hidden spinner and the visible indicator in line with the record's mode.
		setProperty(ContactField.SERVICEMODE, m_record.nAccessMode, servicemodeSpinner.getSpinner());
        servicemodeIndicator.setContent(getServiceModeString(m_nServiceMode));

        // INVISIBLE, unlike GONE, keeps the button's space in the layout for non-admins.
        deleteButton.setVisibility(m_record.nMemberRole == PrivilegeLevel.ADMIN.ordinal() ? View.VISIBLE : View.INVISIBLE);
	}

	// ** 서버 연결 종료후 실행할 작업
	Handler mAfterDown =   new Handler() {
		// Messages from the fetch client: what 1 shows the progress bar, what 2 carries the
		// fetched Workgroup in obj, what 0 ends the request, and a negative what hides the bar.
		public void handleMessage(Message msg) {
            if(msg.what == 0) {
                mActivity.setVisibility(View.INVISIBLE);
                // Status 1 with no record having reached displayRecord and a member count of 0
                // means the fetch succeeded without a group, so the user is told it was deleted.
                if(nMemberCount == 0 && m_record == null) {
                    if(restConnect.GetStatus() == 1)
                        deleteWorkgroup();
                }
            } else if(msg.what == 1) {
                mActivity.setVisibility(View.VISIBLE);
            } else if(msg.what == 2) {
     			Log.d(".........", String.format("RECORD DISPLAY %d %d", msg.arg1, SyncAction.SYNC_DELETE.ordinal()));
    			final Workgroup r = (Workgroup) msg.obj;
    			displayRecord(r);
            } else if(msg.what < 0) {
                if(mActivity.getVisibility() == View.VISIBLE)   mActivity.setVisibility(View.INVISIBLE);
            }
		}
	};

	// ** 메세지 생성
	private String getMessage( SyncAction nType, int nResult ) {
		// Picks the success string when nResult is 1 and the failure string otherwise; for example
		// SYNC_UPDATE with 0 gives WORKGROUP_UPDATE_FAILED, and any action other than create,
		// update or delete yields an empty string.
		String sz = "";
        int nMessage = 0;
        if(nType == SyncAction.SYNC_CREATE) {
            nMessage = nResult == 1 ? R.string.WORKGROUP_CREATE_SUCCESS : R.string.WORKGROUP_CREATE_FAILED;
        } else if(nType == SyncAction.SYNC_UPDATE) {
            nMessage = nResult == 1 ? R.string.WORKGROUP_UPDATE_SUCCESS : R.string.WORKGROUP_UPDATE_FAILED;
        } else if(nType == SyncAction.SYNC_DELETE) {
            nMessage = nResult == 1 ? R.string.WORKGROUP_DELETE_SUCCESS : R.string.WORKGROUP_DELETE_FAILED;
        } else {
            return sz;
        }

        sz = getString(nMessage);
		return sz;
	}

	// ** 가입자 등록 여부
	private boolean IsRegistered() {

			// Precondition: m_record is non-null; the flag is read straight from it.
			return m_record.bRegister;
	}

	// ** 가입자 등록 메시지
	private void RegisterMember() {
	    GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());

        // The dialog text and the confirmed action both follow the current flag, so a user who
        // already belongs is offered leaving and anyone else joining.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(IsRegistered() ? R.string.UNREGISTER_MEMBER_OF_TEAMWORK : R.string.REGISTER_MEMBER_OF_TEAMWORK))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (IsRegistered()) MemberUnregister();
                        else                MemberRegister();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                })
                .show();

	}

    // ** 가입자 등록 요청
    private void MemberRegister() {
        // Joining copies the user's contact entry, keyed by nickname, from the folder built from
        // "0" into this group's contacts folder through a CopyItems POST; replies go to
        // mRegisterHandler.
        m_move = new MoveItemsSync(mRegisterHandler);
        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        m_move.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        MoveRecord r = new MoveRecord();
        r.m_key.serverId = CommonVariables.m_szNickName;
        r.srcFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), "0");
        r.dstFolderId = m_move.GetFolderId(FolderType.USER_CONTACTS_FOLDER.ordinal(), m_record.m_key.serverId);
        // Set before the request so resultRegistered knows a join is under way even if the handler
        // reports an error before any record arrives.
        m_nDataSync = SyncAction.SYNC_COPY;
        m_move.addMove(r);
        m_move.RequestRecord(m_move.GetConnectUrl("CopyItems"), "POST", m_move.toXml(), SyncAction.SYNC_COPY);
    }

    // ** 가입자 등록 해제 요청
    private void MemberUnregister() {
        // Leaving deletes a contact keyed by the user's nickname from the collection named by the
        // group's server id.
        m_rest = new ContactsSyncer(mRegisterHandler);
        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        m_rest.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        SyncRecord r = new Contact();
        r.m_key.serverId = CommonVariables.m_szNickName;

        // This SYNC_DELETE is read by resultRegistered, not resultMessage, because the replies go
        // to mRegisterHandler.
        m_nDataSync = SyncAction.SYNC_DELETE;
        m_rest.SetCollectionId(m_record.m_key.serverId);
        m_rest.DeleteRecord(r);
    }

    // ** 서버 연결 종료후 실행할 작업
    Handler mActionHandler = new Handler() {
        // Handles create, update and delete of the group itself; on what 0 the wait dialog closes
        // and resultMessage reports the stored status, while a negative what only closes the
        // dialog.
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                waitDialog.dismiss();
                resultMessage(m_nResultStatus);
            } else if(msg.what == 1) {
                waitDialog.show();
            } else if(msg.what == 2) {
                SyncRecord r = (SyncRecord) msg.obj;
                int nStatus;
                if(msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                    // The reply's server id must be numeric text, since Long.parseLong throws
                    // otherwise; it is turned into a conference id of the GENERIC folder type,
                    // stored in m_record and later returned by Finish.
                    m_record.m_key.serverId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), Long.parseLong(r.m_key.serverId) );
                    m_nResultStatus = r.m_key.status;
                } else if(msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
                    nStatus = r.m_key.status;
                    m_nResultStatus = nStatus;
                } else if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                    nStatus = r.m_key.status;
                    m_nResultStatus = nStatus;
                    GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
                    MemberWorkgroupDatabase db = g.workgroupTable;

                    // Removes the row by local sequence as soon as the delete reply arrives;
                    // resultMessage deletes again by server id on success.
                    if(db != null) {
                        db.deleteWorkgroup(m_record.nSequence);
                    }
                }
            } else if(msg.what < 0) {
                waitDialog.dismiss();
            }
        }
    };

    // ** 서버 연결 종료후 실행할 작업
    Handler mRegisterHandler =   new Handler() {
        // Same message codes as mActionHandler, for joining and leaving; here a negative what also
        // reports through resultRegistered, using whatever status is stored.
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                waitDialog.dismiss();
                resultRegistered(m_nResultStatus);
            } else if(msg.what == 1) {
                waitDialog.show();
            } else if(msg.what == 2) {
                SyncRecord r = (SyncRecord) msg.obj;
                int nStatus;
                if(msg.arg1 == SyncAction.SYNC_COPY.ordinal()) {
                    // MemberRegistered changes the button and local table only when this reply's
                    // status is 1.
                    MemberRegistered(r);
                    nStatus = r.m_key.status;
                    m_nResultStatus = nStatus;
                    m_nDataSync = SyncAction.SYNC_COPY;
                } else if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                    MemberUnregistered(r);
                    nStatus = r.m_key.status;
                    m_nResultStatus = nStatus;
                    m_nDataSync = SyncAction.SYNC_DELETE;
                }
            } else if(msg.what < 0) {
                waitDialog.dismiss();
                resultRegistered( m_nResultStatus );
            }
        }
    };

	// ** 등록 결과 알림
	private void resultRegistered( int nResult ) {
		// Starts from failure texts; a status of 1 skips the dialog and closes through Finish with
		// CONTACTS_FOLDER, tagged SYNC_CREATE for a join or SYNC_DELETE for a leave, and any other
		// m_nDataSync returns with no message.
		String sz = "";
		int nError = R.string.confirm_title;

		if(m_nDataSync == SyncAction.SYNC_COPY) {
			sz = getString(R.string.REGISTER_MEMBER_FAILED);
			nError = R.string.error_title;
			if (nResult == 1) {
				Finish( m_record, SyncAction.SYNC_CREATE, FolderType.CONTACTS_FOLDER );
				return;
			}
		} else if(m_nDataSync == SyncAction.SYNC_DELETE) {
			// An admin who fails to leave gets the administrator-specific text; m_record is
			// checked for null first.
			sz = getString(m_record != null && m_record.nMemberRole == PrivilegeLevel.ADMIN.ordinal() ?
					R.string.REGISTER_ADMINISTRATOR_PROHIBIT_FAILED : R.string.REGISTER_PROHIBIT_FAILED);
			nError = R.string.error_title;
			if (nResult == 1) {
				Finish( m_record, SyncAction.SYNC_DELETE, FolderType.CONTACTS_FOLDER );
				return;
			}
		} else {
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_title)
				.setMessage(sz)
				.setPositiveButton(nError, null)
				.show();
	}

	// ** 처리 결과 알림
	private void resultMessage( int nResult ) {
		// The message is computed first but shown only on failure.
		String sz = getMessage(m_nDataSync, nResult);

        // m_record must be non-null here, as the log line reads its colour.
        Log.d("...............", String.format("RESULT %d %d (%d) (%d)", nResult, m_nDataSync.ordinal(), m_nWorkgroupColor, m_record.nColor));

		if(nResult == 1 ) {
			Workgroup temp = m_record;
            GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
            MemberWorkgroupDatabase localdb = g.workgroupTable;
			if(localdb != null) {
                if(m_nDataSync == SyncAction.SYNC_CREATE) {
                    // update workgroup color code
                    temp.nColor = g.getDefaultColor(g.colorPosition++);
                    // colorPosition was post-incremented in the line above, so the next created
                    // group takes the next default colour; at position 3 this group gets the
                    // colour for 3 and the position becomes 4.
                    g.workgroupTable.addWorkgroup(temp, 1);
                }
				else if(m_nDataSync == SyncAction.SYNC_UPDATE) {
                    Log.d("...............", String.format("UPDATE RESULT %d %d (%d) (%d)", nResult, m_nDataSync.ordinal(), m_nWorkgroupColor, m_record.nColor));
                    // An update rewrites the row with the same call as a create.
                    g.workgroupTable.addWorkgroup(temp, 1);
				}
				else if(m_nDataSync == SyncAction.SYNC_DELETE) {
					// By the group's id: a group opened from its page was fetched and has no local
					// sequence, so deleting by nSequence left its row in the table.
					localdb.deleteWorkgroup(temp.m_key.serverId);
				}
				Log.d("...............", String.format("RESULT %d %d", nResult, m_nDataSync.ordinal()));
			}
			// Finish returns the saved or deleted record with the GENERIC folder type.
			Finish(temp, m_nDataSync, FolderType.GENERIC);
		} else {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error_title))
				.setMessage(sz)
				.setPositiveButton(getString(R.string.confirm_title), null)
				.show();
		}
	}

	private void MemberRegistered( SyncRecord r ) {
		// Only a status of 1 switches the button to leaving and adds the group to the local table
		// under flag 1.
		if(r.m_key.status == 1) {
            registerButton.setText(getString(R.string.UNREGISTER_MEMBER_TEAMWORK));
            GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
            MemberWorkgroupDatabase localdb = g.workgroupTable;
            if(localdb != null) {
                localdb.addWorkgroup(m_record, 1);
            }
		}
	}

	/**
	 * The local membership row is removed by the sequence this screen was opened with, or by the
	 * group's id when there is no local sequence.
	 */
	private void MemberUnregistered( SyncRecord r ) {
		// Nothing changes on screen or locally unless the reply's status is 1.
		if(r.m_key.status == 1) {
            registerButton.setText(getString(R.string.REGISTER_MEMBER_TEAMWORK));
            GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
            MemberWorkgroupDatabase localdb = g.workgroupTable;
            if(localdb != null) {
                if(m_nSequence > 0) localdb.deleteMyWorkgroup(m_nSequence, 1);
                else                localdb.deleteWorkgroup(m_record.m_key.serverId);
            }
		}
	}

	// ** 워크그룹 레코드 요청
	public void RestRequest(String szServerId) {
		// Marks the screen as showing an existing group before the fetch, so the save item routes
		// to MessageUpdate.
		m_nDataSync = SyncAction.SYNC_EXISTS;
		bSaveConfirm = true;
        restConnect = new WorkgroupSync(mAfterDown);

        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        restConnect.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        // The id is parsed into a FolderKey and only its serverId part is sent with the fetch.
        FolderKey key = RestSyncClient.GetFolderKey(szServerId);
        restConnect.SetClassString(szClass);
        restConnect.FetchRecord(key.serverId);
	}

	// ** 생성 요청
	public void RestCreate() {
		// Each request gets a new client bound to mActionHandler; clearing m_nResultStatus first
		// keeps the status of an earlier request from reading as success.
		restConnect = new WorkgroupSync(mActionHandler);
		m_nResultStatus = 0;
		m_nDataSync = SyncAction.SYNC_CREATE;
        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        restConnect.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        restConnect.SetClassString(szClass);
        restConnect.InsertRecord(m_record);
	}

	// ** 삭제 요청
	public void RestDelete() {
		// Deletes whatever m_record holds, so a group must already be displayed.
		restConnect = new WorkgroupSync(mActionHandler);
		m_nResultStatus = 0;
		m_nDataSync = SyncAction.SYNC_DELETE;
        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        restConnect.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        restConnect.SetClassString(szClass);
        restConnect.DeleteRecord(m_record);
	}

	// ** 갱신 요청
	public void RestUpdate() {
		// Sends m_record as built by MessageUpdate or setConferenceRecord.
		restConnect = new WorkgroupSync(mActionHandler);
		m_nResultStatus = 0;
		m_nDataSync = SyncAction.SYNC_UPDATE;
        GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
        restConnect.SetConnectPoint(g.GetServiceLoginInfo("Workgroup", bInternal));
        restConnect.SetClassString(szClass);
        restConnect.UpdateRecord(m_record);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only defers to the superclass; no layout or field is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When restoring from saved state while CommonVariables reports the application not
        // loaded, the screen closes at once.
        if(savedInstanceState != null) {  
            if(!CommonVariables.IsApplicationLoaded) { 
                finish();
                return; 
            } 
        } 

		setContentView(R.layout.with_workgroup_edit_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The progress bar must be found before any fetch, because mAfterDown shows and hides it.
		mActivity = (RestProgressBar) findViewById(R.id.progress);
		displayInit();

		Workgroup r = null;
		// A Workgroup passed as the "bundle" parcelable supplies the server id, local sequence and
		// title; without it only the "ID" string extra is read.
		Bundle initBundle = this.getIntent().getExtras();  // Bundle에서 데이터 꺼내기
		if(initBundle != null) {
			WorkgroupParcelable wp = (WorkgroupParcelable) initBundle.getParcelable("bundle");
			if(wp != null) {
				r = wp.GetRecord();
			}
		}

		if(r != null) {
			m_szServerId = r.m_key.serverId;
			m_nSequence = r.nSequence;
            getSupportActionBar().setTitle(r.szGroupName);
		} else {
			m_szServerId = getIntent().getStringExtra("ID");
		}
        // Must be set before the first request, because every request passes it to
        // GetServiceLoginInfo.
        bInternal = true;
		// A server id means fetching the group from the server; failing that, a positive sequence
		// loads it from the local table; with neither the blank creation form stays.
		if(!StringUtils.isEmpty(m_szServerId)) {
            nMemberCount = getIntent().getIntExtra("MemberCount", 0);
			RestRequest(m_szServerId);
            m_nDataSync = SyncAction.SYNC_EXISTS;
            bSaveConfirm = true;
		} else if(m_nSequence > 0) {
			GlobalVelrirel g = ((GlobalVelrirel)getApplicationContext());
			MemberWorkgroupDatabase localdb = g.workgroupTable;
			// The row is read with flag 1, the same flag MemberRegistered and resultMessage write
			// with.
			Workgroup record = localdb.selectWorkgroup(m_nSequence, 1);
			displayRecord(record);
		}
	}

	// ** 삭제된 워크그룹 알림
	private void deleteWorkgroup() {
        Log.d(".........", String.format("RECORD DISPLAY DELETED %d", SyncAction.SYNC_DELETE.ordinal()));

        // Shown when a fetch found no group; confirming closes the screen reporting SYNC_DELETE
        // for a bare record holding only the requested id.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning_title))
                .setMessage(getString(R.string.WORKGROUP_ALREADY_DELETE))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Workgroup record;
                        record = new Workgroup();
                        record.m_key.serverId = m_szServerId;
                        Finish( record, SyncAction.SYNC_DELETE, FolderType.GENERIC);
                    }
                })
                .show();
	}

	// ** 워크그룹 삭제 요청
	private void deleteWorkgroupRequest() {
			// Only the confirm button calls RestDelete, whose reply goes through mActionHandler to
			// resultMessage.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.warning_title))
					.setMessage(getString(R.string.WORKGROUP_DELETE_REQUEST))
					.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							RestDelete();
						}
					})
                    .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked Cancel */
                        }
                    })
                    .show();
	}

    public boolean setConferenceRecord() {
        // Precondition: m_record is non-null; it is edited in place without GetRecord's
        // empty-field checks, and nAccessMode and the membership fields other than bMemberRequest
        // keep their loaded values.
        m_record.szGroupName = conferenceEdit.getText();
        m_record.szNote = Base64Strings.encodeBase64(contentEdit.getText());

        m_record.nConferenceType = m_nConferenceType;
        m_record.nServiceType = GetServiceType();
        m_record.bMemberRequest = memberCheckBox.isChecked();
        RestUpdate();
        return true;
    }

	// * 필드로부터 서비스 타입값을 받아오기
	private int GetServiceType() {
		// Builds a bit mask by OR-ing one ServiceTypes flag per checked box, so only bulletin and
		// schedule checked gives BULLETIN | SCHEDULE and nothing checked gives 0; the member box
		// is not part of it.
		int nType = 0;
		if (bulletinCheckBox.isChecked()) nType |= ServiceTypes.BULLETIN;
		if (voteCheckBox.isChecked()) nType |= ServiceTypes.VOTE;
		if (bookmarkCheckBox.isChecked()) nType |= ServiceTypes.BOOKMARK;
		if (scheduleCheckBox.isChecked()) nType |= ServiceTypes.SCHEDULE;
		if (sharedCheckBox.isChecked()) nType |= ServiceTypes.SHARED;
		return nType;
	}

	private void SetServiceType( int nType, boolean bRequest ) {
		// ALL is matched as an exact value and checks every box; any other value checks each box
		// whose bit is set, so VOTE | SHARED checks vote and shared and clears the rest.
		boolean bChecked = (nType == ServiceTypes.ALL) ? true : false;
		if(nType == ServiceTypes.ALL) {
            bulletinCheckBox.setChecked(bChecked);
            voteCheckBox.setChecked(bChecked);
            bookmarkCheckBox.setChecked(bChecked);
            scheduleCheckBox.setChecked(bChecked);
            sharedCheckBox.setChecked(bChecked);
		} else {
            bulletinCheckBox.setChecked((nType & ServiceTypes.BULLETIN) != 0);
            voteCheckBox.setChecked((nType & ServiceTypes.VOTE) != 0);
            bookmarkCheckBox.setChecked((nType & ServiceTypes.BOOKMARK) != 0);
            scheduleCheckBox.setChecked((nType & ServiceTypes.SCHEDULE) != 0);
            sharedCheckBox.setChecked((nType & ServiceTypes.SHARED) != 0);
		}
        // The member box always mirrors the record's bMemberRequest.
        memberCheckBox.setChecked(bRequest);
	}

    // * Spinner Servicemode Selected Evnet Handler
    private void setServiceModeSpinner(Spinner spinner) {
        // Entries come from the SERVICEMODE code table; a selection maps the shown text back to
        // its code through getProperty and applies it with setServiceMode.
        spinner.setPrompt(getString(R.string.SERVICEMODE_TITLE));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                String szItemName = item.toString();
                int nValue = getProperty(ContactField.SERVICEMODE, szItemName);
                setServiceMode(nValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        CodeTable codetable = new CodeTable();
        codetable.GetRecords(this, ContactField.SERVICEMODE);
        String[] items = codetable.GetStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

	private void setServiceTypeSpinner(Spinner spinner) {
		// A selection maps the text back to a SERVICETYPE code and stores it as m_nConferenceType,
		// which setConferenceRecord saves.
		spinner.setPrompt(getString(R.string.SERVICETYPE_TITLE));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				String szItemName = item.toString();
				m_nConferenceType = getProperty(ContactField.SERVICETYPE, szItemName);
				Log.d("..........", String.format("SERVICETYPE=CONFERENCETYPE %s -> %d", szItemName, m_nConferenceType));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		CodeTable codetable = new CodeTable();
		codetable.GetRecords(this, ContactField.SERVICETYPE);
		String[] items = codetable.GetStringArray();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

    // * 코드 문자열을 코드 값으로 변환
    private int getProperty( ContactField nID, String szValue ) {
        // Reverse lookup from displayed text to code value, reloading the table on each call.
        int nValue = 0;
        CodeTable codetable = new CodeTable();
        codetable.GetRecords(this, nID);
        nValue = codetable.GetValue(szValue);
        return nValue;
    }

    // * 코드 값에 해당하는 항목을 스피너에서 선택
    private boolean setProperty( ContactField nID, int nValue, Spinner spinner) {
        // Converts the code to its position in the table; this matches the spinner only because
        // its adapter is filled from the same code table in the same order.
        CodeTable codetable = new CodeTable();
        codetable.GetRecords(this, nID);
        spinner.setSelection(codetable.GetPosition(nValue));
        return true;
    }

    // * Service Mode 값을 읽어서 다른 모든 정보를 변경한다.
    private void setServiceMode(int nMode) {
        // Not_Used hides the vote, bulletin, schedule and shared boxes and any other mode shows
        // them; the bookmark box is hidden in every mode, yet GetServiceType still reads its
        // checked state.
        int nVisible = nMode == FolderVisibility.Not_Used.ordinal() ? View.GONE : View.VISIBLE;
        bookmarkCheckBox.setVisibility(View.GONE);
        voteCheckBox.setVisibility(nVisible);
        bulletinCheckBox.setVisibility(nVisible);
        scheduleCheckBox.setVisibility(nVisible);
        sharedCheckBox.setVisibility(nVisible);
        m_nServiceMode = nMode;
        // The member box label names members when services are shown and contacts when they are
        // not.
        memberCheckBox.setText(getString(nVisible == View.VISIBLE ? R.string.MEMBER_CONSTRUCT_TITLE : R.string.CONTACT_CONSTRUCT_TITLE));
    }

    private void Finish(Workgroup r, SyncAction nType, FolderType type) {
        // A null record is replaced by one carrying only the screen's server id, so the result
        // still has an id to return.
        if(r == null) {
            r = new Workgroup();
            r.m_key.serverId = m_szServerId;
        }
        Log.d("********", String.format("...onActivityResult Finish nDataType : %d %d", nType.ordinal(), r.nServiceType));
        GlobalVelrirel g = ((GlobalVelrirel) this.getApplicationContext());
        // The folder type, action and record are handed to the shared RestDataSync before the
        // result intent is set.
        CommonVariables.RestDataSync.SetSyncRecord(type, nType, r);

        // The caller gets the group id as "ID" and the SyncAction ordinal as "Type".
        Intent intent = new Intent();
        intent.putExtra("ID", r.m_key.serverId);
        intent.putExtra("Type", nType.ordinal());
        setResult(RESULT_OK, intent);

        finish();
    }

	private Workgroup GetRecord() {
		// Returns null after a warning when the name is empty, or else when the note is empty; the
		// name check wins when both are empty.
		Workgroup newone = null;
        int  nMessage = 0;
        if(conferenceEdit.getText().length() == 0) {
            nMessage = R.string.MSG_NEED_SUBJECT;
        } else if(contentEdit.getText().length() == 0) {
            nMessage = R.string.MSG_NEED_CONTENTS;
        }
        if(nMessage != 0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_title)
                    .setMessage(nMessage)
                    .setPositiveButton(R.string.close_title, null);
            builder.show();
            return null;
        }

        newone = new Workgroup();
        // For an existing group the key, registration, role, request and schedule-sharing flags
        // and sequence are carried over from m_record, which must be loaded; a new group gets a
        // fresh UID and is marked registered, open to requests and sharing schedules.
        if(!StringUtils.isEmpty(m_szServerId)) {
            newone.m_key.copyFrom(m_record.m_key);
            newone.bRegister = m_record.bRegister;
            newone.nMemberRole = m_record.nMemberRole;
            newone.bMemberRequest = m_record.bMemberRequest;
            newone.bShareSchedule = m_record.bShareSchedule;
            newone.nSequence = m_record.nSequence;
        } else {
			newone.szUID = RestSyncClient.GetNewUID();
            newone.bMemberRequest = true;
			newone.bRegister = true;
            newone.bShareSchedule = true;
        }

        // Both branches use ServiceMode as the conference type and differ only in the service
        // mask, which is 0 when the mode is Not_Used.
        if(m_nServiceMode == FolderVisibility.Not_Used.ordinal()) {
            newone.nConferenceType = FolderMode.ServiceMode.ordinal();
            newone.nServiceType =  0;
        } else {
            newone.nConferenceType = FolderMode.ServiceMode.ordinal();
            newone.nServiceType = GetServiceType();
        }
        newone.nAccessMode = m_nServiceMode;
        newone.szGroupName = conferenceEdit.getText();
        newone.szNote = Base64Strings.encodeBase64(contentEdit.getText());

		return newone;
	}

    private void MessageCreate() {
        // The validated record replaces m_record before the dialog, so RestCreate sends it and
        // resultMessage stores it.
        Workgroup newone = GetRecord();
        if(newone == null) return;
        m_record = newone;
        // Copies the colour read in displayRecord, 0 for a new group; resultMessage replaces it
        // with a default colour after a successful create.
        newone.nColor = m_nWorkgroupColor;
        Log.d("********", String.format("...onActivityResult Finish nDataType... : %d %d", newone.nConferenceType, newone.nServiceType));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.MSG_TEAMWORK_CREATE))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RestCreate();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                })
                .show();
    }

    private void MessageUpdate() {
        // Works like MessageCreate for an existing group: the rebuilt record keeps the loaded key
        // and colour, and the confirm button sends RestUpdate.
        Workgroup newone = GetRecord();
        if(newone == null) return;
        m_record = newone;
        newone.nColor = m_nWorkgroupColor;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.MSG_TEAMWORK_UPDATE))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RestUpdate();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                })
                .show();
    }


}
