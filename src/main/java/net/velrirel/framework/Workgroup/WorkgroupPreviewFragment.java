/*
 * Shows one workgroup record as a list: a photo card, a separator, an optional content row and a
 * colour/alarm row, with a bottom bar that opens the workgroup editor. onActivityCreated runs
 * InitialLoad to build the views, adapter and listeners, then SetWorkgroup clears the list and
 * DisplayRecord fills it and posts the photo download. Colour changes from the alarm row are saved
 * locally and recorded in m_nDataSync and nDataChanged, which the host reads through GetDataSync,
 * GetDataChanged and IsChanged. The sections counts map a clicked row to its section, and
 * mActionHandler turns sync progress and result messages into dialogs and record updates.
 */
package net.velrirel.framework.Workgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.Base64Strings;
import app.mail.activesync.Recipient;
import app.util.MoveItemsSync;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.PrivilegeLevel;
import app.auth.AssignStatus;
import app.service.contact.FolderType;
import activesync.folder.SyncItem;
import activesync.contacts.ContactsSyncer;

import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.items.WorkgroupAlarmItem;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WorkgroupPreviewFragment extends Fragment {
    private View selectView;
    private CellTemplate selectItem;
    private ListView editList;
    private int m_nPosition;

    private int addPhoneCount;
    private final boolean bAssignLocation = false;

    private ContactsSyncer m_rest;
    private MoveItemsSync m_move;
    private SyncItem restConnect;
    /**
     * Pending sync action for the record; starts at SYNC_NONE, SetupChanged raises it to
     * SYNC_UPDATE unless it is already SYNC_CREATE, and getMessage picks the result text from it.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_NONE;
    /**
     * Status of the last sync result delivered as message 2 to mActionHandler; 1 is treated as
     * success everywhere it is read.
     */
    private int m_nResultStatus = 0;
    private String m_szCollectionId = null;

    private ShapeIcon editIcon;
    private ShapeIcon settingIcon;
    private LinearLayout commandLayout;

    private String szContent;

    private RestProgressBar mActivity;
    private ProgressDialog waitDialog;

    private ItemAdapter adapter;
    private List<CellTemplate> arItem;

    private Workgroup m_record;
    private Recipient agent;
    /**
     * Count of local edits applied; any value above zero makes IsChanged report true.
     */
    private int nDataChanged = 0;
    /**
     * Taken from the host activity's "INTERNAL" intent extra, defaulting to true, and passed to
     * UrlBuilder when the photo URL is built.
     */
    private boolean bInternal = true;

    /**
     * Needs the inflated view because every lookup goes through getView(). It also assigns
     * callbackSetup, so DisplayRecord must run after it or the alarm row would get a null
     * listener.
     */
    private void InitialLoad() {
        Log.d(".......", String.format("InitialLoad %d..........", 1));
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);

        // Progress Activity Indicator
        mActivity = (RestProgressBar)getView().findViewById(R.id.progress);

        arItem = new ArrayList<CellTemplate>();
        adapter = new ItemAdapter(getActivity(), arItem);

        editList = (ListView)getView().findViewById(R.id.list);
        editList.setAdapter(adapter);
        editList.setCacheColorHint(Color.TRANSPARENT);
        editList.setOnItemClickListener(mOnClickListener);

        // MenuBar
        commandLayout  = (LinearLayout)getView().findViewById(R.id.bottom_actionbar);

        // Converts 72 dp into pixels for the current screen density, so at a density of 2.0 each
        // action icon is 144 px wide.
        int inWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());

        // The icon found under the delete_icon id is given the edit image and opens the workgroup
        // editor.
        settingIcon = (ShapeIcon) getView().findViewById(R.id.delete_icon);
        settingIcon.setImageResource(R.drawable.gd_action_bar_edit);
        settingIcon.setLayoutParams(new LinearLayout.LayoutParams(inWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                settingsWorkgroup();
            }
        });

        editIcon = (ShapeIcon) getView().findViewById(R.id.edit_icon);
        editIcon.setImageResource(R.drawable.gd_action_bar_plus);
        editIcon.setLayoutParams(new LinearLayout.LayoutParams(inWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                WithLectureScheduleEditor();
            }
        });

        // Passed to the alarm row; a call with a null view carries a chosen colour and is applied,
        // while calls with a real view are ignored.
        callbackSetup = new ViewSelectListener() {
            @Override
            public void selectView(View view, int nColor) {
                if (view == null) {
                    SetupChanged(nColor);
                }
            }
        };
    }

    private void WithLectureScheduleEditor() {
    }

    private ViewSelectListener callbackSetup;

    /**
     * The colour is stored in the workgroup table under m_szCollectionId and mirrored into
     * m_record and the change count only when the table exists, but the sync flag is raised either
     * way. A pending SYNC_CREATE is kept so a record not yet created is never turned into an
     * update.
     */
    private void SetupChanged(int nColor) {
        MemberWorkgroupDatabase workgroupTable = ((GlobalVelrirel)getActivity().getApplicationContext()).workgroupTable;
        if (workgroupTable != null) {
            workgroupTable.updateColor(m_szCollectionId, nColor);

            m_record.nColor = nColor;
            nDataChanged ++;
        }

        if (m_nDataSync != SyncAction.SYNC_CREATE)  m_nDataSync = SyncAction.SYNC_UPDATE;
    }

    private void WithWorkgroupNavigator() {
    }

    private void LectureEditor() {
    }

    private void RegisterMember() {
    }

    private void ImageViewNavigate() {
    }

    /**
     * After confirmation the local row is removed by szTeamId, a SYNC_DELETE record is queued, and
     * the activity finishes with the server id and the ordinal of SYNC_DELETE as its result. With
     * no record loaded, confirming does nothing.
     */
    private void deleteWorkgroup() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.warning_title))
                .setMessage(getString(R.string.CURRENT_WORKGROUP_DELETE_REQUEST))
                .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_record == null) return;

                        MemberWorkgroupDatabase workgroupTable = ((GlobalVelrirel)getActivity().getApplicationContext()).workgroupTable;
                        if (workgroupTable != null) {
                            workgroupTable.deleteWorkgroup(m_record.szTeamId);
                        }

                        CommonVariables.RestDataSync.SetSyncRecord(FolderType.GENERIC, SyncAction.SYNC_DELETE, m_record);

                        Intent intent = new Intent();
                        intent.putExtra("ID", m_szServerId);
                        intent.putExtra("Type", SyncAction.SYNC_DELETE.ordinal());

                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_title), null)
                .show();
    }

    /**
     * Status 1 selects the success text and any other status the failure text; an action other
     * than create, update or delete returns an empty string, e.g. SYNC_UPDATE with status 0 gives
     * WORKGROUP_UPDATE_FAILED.
     */
    private String getMessage(SyncAction type, int status) {
        int iResult = R.string.WORKGROUP_CREATE_FAILED;

        if (type == SyncAction.SYNC_CREATE) {
            iResult = (status == 1)?R.string.WORKGROUP_CREATE_SUCCESS:R.string.WORKGROUP_CREATE_FAILED;
        }
        else if (type == SyncAction.SYNC_UPDATE) {
            iResult = (status == 1)?R.string.WORKGROUP_UPDATE_SUCCESS:R.string.WORKGROUP_UPDATE_FAILED;
        }
        else if (type == SyncAction.SYNC_DELETE) {
            iResult = (status == 1)?R.string.WORKGROUP_DELETE_SUCCESS:R.string.WORKGROUP_DELETE_FAILED;
        }
        else {
            return "";
        }

        return getString(iResult);
    }

    /**
     * On success a dialog appears only when the workgroup table is unavailable; on failure the
     * text from getMessage is shown, which is empty when no sync action is pending.
     */
    private void resultMessage(int status) {
        String szMessage = getMessage(m_nDataSync, status);
        if (status == 1) {
            MemberWorkgroupDatabase workgroupTable = ((GlobalVelrirel)getActivity().getApplicationContext()).workgroupTable;
            if (workgroupTable == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.REGISTER_MEMBER_FAILED))
                        .setPositiveButton(getString(R.string.confirm_title), null)
                        .show();
            }
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.error_title))
                    .setMessage(szMessage)
                    .setPositiveButton(getString(R.string.confirm_title), null)
                    .show();
        }
    }

    /**
     * Started through the activity with request code 0, so the result reaches the activity's
     * onActivityResult rather than this fragment. The record is attached only when one is loaded.
     */
    private void settingsWorkgroup() {
        Intent intent = new Intent(getActivity(), WithgroupEditor.class);

        if (m_record != null) {
            WorkgroupParcelable bundle = new WorkgroupParcelable(0, m_record);
            intent.putExtra("bundle", bundle);
        }

        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Row counts per list section: section 0 holds the photo card, section 1 is empty, and section
     * 2 starts at 1 for the separator and grows with each row added after it.
     */
    private int[] sections = {1, 0, 1};

    /**
     * Restores the default counts and empties the list; it must run before DisplayRecord so rows
     * and counts are not doubled, and it needs the adapter built by InitialLoad.
     */
    public void Clear() {
        sections[0] 	 = 1;
        sections[1] 	 = 0;
        sections[2] 	 = 1;

        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * A null record is ignored. Rows are added in a fixed order, photo card, separator, optional
     * content row, alarm row, so their positions match the sections counts.
     */
    public void DisplayRecord(Workgroup record) {
        if (record == null) return;

        m_record = record;
        Log.d("............", String.format("COLOR %d ......", m_record.nColor));

        Log.d("............", String.format("RECORD %s -> %d %d -> %d %d ......",
                "true",
                m_record.nMemberRole, AssignStatus.ASSIGN.ordinal(),
                m_record.nMemberRole , PrivilegeLevel.ADMIN.ordinal()));

        adapter.setNotifyOnChange(true);

        // The card title is the group name and its subtitle is the note after Base64 decoding.
        PhotoItem bcard = new PhotoItem(m_record.szGroupName, Base64Strings.decodeBase64(m_record.szNote), R.drawable.user, false);
        bcard.enabled = true;
        bcard.setBridge(new ItemCallback() {
            @Override
            public boolean IsLastItem(CellTemplate item) {
                return false;
            }

            @Override
            public void selectView(View view, int nPos) {
            }

            @Override
            public void selectView(View view) {
                // photo browser
                ImageViewNavigate();

            }

            @Override
            public void setChecked(CellTemplate item, boolean checked) {
            }
        });
        adapter.add(bcard);

        GlobalVelrirel global = (GlobalVelrirel)getActivity().getApplicationContext();

        adapter.add(new SeparatorItem(getString(R.string.DISPLAY_ALARM_SETUP)));

        // The content row appears only when a location is set, yet it displays szAgentID.
        if (!StringUtils.isEmpty(m_record.szLocation)) {
            CellTemplate column = new SubtextItem(getString(R.string.TITLE_CONTENT), m_record.szAgentID, R.string.TITLE_CONTENT);

            column.enabled = true;
            adapter.add(column);

            // Each row added after the separator widens section 2 so click mapping stays aligned;
            // with a location the counts become {1, 0, 3}.
            sections[2]++;
        }

        CellTemplate info = new WorkgroupAlarmItem(m_record.nColor, m_record.nSettings, false, callbackSetup);

        info.enabled = true;
        adapter.add(info);
        sections[2]++;

        // Adapter notifications stay on only while the rows are added and are turned off once the
        // list is built.
        adapter.setNotifyOnChange(false);
        commandLayout.setVisibility(View.VISIBLE);

        // display photo
        runPhotoView();
    }

    /**
     * Gives up when the nick is empty or the first visible child is not a PhotoItemView, for
     * example after the list has scrolled. The image is cached as "Photo/<nick>" in app storage,
     * and a bitmap returned at once is shown immediately.
     */
    private void DownloadPhotoImage(String nick) {
        if (StringUtils.isEmpty(nick)) return;

        String url = UrlBuilder.getPhotoUrl(nick, 1, "Friends", bInternal, getActivity().getBaseContext());

        View firstChild = editList.getChildAt(0);
        if (!(firstChild instanceof PhotoItemView)) return;
        PhotoItemView iconView = (PhotoItemView)firstChild;
        ImageView imageView = iconView.getImageButton();

        String szFileName = String.format("%s/%s", "Photo", nick);
        LoadRequest user = new LoadRequest(url, GlobalVelrirel.getStorageFilename(szFileName), 1, null, getActivity().getBaseContext(), R.drawable.user, true);

        user.imageView = imageView;
        Log.d(".............", String.format("PHOTO NICK %s %d %s", nick, 1, url));

        NickImageLoader imageLoader = new NickImageLoader(user, false);
        Bitmap bitmap = imageLoader.loadNickImage(user.key, 1, url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Posting to the list delays the download until the list has created its children, since
     * DownloadPhotoImage reads child 0.
     */
    private void runPhotoView() {
        editList.post(new Runnable() {
            public void run() {
                DownloadPhotoImage(m_record.szAgentID);
            }
        });
    }

    public SyncAction GetDataSync() { return m_nDataSync; }
    public int GetDataChanged() { return nDataChanged; }
    public Workgroup GetWorkgroup() { return m_record; }

    /**
     * True for a pending update or any counted edit; a pending SYNC_CREATE with no counted edit
     * returns false.
     */
    public boolean IsChanged() {
        return (m_nDataSync == SyncAction.SYNC_UPDATE || nDataChanged > 0)?true:false;
    }

    /**
     * A null record is ignored. The team id becomes the server id that deleteWorkgroup returns to
     * the caller.
     */
    public void SetWorkgroup(Workgroup record) {
        if (record == null) return;
        Clear();

        m_szServerId = record.szTeamId;
        DisplayRecord(record);
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView)parent, v, position, id);
        }
    };

    /**
     * Walks the cumulative section counts to find the section holding the row. With counts {1, 0,
     * 3}, position 2 reaches a total of 4 in section 2, giving nPosition = 4 - 3 = 1, counted back
     * from the section's last row. Only section 0, the photo card, triggers an action.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int nCount = 0, nSection = -1, nPosition = 0;
        for (int i=0; i < sections.length; i++) {
            nCount += sections[i];
            if (nCount > position) {
                nSection = i;
                nPosition = nCount - (position + 1);
                break;
            }
        }
        // A position past every section leaves nSection at -1 and nPosition at the total row
        // count.
        if (nSection < 0) nPosition = nCount;

        selectItem = (CellTemplate)l.getAdapter().getItem(position);
        selectView = v;
        m_nPosition = position;

        Log.d("..........", String.format("SELECT %d %d", nSection, nPosition));
        switch(nSection) {
            case 0:
                LectureEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Message codes: below 0 hides the wait dialog, 0 hides it and reports m_nResultStatus, 1
     * shows it, and 2 carries a SyncRecord whose arg1 is the action ordinal. A create also copies
     * the returned server id into the record, and a delete also removes the local row with that
     * id. The no-argument Handler is bound to the looper of the thread that constructs the
     * fragment.
     */
    Handler mActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 0) {
                waitDialog.dismiss();
            }
            else if (msg.what == 0) {
                waitDialog.dismiss();

                resultMessage(m_nResultStatus);
            }
            else if (msg.what == 1){
                waitDialog.show();
            }
            else if (msg.what == 2) {
                SyncRecord item = (SyncRecord)msg.obj;
                if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
                    m_record.m_key.serverId = item.m_key.serverId;
                    m_nResultStatus = item.m_key.status;
                }
                else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
                    m_nResultStatus = item.m_key.status;
                }
                else if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                    m_nResultStatus = item.m_key.status;

                    MemberWorkgroupDatabase workgroupTable = ((GlobalVelrirel) getActivity().getApplicationContext()).workgroupTable;
                    if (workgroupTable != null) {
                        workgroupTable.deleteWorkgroup(item.m_key.serverId);
                    }
                }
            }
        }
    };

    // Fragment interface

    private String m_szServerId = null;
    private int nMemberCount = 0;

    /**
     * Sets the key SetupChanged uses to store colour changes, so it must be called before the user
     * can pick a colour.
     */
    public void setCollectionId(String collectionId) {
        m_szCollectionId = collectionId;
        Log.d("............", String.format("...WorkgroupContents %s .........", collectionId));
    }

    public WorkgroupPreviewFragment() {
    }

    /**
     * Views exist by this point, so InitialLoad can look them up; a record kept from an earlier
     * view is drawn again through SetWorkgroup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes. Views are looked up each time
        // onCreateView has inflated them, and a retained record is shown again.
        setRetainInstance(true);
        InitialLoad();
        if (m_record != null) {
            SetWorkgroup(m_record);
        }
    }

    /**
     * The "INTERNAL" flag is read from the host activity's intent, so the activity must already be
     * attached here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            WorkgroupParcelable bundle = (WorkgroupParcelable)args.getParcelable("bundle");
        }

        bInternal = getActivity().getIntent().getBooleanExtra("INTERNAL", true);
    }

    /**
     * Inflated without attaching, because the fragment manager adds the view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.with_workgroup_preview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
