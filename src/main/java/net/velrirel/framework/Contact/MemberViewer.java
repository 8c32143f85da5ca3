/*
 * Shows one contact's details as a tappable list and lets the user act on them. onCreate picks the
 * source from the launching intent: an "ID" extra fetches a member from the server through a
 * ContactsSyncer whose messages arrive on mAfterDown, while a "contactId" extra loads a device
 * contact through ContactsHelper and renders it at once. displayContact appends a photo header
 * cell and then phone, email, address and extra sections to the adapter, and setPhotoView later
 * fills the header image from a content URI, inline Base64 data or a downloaded file. Row taps
 * dispatch on each cell's ContactField tag to dial, mail, map or browse. Edit and selection hand
 * the record to other screens through the shared CommonVariables.RestDataSync store, and
 * onActivityResult reads it back.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.Numbers;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.auth.AssignStatus;
import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.FileUtils;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.service.contact.FolderType;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.Setup.LoginPage;
import net.velrirel.framework.Setup.PasswordPage;
import net.velrirel.framework.activity.NickImageViewer;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.ImageFetcher;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.framework.media.ImageDownloadTask;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Activity whose contactRecord, adapter rows and m_nDataSync are written by lifecycle callbacks
 * and by the two Handler fields; those handlers are built with the no-argument Handler constructor
 * while the activity is constructed, so they bind to the main looper and run on the UI thread.
 */
public class MemberViewer extends AppCompatActivity
{
    /**
     * Button id that the header cell passes to its selectView callback; it shares one numbering
     * with LOGIN_SETUP (0) and PASSWORD_RESET (1), and unlike them it is public.
     */
    public static final int LINK_COMMAND = 2;

    /**
     * Adapter over arItem; each displayContact call appends to it, so a reload must clear it
     * first, as onActivityResult does.
     */
    private ItemAdapter adapter;
    private List<CellTemplate> arItem;
    private ListView contactList;
    /**
     * Record on screen; for members it stays null until the fetch delivers it, and most methods
     * return early while it is null.
     */
    private Contact contactRecord;

    /**
     * Progress bar shown on a handler's start message (what 1) and hidden on finish or on any
     * negative failure code.
     */
    private RestProgressBar mActivity;

    /**
     * Syncer of the latest request; RestRequest and deleteRecord each replace it, mAfterDown reads
     * its response code, and onDestroy interrupts it.
     */
    private ContactsSyncer restConnect;
    /**
     * Row counts per section slot; displayContact adds one per row, using slot 1 for phones, 2 for
     * emails, 3 for addresses, 5 for the web page and 6 for the note.
     */
    private int[] sections = { 1, 1, 1, 1, 0, 1, 0, 0 };

    /**
     * Outcome reported to the caller; SYNC_EXISTS means nothing changed, so CheckFinish then sets
     * no result. It becomes SYNC_DELETE after a confirmed delete, or takes the staged sync type
     * after a child screen returns.
     */
    private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;    
    /**
     * Stays -1 until setActionCommand grants edit access; once it is set, the menu is not
     * re-evaluated.
     */
    private int nAccessType = -1;
    /**
     * True for a server member opened with "ID", false for a device contact; it chooses the
     * editor, the selection result, the menu and how the photo value is read.
     */
    private boolean bMemberType = false;
    /**
     * Collection id from the "Inbox" extra; deleteRecord sets it on the syncer only when it is
     * present.
     */
    private String m_szCollectionId = null;
    /**
     * Service name from the "Service" extra; GetServiceName falls back to a default when it is
     * empty.
     */
    private String m_szServiceName = null;

    /**
     * Not reassigned in this class; passed to every service URL and login lookup and used to
     * choose the default service name.
     */
    private boolean bInternal = true;
    
    private final int MENU_EDIT = 1;
    private final int MENU_CHECK = 2;
    /**
     * Flags from the "TYPE" extra, read in onCreate before the options menu is built.
     */
    private int nIntentType = 0;

    /**
     * Stored only for member views, so setActionCommand can add Edit later, once it knows whose
     * record arrived.
     */
    private Menu actionMenu = null;
    
    private final int LOGIN_SETUP = 0;
    private final int PASSWORD_RESET = 1;
    /**
     * Request code for both editors; onActivityResult reloads the record only for this code.
     */
    public final int MEMBER_UPDATE = 3;

    /**
     * Called on back and on the home button. The caller gets RESULT_OK with the server id under
     * "ID" only when m_nDataSync moved away from SYNC_EXISTS; otherwise the activity finishes with
     * no result set, which Android reports as RESULT_CANCELED.
     */
    private void CheckFinish()
    {
        if(m_nDataSync != SyncAction.SYNC_EXISTS)
        {
            Intent intent = new Intent();

            intent.putExtra("ID", contactRecord.m_key.serverId);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Members go to MemberEditor with the record staged in RestDataSync and the id under "ID".
     * Device contacts go to ContactEditor with "contactId". Both editors start with MEMBER_UPDATE
     * so onActivityResult can pick up changes.
     */
    private void ContactEdit()
    {
        Intent intent = null;
        String szIdValue = null;
        String szIdName = null;

        if(bMemberType)
        {
            if(contactRecord == null)
                return;

            intent = new Intent(this, MemberEditor.class);

            GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

            // Stages the record as SYNC_EXISTS in the shared store; onActivityResult later reads
            // the store to learn what the editor did.
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, contactRecord);
            intent.putExtra(GlobalVelrirel.actionBarTitleKey, contactRecord.fullName);
            szIdValue = contactRecord.m_key.serverId;
            szIdName = "ID";
        }
        else
        {
            if(contactRecord == null)
                return;

            intent = new Intent(this, ContactEditor.class);
            szIdValue = contactRecord.m_key.serverId;
            szIdName = "contactId";
        }

        intent.putExtra(szIdName, szIdValue);

        startActivityForResult(intent, MEMBER_UPDATE);
    }

    /**
     * Returns the shown contact to the caller in selection mode. A device contact comes back as a
     * Contacts content URI; a member comes back as "ID" plus the record staged in RestDataSync,
     * with the photo on screen embedded first when IsExistPhoto finds one.
     */
    private void ContactSelect()
    {
        Intent intent = null;
        String szIdValue = null;
        String szIdName = null;

        if(contactRecord == null)
            return;

        intent = new Intent();

        if(!bMemberType)
        {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactRecord.m_key.serverId);

            intent.setData(contactUri.buildUpon().build());
        }
        else
        {
            Log.d("............", String.format("PICTURE %s", IsExistPhoto()? "true" : "false"));

            if(IsExistPhoto())
            {
                // Reads the header image's current bitmap, so the photo must already be displayed;
                // IsExistPhoto only shows that a source exists.
                byte [] thumb = getPhotoBitmap();

                // The photo field now holds the Base64 of the scaled, compressed header bitmap
                // instead of its earlier content.
                contactRecord.photo = Base64Codec.encode(thumb);

                Log.d("..........", String.format("IsExistPhoto PHOTO BYTES %d %d", contactRecord.photo.length(), thumb.length));
            }

            Log.d("............", String.format("PICTURE %s -> %d", IsExistPhoto()? "true" : "false",
                    contactRecord.photo != null ? contactRecord.photo.length() : 0));

            GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, contactRecord);

            szIdValue = contactRecord.m_key.serverId;
            szIdName = "ID";
            intent.putExtra(szIdName, szIdValue);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hands the url and the header image view to an ImageFetcher and returns true whatever the
     * load's outcome.
     */
    private boolean DownloadBackgroundImage(String url)
    {
        // Child 0 is taken to be the header's PhotoItemView; getChildAt counts only visible
        // children, so this relies on the first row being on screen.
        PhotoItemView photoItem = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = photoItem.getImageButton();

        ImageFetcher fetcher = new ImageFetcher(); 
        fetcher.fetchDrawableOnThread(url, photoButton); 

        return true;
    }

    /**
     * Loads a member photo into the header, with the user drawable as the default image and a
     * cache file under Photo/<key>.
     */
    private void DownloadPhotoImage(String key, int sequence, String url)
    {
        PhotoItemView photoItem = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = photoItem.getImageButton();

        String fileName = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", key));
        LoadRequest request = new LoadRequest(url, fileName, sequence, null, getBaseContext(), R.drawable.user, true);

        request.imageView = photoButton;

        Log.d(".............", String.format("PHOTO NICK %s (%s) %d %s", key, request.key, sequence, url));

        NickImageLoader photoLoader = new NickImageLoader(request, false);

        Bitmap photoImage = null;

        // sequence is the record's imageSync: with 3 the loader fetches version 3 of the image,
        // and with 0 or a negative value it loads by name alone. A null result leaves the header
        // unchanged.
        if(sequence > 0)
            photoImage = photoLoader.loadNickImage(request.key, sequence, url);
        else
            photoImage = photoLoader.loadNickImageByName(request.key, url);

        if(photoImage != null)
            photoButton.setImageBitmap(photoImage);
    }

    /**
     * Runs an ImageDownloadTask into the header image, naming the file with the Base64 of the
     * photo value through getFilename; returns true without waiting.
     */
    private boolean DownloadTaskImage(String url)
    {
        PhotoItemView photoItem = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = photoItem.getImageButton();

        ImageDownloadTask task = new ImageDownloadTask(photoButton);

        task.execute(new String[] {
                url,
                getFilename(contactRecord.photo)
        });

        return true;
    }

    /**
     * Maps the ordinals of the home, work and other address types to 0, 1 and 2. For example, the
     * ordinal of WORK_ADRTYPE gives 1, and any other value comes back unchanged.
     */
    private int GetAddressType(int nMode)
    {
        int nAddrType = nMode;
        
        if(nMode == PhoneType.HOME_ADRTYPE.ordinal())
            nAddrType = 0;
        else
        if(nMode == PhoneType.WORK_ADRTYPE.ordinal())
            nAddrType = 1;
        else
        if(nMode == PhoneType.ETC_ADRTYPE.ordinal())
            nAddrType = 2;
        
        return (nAddrType);
    }
    
    /**
     * The "Service" extra wins when it is non-empty; otherwise bInternal picks the internal
     * default or the member default.
     */
    private String GetServiceName()
    {
        String szServiceName = m_szServiceName;

        if(StringUtils.isEmpty(szServiceName))
        {
            szServiceName = bInternal ? CommonVariables.DEFAULT_SERVICENAME :
                    CommonVariables.DEFAULT_MEMBER_SERVICE;
        }

        return szServiceName;
    }

    private void ImageViewNavigate()
    {
        String szUrl = null;

        Log.d(".........", String.format("...PHOTO PATH... -> %s -> %s",
                contactRecord.m_key.serverId, contactRecord.m_key.parentId));

        if(StringUtils.isEmpty(contactRecord.m_key.parentId) ||
                !contactRecord.m_key.parentId.startsWith("content://"))
        {
            if(StringUtils.isValidEmail(contactRecord.m_key.serverId))
            {
                szUrl = getPhotoUrl(contactRecord.m_key.serverId);

                Log.d("..........", String.format("ImageViewNavigate: %s -> %s",
                        szUrl, contactRecord.m_key.serverId));

                Intent intent = new Intent(this, NickImageViewer.class);

                intent.putExtra("Download", szUrl);
                intent.putExtra("Sequence", contactRecord.imageSync);

                startActivity(intent);
            }
        }
        else
        {
            String szKey = contactRecord.imageSync > 0 ? String.format("%s", contactRecord.m_key.serverId,
                    contactRecord.imageSync) : contactRecord.m_key.serverId;

            Intent intent = new Intent(this, NickImageViewer.class);

            intent.putExtra("contactId", contactRecord.m_key.serverId);

            startActivity(intent);
        }
    }

    /**
     * Answers with the same checks setPhotoView uses to pick a source. It returns false for a
     * missing record, an empty list or an empty photo, and true for a device content URI.
     */
    private boolean IsExistPhoto()
    {
        boolean bResult = false;

        if(contactRecord == null)
            return (false);

        if(contactList.getChildCount() == 0)
            return (false);

        if(!StringUtils.isEmpty(contactRecord.photo))
        {
            if(!bMemberType && contactRecord.photo.startsWith("content://"))
                bResult = true;
            else
            {
                // A photo value longer than 256 characters is treated as inline Base64 image data.
                // A shorter value is treated as a reference, and is checked against the file that
                // DownloadPhotoImage's loader caches under Photo for the server id. setPhotoView uses
                // the same threshold, so the two methods must change together.
                if(contactRecord.photo.length() > 256)
                    bResult = true;
                else
                {
                    bResult = FileUtils.fileExists(String.format("%s_%d.jpg", GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", contactRecord.m_key.serverId)).toLowerCase(), Math.max(contactRecord.imageSync, 0)));
                }
            }
        }

        return (bResult);
    }

    /**
     * Decides whether the header offers the link button. The address must be a valid email other
     * than the signed-in nick, and it must either end with the application's domain or map in
     * friendsTable to a numeric, positive sync id. The auth record can still veto it by version.
     */
    private boolean IsMemberLinked(String szNickEmail)
    {
        boolean bResult = false;

        if(!StringUtils.isEmpty(szNickEmail) && StringUtils.isValidEmail(szNickEmail))
        {
            GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

            // The signed-in user's own nick is never linkable.
            if(!StringUtils.isEqualOrBothEmpty(szNickEmail, CommonVariables.m_szNickName))
            {
                if(szNickEmail.endsWith(application.m_szDomain))
                    bResult = true;
                else
                {
                    SyncRecord recordIID = application.friendsTable.selectRecord(szNickEmail);

                    if((recordIID != null) && !StringUtils.isEmpty(recordIID.szRecordSyncID) &&
                            StringUtils.isNumeric(recordIID.szRecordSyncID)) 
                    {
                        // A stored id of "0" stays unlinked, while "17" links.
                        long lIID = Long.parseLong(recordIID.szRecordSyncID);

                        if(lIID > 0)
                            bResult = true;
                    }
                }
            }

            try
            {
                // Version name of the installed app; if it cannot be found, the result keeps the
                // value it had.
                String szVersionName = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                if(bResult)
                {
                    // A negative comparison against the installed version turns a positive answer
                    // off.
                    if(application.getAuthRecord().compareVersion(szVersionName) < 0)
                        bResult = false;
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * Deletes the "<nick>.dat" file and then shows a dialog. Its positive button only dismisses
     * it, and its negative button opens RetryMemberRequestPage with the nick.
     */
    private void MemberRegisterMessage(String messageText)
    {
        GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

        CommonVariables.deleteFilename(String.format("%s.dat", CommonVariables.m_szNickName), false);

        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.confirm_title))
        .setMessage(messageText)
        .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        })
        .setNegativeButton(getString(R.string.RETRY_MEMBER_REGISTER), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent intent = new Intent(MemberViewer.this, RetryMemberRequestPage.class);
                GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

                intent.putExtra("Nickname", CommonVariables.m_szNickName);

                startActivityForResult(intent, 0);
            }
        })
        .show();
    }

    /**
     * Loads a device contact's photo from its content URI into the header; on an IOException the
     * default image stays.
     */
    private void contactContentPhoto(String szPhotoUri)
    {
        if(StringUtils.isEmpty(szPhotoUri))
            return;

        PhotoItemView hitemView = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = hitemView.getImageButton();

        try
        {
            Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(szPhotoUri));

            if(bitmap != null)
                photoButton.setImageBitmap(bitmap);
        }
        catch(IOException e)
        {
        }
    }

    /**
     * Decodes an inline Base64 photo into the header; if decoding fails, it returns and the
     * default image stays.
     */
    private void contactPhoto(String photoPath)
    {
        PhotoItemView hitemView = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = hitemView.getImageButton();

        if(!StringUtils.isEmpty(photoPath))
        {
            byte [] photoData = null;

            try
            {
                photoData = Base64Codec.decode(photoPath);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return;
            }

            Log.d(".........", String.format("PHOTO PATH... -> %d", photoData.length));

            photoButton.setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length));
        }
    }

    // msg.what: 0 finished, 1 started, 2 record result, negative on failure
    Handler mAfterDelete = new Handler()
    {
        // Receives progress from the syncer that deleteRecord creates. Completion and every
        // negative code both end in resultMessage, which finishes only when a successful delete
        // was recorded and otherwise shows the failure dialog.
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 0:
            {
                MemberViewer.this.mActivity.setVisibility(View.INVISIBLE);
                MemberViewer.this.resultMessage(m_nDataSync);

                break;
            }

            case 1:
            {
                MemberViewer.this.mActivity.setVisibility(View.VISIBLE);

                break;
            }

            case 2:
            {
                // Only a delete result whose record status is 1 counts. Any other result leaves
                // m_nDataSync unchanged, so the final message reports failure.
                if((msg.arg1 == SyncAction.SYNC_DELETE.ordinal()))
                {
                    SyncRecord record = (SyncRecord)msg.obj;

                    if(record.m_key.status == 1)
                    {
                        m_nDataSync = SyncAction.SYNC_DELETE;
                    }
                }

                break;
            }

            default:
            {
                if(msg.what < 0)
                {
                    if(MemberViewer.this.mActivity.getVisibility() == View.VISIBLE)
                        MemberViewer.this.mActivity.setVisibility(View.INVISIBLE);

                    MemberViewer.this.resultMessage(m_nDataSync);
                }

                break;
            }
            }
        }
    };
    
    /**
     * Builds a syncer bound to mAfterDelete and sets the login info and the optional collection id
     * before DeleteRecord starts the request.
     */
    private void deleteRecord()
    {
        restConnect = new ContactsSyncer(mAfterDelete);

        GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

        restConnect.SetConnectPoint(application.GetServiceLoginInfo(GetServiceName(), bInternal));

        if(m_szCollectionId != null)
            restConnect.SetCollectionId(m_szCollectionId);
        
        restConnect.DeleteRecord(contactRecord);
    }

    /**
     * Appends the header and detail cells for a contact. With no contact, it uses the intent's
     * "ID" as a moniker and shows a not-registered toast or the registration dialog. It then looks
     * the moniker up in friendsTable, and if nothing is found it adds a disabled name-only header
     * and stops.
     */
    private void displayContact(Contact contactItem)
    {
        boolean bLastItem = false;

        if(contactItem == null)
        {
            String szMoniker = getIntent().getStringExtra("ID");
            GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

            // A null moniker or another user's moniker gets the not-registered toast; duration 0
            // is Toast.LENGTH_SHORT. The user's own moniker gets the registration dialog when
            // membership is not yet assigned.
            if(StringUtils.isNull(szMoniker) || (CommonVariables.m_szNickName.compareTo(szMoniker) != 0))
            {
                Toast.makeText(this, getString(R.string.MSG_SERVICE_NOT_REGISTERED), 0).show();
            }
            else
            {
                if(application.getMemberAssign() != AssignStatus.ASSIGN.ordinal())
                    MemberRegisterMessage(getString(R.string.REGISTER_ASSING_MESSAGE));
                else
                {
                    Toast.makeText(this, getString(R.string.MSG_SERVICE_NOT_REGISTERED), 0).show();
                }
            }

            contactItem = application.friendsTable.selectRecord(szMoniker);

            if(contactItem == null)
            {
                if(!StringUtils.isEmpty(szMoniker))
                {
                    CellTemplate cellTitle = new PhotoItem(szMoniker, null, R.drawable.user, false);

                    cellTitle.enabled = false;
                    adapter.add(cellTitle);
                }

                return;
            }
        }

        String szFullTitle = "";

        // restInitial is used only with a company. For example, "R", "Acme", "Sales" and "Lead"
        // give "R Acme Sales Lead", while a department alone gives " Sales" with a leading space.
        if(!StringUtils.isEmpty(contactItem.company) && !StringUtils.isEmpty(contactItem.restInitial))
            szFullTitle += contactItem.restInitial;
        
        if(!StringUtils.isEmpty(contactItem.company))
            szFullTitle += String.format(" %s", contactItem.company);
        
        if(!StringUtils.isEmpty(contactItem.department))
            szFullTitle += String.format(" %s", contactItem.department); 

        if(!StringUtils.isEmpty(contactItem.jobTitle))
            szFullTitle += String.format(" %s", contactItem.jobTitle);

        Log.d(".............", String.format("COMPANY %s -> [%s] [%s] [%s] [%s]",
                szFullTitle, contactItem.restInitial, contactItem.company,
                contactItem.department, contactItem.jobTitle));

        boolean bLinkable = IsMemberLinked(contactItem.m_key.serverId);

        // Header cell built from the name and title line; bLinkable controls its link button, and
        // the bridge below routes taps on its photo and buttons.
        CellTemplate cellTitle = new PhotoItem(contactItem.fullName, szFullTitle, R.drawable.user, bLinkable);

        cellTitle.enabled = false;
        ((PhotoItem) cellTitle).setBridge(new ItemCallback()
        {
            @Override
            public boolean IsLastItem(CellTemplate cell)
            {
                return false;
            }

            @Override
            public void selectView(View hitemView)
            {
                ImageViewNavigate();
            }

            // Button 0 opens login setup, 1 opens the password reset and 2 (LINK_COMMAND) goes to
            // linkNavigate.
            @Override
            public void selectView(View hitemView, int buttonId)
            {
                if(buttonId == PASSWORD_RESET)
                    resetPasswordNavigate();
                else
                if(buttonId == LOGIN_SETUP)
                    setupLoginNavigate();
                else
                if(buttonId == LINK_COMMAND)
                    linkNavigate();
            }

            @Override
            public void setChecked(CellTemplate hitemView, boolean bChecked)
            {
            }
        });
        adapter.add(cellTitle);

        CodeTable cTypeCodeList = new CodeTable();

        if(contactItem.phones.size() > 0)
        {
            // Loads the phone type descriptions into the shared CodeTable; the email and address
            // sections reload it for their own field.
            cTypeCodeList.GetRecords(this, ContactField.PHONE);

            CellTemplate item = new SeparatorItem(getString(R.string.phone_title));

            adapter.add(item);

            for(int i = 0;i < contactItem.phones.size();i ++)
            {
                PhoneEntry entry = contactItem.phones.get(i);
                // Only the low 12 bits select the type code, so type 0x1002 looks up code 0x002. A
                // type with no entry is labelled with TITLE_ETC.
                PropertyEntry eCodeData = cTypeCodeList.GetCodeRecord(entry.type & 0x00000FFF); 

                cellTitle = new SubtextItem(eCodeData != null ? eCodeData.szDescription : getString(R.string.TITLE_ETC), entry.value);
                cellTitle.enabled = true;
                // The tag is what onListItemClick reads to choose dialing for this row.
                cellTitle.setTag(ContactField.PHONE);
                adapter.add(cellTitle);

                sections[1] ++;
            }
        }

        if(contactItem.emails.size() > 0)
        {
            cTypeCodeList.GetRecords(this, ContactField.EMAIL);

            CellTemplate item = new SeparatorItem(getString(R.string.email_title));

            adapter.add(item);

            for(int i = 0;i < contactItem.emails.size();i ++)
            {
                PhoneEntry entry = contactItem.emails.get(i);
                PropertyEntry eCodeData = cTypeCodeList.GetCodeRecord(entry.type & 0x00000FFF);

                cellTitle = new SubtextItem(eCodeData != null ? eCodeData.szDescription : getString(R.string.TITLE_ETC), entry.value);
                cellTitle.enabled = true;
                cellTitle.setTag(ContactField.EMAIL);
                adapter.add(cellTitle);

                sections[2] ++;
            }
        }

        if(contactItem.addresses.size() > 0)
        {
            cTypeCodeList.GetRecords(this, ContactField.ADDRESS);

            CellTemplate item = new SeparatorItem(getString(R.string.address_title));

            adapter.add(item);

            for(int i = 0;i < contactItem.addresses.size();i ++)
            {
                PostalAddress entry = contactItem.addresses.get(i);
                // Parts are joined with spaces: street "1 Main", city "Town" and postal code "123"
                // give "1 Main Town 123". An empty street leaves a leading space.
                String szLocation = "";

                if(!StringUtils.isEmpty(entry.street))
                    szLocation = entry.street; 

                if(!StringUtils.isEmpty(entry.city))
                    szLocation += " " + entry.city; 

                if(!StringUtils.isEmpty(entry.region))
                    szLocation += " " + entry.region; 

                if(!StringUtils.isEmpty(entry.postalCode))
                    szLocation += " " + entry.postalCode; 

                // Address types are looked up whole, without the 12-bit mask used for phones and
                // emails.
                PropertyEntry eCodeData = cTypeCodeList.GetCodeRecord(entry.type);

                cellTitle = new SubtextItem(eCodeData != null ? eCodeData.szDescription : getString(R.string.TITLE_ETC), szLocation);
                cellTitle.enabled = true;
                cellTitle.setTag(ContactField.ADDRESS);
                adapter.add(cellTitle);

                sections[3] ++;
            }
        }

        if(!StringUtils.isEmpty(contactItem.webPage))
        {
            // bLastItem makes the web page and the note share a single "etc" separator.
            if(!bLastItem)
            {
                CellTemplate item = new SeparatorItem(getString(R.string.etc_title));

                adapter.add(item);
                bLastItem = true;
            }

            cellTitle = new SubtextItem(getString(R.string.homepage_title), contactItem.webPage);
            cellTitle.enabled = true;
            // The web page row is tagged INVITE, which onListItemClick maps to webInvoke.
            cellTitle.setTag(ContactField.INVITE);
            adapter.add(cellTitle);

            sections[5] ++;
        }

        if(!StringUtils.isEmpty(contactItem.note))
        {
            if(!bLastItem)
            {
                CellTemplate item = new SeparatorItem(getString(R.string.etc_title));

                adapter.add(item);
                bLastItem = true;
            }

            // The note is stored Base64-encoded and shown decoded; this row gets no ContactField
            // tag.
            cellTitle = new SubtextItem(getString(R.string.memo_title), getDecodeString(contactItem.note));
            adapter.add(cellTitle);

            sections[6] ++;
        }

        // The action bar takes the full name; the fallback path above returns before reaching this
        // line.
        getSupportActionBar().setTitle(contactItem.fullName);
    }

    private void emailInvoke(String szEmailAddr)
    {
        try
        {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);

            mailIntent.setData(Uri.parse(String.format("mailto:%s", szEmailAddr)));
            startActivity(mailIntent);
        }
        catch(ActivityNotFoundException e)
        {
            Log.e("helloandroid dialing example", "Call failed", e);
        }
    }

    // msg.what: 0 finished, 1 started, 2 record received, negative on failure
    Handler mAfterDown = new Handler()
    {
        // Receives the fetch that RestRequest starts. Start shows progress, a record message
        // stores and renders the contact and updates the menu, and completion hides progress,
        // queues the photo, and either asks for login or renders the fallback when no record
        // arrived.
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 0:
            {
                MemberViewer.this.mActivity.setVisibility(View.INVISIBLE);
                // Queues setPhotoView behind this message so it runs once the rows added during
                // the fetch can be laid out; setPhotoView itself skips an empty list.
                MemberViewer.this.runPhotoView();

                // Any response code of 401 or above opens the login dialog instead of rendering.
                if(MemberViewer.this.restConnect.GetResponseCode() >= 401)
                {
                    GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

                    application.showLoginDialog(MemberViewer.this, null);
                }
                else
                if(contactRecord == null)
                {
                    MemberViewer.this.displayContact(contactRecord);
                }

                // Automatic notification is on only from the start message until completion, so
                // adds made during a fetch refresh the list.
                MemberViewer.this.adapter.setNotifyOnChange(false);

                break;
            }

            case 1:
            {
                MemberViewer.this.adapter.setNotifyOnChange(true);
                MemberViewer.this.mActivity.setVisibility(View.VISIBLE);

                break;
            }

            case 2:
            {
                // The record message carries the fetched Contact in obj, and it replaces
                // contactRecord before rendering.
                MemberViewer.this.contactRecord = (Contact)msg.obj;      

                MemberViewer.this.displayContact(contactRecord);
                MemberViewer.this.setActionCommand(contactRecord);

                break;
            }

            default:
            {
                if(msg.what < 0 && MemberViewer.this.mActivity.getVisibility() == View.VISIBLE)
                    MemberViewer.this.mActivity.setVisibility(View.INVISIBLE);

                break;
            }
            }
        }
    };

    /**
     * Decodes Base64 text with the platform default charset; empty input or a decode failure gives
     * "".
     */
    private String getDecodeString(String binaryText)
    {
        String szDecodedText = "";

        if(!StringUtils.isEmpty(binaryText))
        {
            byte [] binaryByte = null;

            try
            {
                binaryByte = Base64Codec.decode(binaryText);
                szDecodedText = new String(binaryByte);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        Log.d(".........", String.format("NOTE %s -> %s", binaryText, szDecodedText));

        return szDecodedText;
    }

    /**
     * Returns the Base64 of the key's bytes with flags 0, or null if encoding fails.
     */
    private String getFilename(String key)
    {
        GlobalVelrirel g = (GlobalVelrirel)getApplicationContext();
        String filename = null;

        try
        {
            filename = Base64Codec.encodeFlags(key.getBytes(), 0);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Returns the header's current image scaled to BitmapUtils.maxDimension and compressed; the
     * header drawable must be a BitmapDrawable.
     */
    private byte [] getPhotoBitmap()
    {
        PhotoItemView photoView = (PhotoItemView)contactList.getChildAt(0);
        ImageView photoButton = photoView.getImageButton();

        return BitmapUtils.compressScaled(((BitmapDrawable)photoButton.getDrawable()).getBitmap(), BitmapUtils.maxDimension);
    }

    /**
     * Builds "<service url>/RestStorage/VirtualPhoto?filename=<Base64 nick>&<auth params>" for the
     * resolved service; an empty nick gives null.
     */
    private String getPhotoUrl(String szNickName)
    {
        if(StringUtils.isEmpty(szNickName))
            return (null);

        GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();
        String szEncodeName = null;

        try
        {
            szEncodeName = Base64Codec.encodeFlags(szNickName.getBytes(), 0);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        String szServiceName = GetServiceName();
        String szUrl = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s",
                application.getServiceUrl(szServiceName, bInternal), szEncodeName,
                application.GetAuthParam(szServiceName, bInternal));

        return szUrl;
    }

    private void linkNavigate()
    {
        Contact record = contactRecord;
    }

    /**
     * Opens a maps directions URL from the start address to the end address, inserted as given; if
     * no app handles it, the failure is only logged.
     */
    private void mapInvoke(String szStartAddress, String szEndAddress)
    {
        try
        {
            String szUrl = String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s&hl=ko",
                    szStartAddress, szEndAddress);

            Intent mapViewIntent = new Intent(Intent.ACTION_VIEW);

            mapViewIntent.setData(Uri.parse(szUrl));
            startActivity(mapViewIntent);
        }
        catch(ActivityNotFoundException e)
        {
            Log.e("helloandroid dialing example", "Call failed", e);
        }
    }

    /**
     * Geocodes the address text to its first match and views it as a geo:latitude,longitude URI;
     * no match does nothing, and an IOException is logged.
     */
    private void mapSearch(final String szSearchTarget)
    {
        final Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        // The lookup blocks on the network, so it runs off the UI thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    List<Address> addrs = geocoder.getFromLocationName(szSearchTarget, 1);

                    if(addrs.size() > 0)
                    {
                        double dLatitude = addrs.get(0).getLatitude();
                        double dLongitude = addrs.get(0).getLongitude();

                        String szGeoUri = String.format("geo:%f,%f", dLatitude, dLongitude);
                        final Intent mapViewIntent = new Intent(Intent.ACTION_VIEW);

                        mapViewIntent.setData(Uri.parse(szGeoUri));
                        // startActivity is moved back to the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                startActivity(mapViewIntent);
                            }
                        });
                    }
                }
                catch(IOException e)
                {
                    Log.e("helloandroid dialing example", "Call failed", e);
                }
            }
        }).start();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call, so it needs
     * no call permission.
     */
    private void phoneCall(String szTelephone)
    {
        try
        {
            String szPhoneNumber = String.format("tel:%s", szTelephone);

            Intent callIntent = new Intent(Intent.ACTION_DIAL);

            callIntent.setData(Uri.parse(szPhoneNumber));
            startActivity(callIntent);
        }
        catch(ActivityNotFoundException e)
        {
            Log.e("helloandroid dialing example", "Call failed", e);
        }
    }

    /**
     * Opens the password page with request code 0; onActivityResult ignores a dataless result for
     * that code.
     */
    private void resetPasswordNavigate()
    {
        Intent intent = new Intent(this, PasswordPage.class);

        intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.TITLE_FORGOT_PASSWORD));

        startActivityForResult(intent, 0);
    }

    /**
     * On a confirmed delete, stages the record as SYNC_DELETE for the caller, returns RESULT_OK
     * and finishes. Any other status shows the delete-failed dialog and keeps the screen open.
     */
    private void resultMessage(SyncAction nStatus)
    {
        if(nStatus == SyncAction.SYNC_DELETE)
        {
            GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_DELETE,
                    contactRecord);
            setResult(RESULT_OK, null);

            finish();
        }
        else
        {
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error_title))
            .setMessage(getString(R.string.MSG_DELETE_FAILED))
            .setPositiveButton(getString(R.string.confirm_title), null)
            .show();
        }
    }

    /**
     * Posts to the list view so setPhotoView runs on a later turn of the UI queue rather than in
     * the middle of the current one.
     */
    private void runPhotoView()
    {
        contactList.post(new Runnable()
        {
            public void run()
            {
                setPhotoView();
            }
        });
    }

    /**
     * Grants editing only to the owner of the record. It acts only while nAccessType is negative
     * and actionMenu is stored, so a record that arrives before onCreateOptionsMenu gets no Edit
     * item. A record whose server id equals the signed-in nick gains Edit once and fixes
     * nAccessType; any other record has group MENU_EDIT removed.
     */
    private void setActionCommand(Contact pRecord)
    {
        GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

        if(nAccessType < 0)
        {
            if(actionMenu != null)
            {
                if(CommonVariables.m_szNickName.compareTo(contactRecord.m_key.serverId) == 0)
                {
                    if(actionMenu.findItem(MENU_EDIT) == null)
                        actionMenu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                    nAccessType = Numbers.modifyAccess;
                }
                else
                    actionMenu.removeGroup(MENU_EDIT);
            }
        }
    }

    private void setPhotoView()
    {
        if(contactRecord == null)
            return;

        if(contactList.getChildCount() == 0)
            return;

        if(!StringUtils.isEmpty(contactRecord.photo))
        {
            if(!bMemberType && contactRecord.photo.startsWith("content://"))
                contactContentPhoto(contactRecord.photo);
            else
            {
                if(contactRecord.photo.length() > 256)
                    contactPhoto(contactRecord.photo);
                else
                {
                    // A short value only says that a photo exists; the URL comes from UrlBuilder
                    // for the "Friends" folder at version imageSync.
                    String szUrl = UrlBuilder.getPhotoUrl(contactRecord.m_key.serverId,
                            contactRecord.imageSync, "Friends", bInternal, getBaseContext());

                    DownloadPhotoImage(contactRecord.m_key.serverId, contactRecord.imageSync, szUrl);
                }
            }
        }
    }

    /**
     * Opens login setup with request code 0, which onActivityResult ignores when no data comes
     * back.
     */
    private void setupLoginNavigate()
    {
        Intent intent = new Intent(this, LoginPage.class);

        intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.login_setup));

        startActivityForResult(intent, 0);
    }

    private void webInvoke(String szResource)
    {
        try
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);

            webIntent.setData(Uri.parse(szResource.contains("://") ? szResource : String.format("http://%s", szResource)));
            startActivity(webIntent);
        }
        catch(ActivityNotFoundException e)
        {
            Log.e("helloandroid dialing example", "Call failed", e);
        }
    }

    /**
     * Starts fetching a member by nick, with results going to mAfterDown. If the service has no
     * URL, it returns at once, and no progress or messages follow.
     */
    public void RestRequest(String szMemberNick)
    {
        restConnect = new ContactsSyncer(mAfterDown);

        GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

        String szServiceName = GetServiceName();
        String szServerUrl = application.getServiceUrl(szServiceName, bInternal);

        if(StringUtils.isEmpty(szServerUrl))
            return;

        restConnect.SetConnectPoint(application.GetServiceLoginInfo(szServiceName, bInternal));

        Log.d("...........", String.format("NICK %s", szMemberNick));

        restConnect.FetchRecord(szMemberNick);
    }

    /**
     * Acts only on RESULT_OK. With data, any request code finishes this screen when a contacts
     * record is staged, passing along the staged sync type. Without data, only MEMBER_UPDATE
     * matters, and a staged SYNC_UPDATE replaces the record and refetches it.
     */
    protected void onActivityResult(int nCode, int nResult, Intent data)
    {
        Log.d(".......", String.format("1onActivityResult %d %d", nResult, RESULT_OK));

        if(nResult == RESULT_OK)
        {
            Log.d(".......", String.format("2onActivityResult %d %d", nResult, RESULT_OK));
            
            if(data != null)
            {
                Log.d(".......", String.format("3onActivityResult %d %d", nResult, RESULT_OK));

                GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

                if(CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) != null)
                {
                    Log.d(".......", String.format("4onActivityResult %d %d", nResult, RESULT_OK));

                    application = (GlobalVelrirel)getApplicationContext();

                    // Copies the staged sync type so the caller can learn what the child screen
                    // did.
                    m_nDataSync = CommonVariables.RestDataSync.getSyncType();

                    setResult(RESULT_OK, null);
                    finish();
                }
            }
            else
            {
                switch(nCode)
                {
                case MEMBER_UPDATE:
                {
                    GlobalVelrirel application = (GlobalVelrirel)getApplicationContext();

                    Contact record = (Contact)CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);

                    if(record != null)
                    {
                        Log.d(".......", String.format("4onActivityResult %d %d", nResult, RESULT_OK));

                        application = (GlobalVelrirel)getApplicationContext();

                        m_nDataSync = CommonVariables.RestDataSync.getSyncType();

                        Log.d(".......", String.format("5onActivityResult %d %d -> %s",
                                m_nDataSync.ordinal(), SyncAction.SYNC_UPDATE.ordinal(), record.szRecordSyncID));

                        if(m_nDataSync == SyncAction.SYNC_UPDATE)
                        {
                            contactRecord = record;

                            // clear runs with notification on so the list empties on screen; the
                            // next fetch's start message turns it on again.
                            adapter.setNotifyOnChange(true);
                            adapter.clear();
                            adapter.setNotifyOnChange(false);

                            // Refetches by server id; mAfterDown then re-renders into the cleared
                            // adapter.
                            RestRequest(contactRecord.m_key.serverId);
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Back goes through CheckFinish so the sync outcome reaches the caller.
     */
    public void onBackPressed()
    {
        CheckFinish();
    }

    /**
     * Sets up the list and then loads from whichever extra is present; with neither extra the list
     * stays empty.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restore with saved state while the application data is not loaded closes the screen
        // instead of building it.
        if(savedInstanceState != null)
        {
            if(!CommonVariables.IsApplicationLoaded)
            {
                finish();
                return;
            }
        }

        setContentView(R.layout.with_member_viewer_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mActivity = (RestProgressBar)findViewById(R.id.progress);

        arItem = new ArrayList<CellTemplate>();
        adapter = new ItemAdapter(this, arItem);
        contactList = (ListView)findViewById(R.id.list);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(mOnClickListener);
 
        // A transparent cache color hint keeps the list background from being painted over while
        // it scrolls.
        contactList.setCacheColorHint(0);

        Log.d("...........", String.format("..NICK %s", getIntent().getStringExtra("contactId")));
        Log.d("...........", String.format("..NICK %s", getIntent().getStringExtra("ID")));

        nIntentType = getIntent().getIntExtra("TYPE", 0);

        // "ID" is checked first, so it wins when both extras are present.
        if(getIntent().getStringExtra("ID") != null)
        {
            bMemberType = true;

            m_szCollectionId = getIntent().getStringExtra("Inbox");
            m_szServiceName = getIntent().getStringExtra("Service");
            RestRequest(getIntent().getStringExtra("ID"));
        }
        else
        if(!StringUtils.isEmpty(getIntent().getStringExtra("contactId")))
        {
            String szIdValue = getIntent().getStringExtra("contactId");
            ContactsHelper hp = new ContactsHelper();

            // Loads the device contact by id; a null result sends displayContact down its fallback
            // path.
            contactRecord = hp.GetContact(getContentResolver(), szIdValue, true);

            bMemberType = false;

            Log.d("...........", String.format("Contact ID -> %s", szIdValue));

            displayContact(contactRecord);
            runPhotoView();
        }
    }

    /**
     * Selection mode shows only Check. A device contact gets Edit at once, and a member view keeps
     * the menu for setActionCommand. For example, TYPE 5 (binary 101) has bit 4 set, while TYPE 3
     * does not.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // intent type bit 4 opens the viewer in selection mode
        if((nIntentType & 4) != 0)
            menu.add(Menu.NONE, MENU_CHECK, Menu.NONE, "Check").setIcon(R.drawable.checkon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
        if(bMemberType == false)
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
            actionMenu = menu;

        return true;
    }

    /**
     * Interrupts the current request before the activity is torn down.
     */
    public void onDestroy()
    {
        if(restConnect != null)
            restConnect.RestInterrupt();

        super.onDestroy();
    }
    
    /**
     * Casts the tapped row to SubtextItem and passes its subtext to the action its ContactField
     * tag selects: PHONE dials, EMAIL mails, ADDRESS geocodes and INVITE opens the web page.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int i = 0;
        int prePosition = 0;

        for(i = 0;i < sections.length;i ++)
        {
            prePosition += sections[i]; 

            if(prePosition >= position)
                break;
        }

        SubtextItem entry = (SubtextItem)l.getAdapter().getItem(position);
        ContactField nDetail = (ContactField)entry.getTag();

        if(nDetail == ContactField.PHONE)
            phoneCall(entry.subtext);
        else
        if(nDetail == ContactField.EMAIL)
            emailInvoke(entry.subtext);
        else
        if(nDetail == ContactField.ADDRESS)
            mapSearch(entry.subtext);
        else
        if(nDetail == ContactField.INVITE)
            webInvoke(entry.subtext);
    }	

    /**
     * Routes list item clicks to onListItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            onListItemClick((ListView)parent, v, position, id);
        }
    };

    /**
     * Edit and Check run ContactEdit and ContactSelect, and the action bar home button finishes
     * the same way back does, through CheckFinish.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case (MENU_EDIT):
        {
            ContactEdit();

            return true;
        }

        case (MENU_CHECK):
        {
            ContactSelect();

            return true;
        }

        case android.R.id.home:
        {
            CheckFinish();

            return true;
        }
        }

        return super.onOptionsItemSelected(item);
    }
}
