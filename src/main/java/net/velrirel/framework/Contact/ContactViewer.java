/*
 * Shows one contact as a list: a photo row, then groups of phones, emails, addresses, a web page
 * and a note under separators. Tapping a row dials, composes mail, opens a map or opens a browser.
 * A device contact (the "contactId" extra) is read at once from the contacts provider. A member
 * contact (the "ID" extra) is fetched through a ContactsSyncer, whose progress and result arrive
 * as messages on mAfterDown. The photo row is filled only after the list has laid it out, from a
 * content URI, inline Base64 data or the image loader's cache and download. Editing, picking and
 * deleting pass the record to other screens through CommonVariables.RestDataSync and then report
 * back with setResult before finishing.
 */
package net.velrirel.framework.Contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.FileUtils;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.auth.AssignStatus;
import app.core.util.contact.AccessType;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.Setup.LoginPage;
import net.velrirel.framework.Setup.PasswordPage;
import net.velrirel.framework.activity.NickImageViewer;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ContactViewer extends AppCompatActivity
{
	/**
	 * Index that the photo row's selectView callback compares against to call linkNavigate, next
	 * to LOGIN_SETUP (0) and PASSWORD_RESET (1).
	 */
	public static final int LINK_COMMAND = 2;

	private ListView contactList;
	private ItemAdapter	adapter;
	private List<CellTemplate> arItem;
	private Contact contactRecord;
	private RestProgressBar mActivity;
	private ContactsSyncer restConnect;
	/**
	 * Per-section row counters: displayContact adds one to entry 1 for each phone, 2 for each
	 * email, 3 for each address, 5 for the web page and 6 for the note, and onListItemClick adds
	 * them up cumulatively against the tapped position.
	 */
	private int [] sections = {1, 1, 1, 1, 0, 1, 0, 0};
	/**
	 * SYNC_EXISTS means nothing has changed yet. An edit result copies the sync type from
	 * RestDataSync, and mAfterDelete may set SYNC_DELETE. CheckFinish returns the contact ID only
	 * when the value is no longer SYNC_EXISTS.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	/**
	 * Stays -1 until setActionCommand finds the signed-in user owns this contact and sets
	 * AccessType.OWNER, which stops later menu changes.
	 */
	private int nAccessType = -1;
	/**
	 * True when the screen was opened with an "ID" extra, meaning a member contact loaded
	 * remotely. It chooses the editor, the photo rules and the menu layout.
	 */
	private boolean bMemberType = false;
	/**
	 * Both come from the "Inbox" and "Service" extras. The collection ID is applied only to
	 * deletes, and an empty service name makes GetServiceName use a default.
	 */
	private String m_szCollectionId = null;
	private String m_szServiceName = null;
	/**
	 * Passed to every service URL, login-info and photo-URL lookup. GetServiceName also uses it to
	 * choose between the two default service names.
	 */
	private boolean bInternal = false;

	/**
	 * MENU_EDIT's value 1 is the same item ID that setActionCommand looks up with findItem(1) and
	 * adds later for member contacts.
	 */
	private final int MENU_EDIT=1;
	private final int MENU_CHECK=2;
	private final int MENU_DELETE=3;
	/**
	 * Bit mask from the "TYPE" extra. Bit value 4 puts the screen in pick mode, where the menu has
	 * only Check and choosing it returns the contact to the caller.
	 */
	private int nIntentType = 0;
	/**
	 * Kept only for member contacts, so the Edit action can be added after the remote record
	 * arrives rather than when the menu is first built.
	 */
	private Menu actionMenu = null;
	
	/**
	 * Runs for Up and Back. The result intent carries the contact's serverId only after an edit or
	 * delete changed m_nDataSync; otherwise the activity finishes without setting a result. Any
	 * change to m_nDataSync happens after contactRecord is set, so the dereference has a record.
	 */
	private void CheckFinish()
	{
		if(m_nDataSync != SyncAction.SYNC_EXISTS) {
		    Intent resultIntent = new Intent();
		    resultIntent.putExtra("ID", contactRecord.m_key.serverId);
	        setResult(Activity.RESULT_OK, resultIntent);
		}
        finish();	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		
		// When the activity is restored but the application state in CommonVariables was never
		// loaded, the screen closes instead of rebuilding, because it depends on that shared
		// state.
		if (savedInstanceState != null && !net.velrirel.framework.CommonVariables.IsApplicationLoaded) {
			finish();
			return ;
		}
	    setContentView(R.layout.with_contactviewer_layout);

	    ActionBar ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	    
	    mActivity = (RestProgressBar)findViewById(R.id.progress);
    	
    	// The adapter wraps arItem, so every adapter.add call below grows this list. The photo row
    	// is always added first, which is why the photo helpers read contactList.getChildAt(0).
    	arItem = new ArrayList<CellTemplate>();
    	adapter = new ItemAdapter(this, arItem);
    	contactList = (ListView)findViewById(R.id.list);
    	contactList.setCacheColorHint(0);
    	contactList.setAdapter(adapter);
    	contactList.setOnItemClickListener(mOnClickListener);
    	contactList.setCacheColorHint(0);
    	
		Log.d("...........", String.format("..NICK %s", getIntent().getStringExtra("contactId")));
		Log.d("...........", String.format("..NICK %s", getIntent().getStringExtra("ID")));
    	// Read before the menu is built, because onCreateOptionsMenu branches on it.
    	this.nIntentType = getIntent().getIntExtra("TYPE", 0);
    	// Member path: contactRecord stays null here and is filled only when mAfterDown receives
    	// message 2 from the fetch started by RestRequest.
    	if(getIntent().getStringExtra("ID") != null) {
    		this.bMemberType = true;
    		this.m_szCollectionId = getIntent().getStringExtra("Inbox");
    		this.m_szServiceName = getIntent().getStringExtra("Service");
        	RestRequest(getIntent().getStringExtra("ID"));
		}
		else {
			// Device path: the record is read synchronously, shown, and its photo is set after
			// layout, because runPhotoView posts the work to the list.
			if(!StringUtils.isEmpty(getIntent().getStringExtra("contactId"))) {
        		String szId = getIntent().getStringExtra("contactId");

        		ContentResolver resolver = getContentResolver();
        		bMemberType = false;
        		Log.d("...........", String.format("Contact ID -> %s", szId));
        		contactRecord = (new ContactsHelper()).GetContact(resolver, szId, true);
        		displayContact(contactRecord);
        		runPhotoView();
    		}
		}
	}
	
	/**
	 * Forwards list taps to onListItemClick, which chooses the action from the tapped row's tag.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			onListItemClick((ListView)parent, v, position, id);
		}
	};
	
	/**
	 * Runs when the photo row's image is tapped. When parentId is a content URI (a device
	 * contact), the viewer gets the contact ID. Otherwise it runs only for serverIds that pass the
	 * email check, and the viewer gets a download URL and the image sequence number.
	 */
	private void ImageViewNavigate()
	{
		Intent intent;
    	Log.d(".........", String.format("...PHOTO PATH... -> %s -> %s", 
    			contactRecord.m_key.serverId, contactRecord.m_key.parentId));
		if(!StringUtils.isEmpty(contactRecord.m_key.parentId)
				 && contactRecord.m_key.parentId.startsWith("content://")) {
			String szPhotoPath = contactRecord.m_key.serverId;
			int nSequence = contactRecord.imageSync;
			
			if(nSequence > 0)
				szPhotoPath = String.format("%s", contactRecord.m_key.serverId, nSequence);
			
            intent = new Intent(this, NickImageViewer.class);
            intent.putExtra("contactId", contactRecord.m_key.serverId);
		}
		else {
			if(!StringUtils.isValidEmail(contactRecord.m_key.serverId))				
				return ;

			String url = getPhotoUrl(contactRecord.m_key.serverId);
			Log.d("..........", String.format("ImageViewNavigate: %s -> %s", url, contactRecord.m_key.serverId));
		
			intent = new Intent(this, NickImageViewer.class);
            intent.putExtra("Download", url);
            intent.putExtra("Sequence", contactRecord.imageSync);
		}
		startActivity(intent);        	 
	}
	
	private void linkNavigate()
	{
		if(contactRecord == null)
			return ;
	}
	
	/**
	 * Decodes inline Base64 photo data and shows it in the photo row. A decoding IOException
	 * returns early and leaves the current image unchanged.
	 */
	private void contactPhoto(String szText)
	{
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		if(!StringUtils.isEmpty(szText)) {
			byte [] abText = null;
			
			try {
				abText = Base64Codec.decode(szText);
			} catch (IOException e) {
				e.printStackTrace();
				return ;
			}
	    	Log.d(".........", String.format("PHOTO PATH... -> %d", abText.length));
			img.setImageBitmap(BitmapFactory.decodeByteArray(abText, 0, abText.length));
		}
	}
	
	/**
	 * Reads back the bitmap now shown in the photo row and compresses it scaled to
	 * BitmapUtils.maxDimension. The cast assumes a BitmapDrawable, so ContactSelect calls this
	 * only after IsExistPhoto returns true.
	 */
	private byte[] getPhotoBitmap()
	{
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		BitmapDrawable bd = (BitmapDrawable)img.getDrawable();
		return BitmapUtils.compressScaled(bd.getBitmap(), BitmapUtils.maxDimension);
	}

	/**
	 * Makes the same choices as setPhotoView: a content URI counts for device contacts only, and
	 * inline data counts when longer than 256 characters. Otherwise the photo counts only if the
	 * loader's cache file exists; for example, imageSync 3 gives the lowercased storage name of
	 * "Photo/<id>" followed by "_3.jpg", and a negative imageSync is clamped to 0.
	 */
	private boolean IsExistPhoto()
	{
		if(contactRecord == null)
			return false;
		
		if(contactList.getChildCount() == 0)
			return false;

		if(StringUtils.isEmpty(contactRecord.photo))
			return false;
		if(!this.bMemberType && contactRecord.photo.startsWith("content://"))
			return true;
		if(contactRecord.photo.length() > 256)
			return true;
		// otherwise look for the photo file DownloadPhotoImage's loader cached for this contact
		return FileUtils.fileExists(String.format("%s_%d.jpg", GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", contactRecord.m_key.serverId)).toLowerCase(), Math.max(contactRecord.imageSync, 0)));
	}
	
	/**
	 * Loads a device contact's photo through MediaStore from its content URI. On an IOException or
	 * a null bitmap the row keeps its default image.
	 */
	private void contactContentPhoto(String szPhotoPath)
	{
		if(StringUtils.isEmpty(szPhotoPath))
			return ;
		
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
        Bitmap bitImage;
		try {
			bitImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(szPhotoPath));
	        if(bitImage != null)
	        	img.setImageBitmap(bitImage);
		} catch (IOException e) {
			bitImage = null;
		}		
	}
	
	/**
	 * Both pages start with request code 0, so onActivityResult handles their OK result only
	 * through its branch for results that carry data.
	 */
	private void setupLoginNavigate()
    {
		Intent intent = new Intent(this, LoginPage.class);
    	intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.login_setup));
		startActivityForResult(intent,0);
    }

	private void resetPasswordNavigate()
    {
		Intent intent = new Intent(this, PasswordPage.class);
    	intent.putExtra(GlobalVelrirel.actionBarTitleKey, getString(R.string.TITLE_FORGOT_PASSWORD));
		startActivityForResult(intent,0);
    }

	
	/**
	 * Only RESULT_OK is handled. A result with data finishes this screen with OK when RestDataSync
	 * holds a contacts record, passing that record's sync type on. A result without data from
	 * request 3 (ContactEdit) reloads the screen when the editor reported SYNC_UPDATE.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(".......", String.format("1onActivityResult %d %d", resultCode, RESULT_OK));
		if(resultCode == RESULT_OK) {
			Log.d(".......", String.format("2onActivityResult %d %d", resultCode, RESULT_OK));
			if(data != null) {
				Log.d(".......", String.format("3onActivityResult %d %d", resultCode, RESULT_OK));
		        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
				if(net.velrirel.framework.CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) != null) {
					Log.d(".......", String.format("4onActivityResult %d %d", resultCode, RESULT_OK));
			        GlobalVelrirel appContext = (GlobalVelrirel)this.getApplicationContext();
					m_nDataSync = net.velrirel.framework.CommonVariables.RestDataSync.getSyncType();

				    setResult(Activity.RESULT_OK, null);
		            finish();
				}				
			}
			else {
				if(requestCode == 3) {
			        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
					Contact syncRecord = (Contact)net.velrirel.framework.CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
					if(syncRecord != null) {
						Log.d(".......", String.format("4onActivityResult %d %d", resultCode, RESULT_OK));
				        GlobalVelrirel appContext = (GlobalVelrirel)this.getApplicationContext();
						m_nDataSync = net.velrirel.framework.CommonVariables.RestDataSync.getSyncType();
				        Log.d(".......", String.format("5onActivityResult %d %d -> %s", 
				        		m_nDataSync.ordinal(), SyncAction.SYNC_UPDATE.ordinal(),
				        		syncRecord.szRecordSyncID));
				        if(m_nDataSync == SyncAction.SYNC_UPDATE) {
				        	contactRecord = syncRecord;
				        	// Change notification is turned on so the clear takes effect on
				        	// screen, then turned off again so the rows re-added by the new fetch
				        	// are batched until mAfterDown message 1 turns it back on.
				        	adapter.setNotifyOnChange(true);
				        	adapter.clear();
				        	adapter.setNotifyOnChange(false);
							
				        	// Fetches the record again by the edited record's serverId, and
				        	// mAfterDown rebuilds the list from the result.
				        	RestRequest(contactRecord.m_key.serverId);
				        }
					}
				}
			}
		}
	}
	
	/**
	 * In pick mode the menu has only Check. For member contacts the menu is captured empty, and
	 * setActionCommand adds Edit only if this runs before the record arrives. Device contacts get
	 * Edit and Delete.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		if((this.nIntentType & 4) != 0) {
	        menu.add(Menu.NONE, MENU_CHECK, Menu.NONE, "Check")
	            .setIcon(R.drawable.ic_action_check)
	            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else {
			if(this.bMemberType) {
				this.actionMenu = menu;
				return true;
			}
	        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit")
            .setIcon(R.drawable.ic_action_edit)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "Delete").setIcon(R.drawable.ic_action_delete);
		}
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up uses the same result rules as Back.
        	CheckFinish();
        	return true;
        	
        case MENU_EDIT:
        	ContactEdit();
        	return true;
        	
        case MENU_CHECK:
        	ContactSelect();
        	return true;

        case MENU_DELETE:
        	// a device contact leaves the provider; the caller reads SYNC_DELETE from RestDataSync
        	if(contactRecord != null)
        		resultMessage(new ContactsHelper().DeleteContact(getContentResolver(), contactRecord.m_key.serverId) ? SyncAction.SYNC_DELETE : SyncAction.SYNC_EXISTS);
        	return true;
        	
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both editors start with request code 3, the value onActivityResult checks. The member editor
     * receives the record through RestDataSync rather than the intent, and the device editor gets
     * only the provider contact ID.
     */
    private void ContactEdit()
    {
    	if(contactRecord == null)
    		return ;
    	
    	Intent intent;
    	if(this.bMemberType) {	        	
    		intent = new Intent(this, ContactMemberEditor.class);
	        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
		    net.velrirel.framework.CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, contactRecord);
	    	intent.putExtra(GlobalVelrirel.actionBarTitleKey, contactRecord.fullName);
	    	intent.putExtra("ID", contactRecord.m_key.serverId);
    	}
    	else {
    		intent = new Intent(this, ContactEditor.class);
    		intent.putExtra("contactId", contactRecord.m_key.serverId);    		
    	}
		startActivityForResult(intent, 3);
    	
     }
    
    /**
     * Returns the chosen contact to the caller. A device contact is returned as a URI under
     * ContactsContract.Contacts.CONTENT_URI. A member contact goes through RestDataSync with its
     * ID in the intent, and its photo field is first replaced with the Base64 of the image on
     * screen, so the caller gets image data even when the photo was downloaded.
     */
    private void ContactSelect()
    {
    	if(contactRecord == null)
    		return ;
    	
    	Intent intent = new Intent();
    	if(!this.bMemberType)
    		intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactRecord.m_key.serverId).buildUpon().build());
    	else {
    		Log.d("............", String.format("PICTURE %s", 
					this.IsExistPhoto() ? "true" : "false"));
    		if(this.IsExistPhoto()) {
    			byte [] bitmapData = getPhotoBitmap();
    			contactRecord.photo = Base64Codec.encode(bitmapData);
    			Log.d("..........", String.format("IsExistPhoto PHOTO BYTES %d %d", contactRecord.photo.length(), bitmapData.length));
    		}
    		Log.d("............", String.format("PICTURE %s -> %d", 
    				this.IsExistPhoto() ? "true" : "false", 
    				contactRecord.photo != null ? contactRecord.photo.length() : 0));
	        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
    		net.velrirel.framework.CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_EXISTS, contactRecord);

	        intent.putExtra("ID", contactRecord.m_key.serverId);
    	}
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * Maps the ordinals of the home, work and other address types to 0, 1 and 2. Any other value
     * is returned unchanged.
     */
    private int GetAddressType(int nType)
    {
        if(nType == PhoneType.HOME_ADRTYPE.ordinal())
        	return 0;
        
        if(nType == PhoneType.WORK_ADRTYPE.ordinal())
        	return 1;
        
        if(nType == PhoneType.ETC_ADRTYPE.ordinal())
        	return 2;

        return nType;
    }

	/**
	 * The post defers setPhotoView until the list has processed pending layout, so getChildAt(0)
	 * returns the photo row instead of null on a freshly filled list.
	 */
	private void runPhotoView()
	{
		// wait until the list has laid out its photo row
		contactList.post(new Runnable() {
			public void run()
			{
				setPhotoView();
			}
		});
	}
	
	/**
	 * The do/while(false) lets each case leave with break. First a content URI (device contacts
	 * only), then inline data longer than 256 characters, and otherwise a download by URL with the
	 * imageSync sequence. For example, a member contact with a 40-character photo value falls
	 * through to the download. With no child views yet, nothing is done.
	 */
	private void setPhotoView()
	{
		if(contactRecord == null)
			return ;
		
		if(contactList.getChildCount() == 0)
			return ;

		do {
			if(!StringUtils.isEmpty(contactRecord.photo)) {
				if(!this.bMemberType && contactRecord.photo.startsWith("content://")) {
					contactContentPhoto(contactRecord.photo);
					break;
				}
				if(contactRecord.photo.length() > 256) {
					contactPhoto(contactRecord.photo);
					break;
				}
			}
			String url = UrlBuilder.getPhotoUrl(contactRecord.m_key.serverId, contactRecord.imageSync, "Friends", this.bInternal, this.getBaseContext());
			DownloadPhotoImage(contactRecord.m_key.serverId, contactRecord.imageSync, url);
		}while(false);
	}
	
	private void webInvoke(String szWeb)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(szWeb.contains("://") ? szWeb : String.format("http://%s", szWeb)));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("helloandroid dialing example", "Call failed", e);
		}
	}
	
	/**
	 * Builds a directions URL from a start and an end place and opens it with ACTION_VIEW. A
	 * missing handler is only logged.
	 */
	private void mapInvoke(String szStart, String szEnd)
	{
		try {
			String szUrl = String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s&hl=ko", 
					szStart, szEnd); 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(szUrl));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("helloandroid dialing example", "Call failed", e);
		}
	}
	
	/**
	 * Looks up only the first match and opens it as a geo:latitude,longitude URI. The activity is
	 * started back on the UI thread. When there is no match or the lookup throws IOException,
	 * nothing opens and the user gets no message.
	 */
	private void mapSearch(final String szValue)
	{
		final Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());  	    
		// The lookup blocks on the network, so it runs off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				List<Address> addresses;
				try {
					addresses = geoCoder.getFromLocationName(szValue, 1);
					if (addresses.size() <= 0) 
						return ;

					double dLatitude = addresses.get(0).getLatitude();
					double dLongitude = addresses.get(0).getLongitude();
					String szQuery = String.format("geo:%f,%f", dLatitude, dLongitude);

					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(szQuery));
					runOnUiThread(new Runnable() {
						public void run() {
							startActivity(intent);
						}
					});
				} catch (IOException e) {
					Log.e("helloandroid dialing example", "Call failed", e);
				}
			}
		}).start();
	}
	
	/**
	 * ACTION_SENDTO with a mailto: URI limits the chooser to email apps and fills in the
	 * recipient.
	 */
	private void emailInvoke(String szValue)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO); 
			intent.setData(Uri.parse(String.format("mailto:%s", szValue))); 
		    startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Log.e("helloandroid dialing example", "Call failed", e);
		}	    
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
	 */
	private void phoneCall(String szValue)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL); 
			intent.setData(Uri.parse(String.format("tel:%s", szValue))); 
		    startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Log.e("helloandroid dialing example", "Call failed", e);
		}	    
	}
	
	/**
	 * Receives the fetch started by RestRequest. Message 1 shows progress and turns on adapter
	 * notification, 2 delivers the Contact and builds the list and menu, and 0 ends the request.
	 * Negative codes only hide the progress bar.
	 */
	Handler mAfterDown = new Handler () {
		@Override
		public void handleMessage (Message msg)
		{
			
			switch (msg.what)
			{
			case 0 :
				mActivity.setVisibility (View.INVISIBLE);
				// Posted again after the fetch, because the list was rebuilt by message 2 and
				// needs a new layout pass before the photo row can be found.
				runPhotoView();
			
				// Any status from 401 upward, server errors included, shows the login dialog. A
				// 404 therefore prompts for login as well.
				if(restConnect.GetResponseCode() >= HttpURLConnection.HTTP_UNAUTHORIZED) {		    	    
		    	    GlobalVelrirel applicationContext = (GlobalVelrirel)ContactViewer.this.getApplicationContext();
		    	    applicationContext.showLoginDialog(ContactViewer.this, null);				
				}
				else {
					// With no record delivered, displayContact(null) shows the registration or
					// not-registered message and falls back to the friends table.
					if(contactRecord == null) 
						displayContact(contactRecord);
				}
				adapter.setNotifyOnChange(false);
				break;
			case 1 :	
				adapter.setNotifyOnChange(true);
				mActivity.setVisibility (View.VISIBLE);
				break;
			case 2 :
				contactRecord = (Contact)msg.obj;
				displayContact(contactRecord);
				setActionCommand(contactRecord);
				break;
			default :
				if(msg.what < 0)
					if(mActivity.getVisibility() == View.VISIBLE)
						mActivity.setVisibility (View.INVISIBLE);				
				break;
			}
		}
	};

	/**
	 * SYNC_DELETE stores the record in RestDataSync with the delete action so the caller can drop
	 * it, then finishes with OK. Any other value leaves the screen open and shows the
	 * delete-failed dialog.
	 */
	private void resultMessage(SyncAction nErrorType)
	{
    	if(nErrorType == SyncAction.SYNC_DELETE) {
		    GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
		    net.velrirel.framework.CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_DELETE, contactRecord);
		    setResult(Activity.RESULT_OK, null);
		    finish ();
		}
		else {
			new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.error_title))
	        .setMessage(getString(R.string.MSG_DELETE_FAILED))
	        .setPositiveButton(getString(R.string.confirm_title), null) 
	      .show();
		}
		
	}
	
	/**
	 * Receives the remote delete started by deleteRecord. Message 2 sets SYNC_DELETE only for a
	 * delete action whose record status is 1. Both the end message (0) and error codes (negative)
	 * then report, so an error after a confirmed delete still counts as success.
	 */
	Handler mAfterDelete = new Handler () {
		@Override
		public void handleMessage (Message msg)
		{
			
			switch (msg.what)
			{
			case 0 :
				mActivity.setVisibility (View.INVISIBLE);
			    resultMessage(m_nDataSync);
			    break;
			case 1 :		
				mActivity.setVisibility (View.VISIBLE);
				break;
			case 2 :
	            if(msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
	                SyncRecord cSync = (SyncRecord)msg.obj;
					if(cSync.m_key.status == 1)
						m_nDataSync = SyncAction.SYNC_DELETE;
				}
				break;
			default :
				if(msg.what < 0) {
					if(mActivity.getVisibility() == View.VISIBLE)
						mActivity.setVisibility (View.INVISIBLE);
					resultMessage(m_nDataSync);
				}
				break;
			}
		}
	};

	/**
	 * A new syncer is bound to mAfterDelete, with the same service selection as the fetch. The
	 * collection ID is applied only when the "Inbox" extra was given.
	 */
	private void deleteRecord()
	{
		restConnect = new ContactsSyncer(mAfterDelete);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
	    restConnect.SetConnectPoint(applicationContext.GetServiceLoginInfo(this.GetServiceName(), this.bInternal));
	    if(this.m_szCollectionId != null)
	    	restConnect.SetCollectionId(this.m_szCollectionId);
	    restConnect.DeleteRecord(contactRecord);
	}
	
	/**
	 * The "Service" extra takes priority. Without it, bInternal chooses between the two default
	 * service names.
	 */
	private String GetServiceName()
	{
    	return StringUtils.isEmpty(this.m_szServiceName) ? 
    			(this.bInternal ? 
    					net.velrirel.framework.CommonVariables.DEFAULT_SERVICENAME :
    					net.velrirel.framework.CommonVariables.DEFAULT_MEMBER_SERVICE) 
    				: this.m_szServiceName;
	}

	/**
	 * Each request gets a new syncer bound to mAfterDown and replaces restConnect. When no URL is
	 * configured for the service it returns silently, and no message ever arrives, so the screen
	 * stays empty.
	 */
	public void RestRequest(String szNick)
	{
		restConnect = new ContactsSyncer(mAfterDown);
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        String szServiceUrl = this.GetServiceName();
        if(StringUtils.isEmpty(applicationContext.getServiceUrl(szServiceUrl, this.bInternal)))
        	return ;
	    restConnect.SetConnectPoint(applicationContext.GetServiceLoginInfo(szServiceUrl, this.bInternal));
		Log.d("...........", String.format("NICK %s", szNick));
	    restConnect.FetchRecord(szNick);
	}
	
	/**
	 * Notes are stored as Base64. They are decoded with the platform default charset, and an empty
	 * note or a decoding failure gives an empty string.
	 */
	private String getDecodeString(String value)
	{
		String szDecode = "";
		do {
			if(StringUtils.isEmpty(value))
				break;
			try {
				byte [] abText = Base64Codec.decode(value);
				szDecode = new String(abText);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}while(false);
	    Log.d(".........", String.format("NOTE %s -> %s", value, szDecode));
		return szDecode;
	}
	
	/**
	 * Encodes the text as Base64 with flags 0 for use as a download file name. It returns null if
	 * encoding throws.
	 */
	private String getFilename(String szValue)
	{
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
		String encoded = null;
		try {
	        encoded = Base64Codec.encodeWithFlags(szValue.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encoded;
	} 
	
	/**
	 * Starts an ImageDownloadTask into the photo row, named by the Base64 of the current photo
	 * value, and always returns true.
	 */
	private boolean DownloadTaskImage(String szPath)
	{
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		new net.velrirel.framework.media.ImageDownloadTask (img)
    	.execute(szPath, this.getFilename(contactRecord.photo));
		
		return true;
	}
	
	/**
	 * The cache name "Photo/<name>" is the same storage name IsExistPhoto checks. A sequence above
	 * 0 loads by key and sequence, and otherwise by name only. The request also carries the
	 * ImageView and the default user drawable, and a bitmap returned at once is set immediately.
	 */
	private void DownloadPhotoImage(String szName, int nSequence, String szPath)
	{
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();		
		String szCacheName = String.format("%s/%s", "Photo", szName);
		LoadRequest loadRequest = new LoadRequest(szPath,
				GlobalVelrirel.getStorageFilename(szCacheName), nSequence, null, this.getBaseContext(), R.drawable.user, true);
		loadRequest.imageView = img;
		Log.d(".............", String.format("PHOTO NICK %s (%s) %d %s", 
				szName, loadRequest.key, nSequence, szPath));
		NickImageLoader loader = new NickImageLoader(loadRequest, false);
		Bitmap bitImage = null;
		if(nSequence > 0)
			bitImage = loader.loadNickImage(loadRequest.key, nSequence, szPath);
		else
			bitImage = loader.loadNickImageByName(loadRequest.key, szPath);
        if(bitImage != null)
        	img.setImageBitmap(bitImage);
		return ;
	}
	
	/**
	 * Starts a threaded fetch of the drawable straight into the photo row and always returns true.
	 */
	private boolean DownloadBackgroundImage(String szPath)
	{
		ImageView img = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		new net.velrirel.framework.codes.ImageFetcher().fetchDrawableOnThread(szPath, img);
		return true;
	}	
	
	/**
	 * Builds "<service URL>/RestStorage/VirtualPhoto?filename=<Base64 of account>&<auth
	 * parameters>" for the current service. An empty account returns null.
	 */
	private String getPhotoUrl(String szAccount)
	{
		if(StringUtils.isEmpty(szAccount))
			return null;
		
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
        String encoded = null;
		try {
            encoded = Base64Codec.encodeWithFlags(szAccount.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
        String szServiceName = this.GetServiceName();
        return String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", 
        		applicationContext.getServiceUrl(szServiceName, bInternal),
                encoded,
                applicationContext.GetAuthParam(szServiceName, bInternal)
                );
	}

	/**
	 * Not linked unless the nick passes the email check and differs from the signed-in user's
	 * nick. A nick outside the app's domain also needs a friends-table record whose sync ID is a
	 * positive number: "0" fails and "12" passes. The result is then cleared when the auth
	 * record's compareVersion against the installed version name is below zero.
	 */
	private boolean IsMemberLinked(String nick)
	{
		boolean bLinked = false;
		do {
			if(StringUtils.isEmpty(nick) 
					|| !StringUtils.isValidEmail(nick))
					break;

	        GlobalVelrirel applicationContext = (GlobalVelrirel)ContactViewer.this.getApplicationContext();
			bLinked = !StringUtils.isEqualOrBothEmpty(nick, net.velrirel.framework.CommonVariables.m_szNickName);
			if(bLinked) {
				if(!nick.endsWith(applicationContext.m_szDomain)) {
			        SyncRecord record = applicationContext.friendsTable.selectRecord(nick);
			        bLinked = ((record != null) 
			        		&& !StringUtils.isEmpty(record.szRecordSyncID)
			        		&& StringUtils.isNumeric(record.szRecordSyncID)
			        		&& Long.parseLong(record.szRecordSyncID) > 0);
				}
			}
			try {
				String szVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				if(bLinked 
						&& applicationContext.getAuthRecord().compareVersion(szVersion) < 0)
			    	bLinked = false;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
		}while(false);
		return bLinked;
	}
	
	private void MemberRegisterMessage(String szMessage)
	{
        GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
		// The member file "<nickname>.dat" is deleted before the dialog appears, whichever button
		// the user then picks.
		final String szMemberFile = String.format("%s.dat", net.velrirel.framework.CommonVariables.m_szNickName);
		net.velrirel.framework.CommonVariables.deleteFilename(szMemberFile, false);
	    (new AlertDialog.Builder(this))
	      .setTitle(this.getString(R.string.confirm_title))		  
	      .setMessage(szMessage)
	      .setPositiveButton(this.getString(R.string.confirm_title), new DialogInterface.OnClickListener(){
	  	    // The confirm button only closes the dialog.
	  	    public void onClick(DialogInterface dialog, int whichButton){
	  	      
	  	    }
	  	    	})	 
	      .setNegativeButton(this.getString(R.string.RETRY_MEMBER_REGISTER), new DialogInterface.OnClickListener() {
	  	    public void onClick(DialogInterface dialog, int whichButton) {
	  	    	Intent intent = new Intent(ContactViewer.this, RetryMemberRequestPage.class);
        		GlobalVelrirel applicationContext = (GlobalVelrirel)getApplicationContext();
            	intent.putExtra("Nickname", net.velrirel.framework.CommonVariables.m_szNickName);
        		startActivityForResult(intent, 0);
	  	    }
	  	    })
	      .show();		
	}
	
	/**
	 * Indexes passed to the photo row's selectView. MEMBER_UPDATE has the same value, 3, as the
	 * request code ContactEdit uses.
	 */
	private final int LOGIN_SETUP = 0;
    private final int PASSWORD_RESET = 1;
    public final int MEMBER_UPDATE = 3;

	/**
	 * Acts only while access is unknown and the member menu was captured. When the contact's
	 * serverId equals the signed-in nick, Edit is added once and OWNER is recorded, which stops
	 * further calls. Otherwise menu group 1 is removed, and because nAccessType stays -1 the check
	 * runs again for each record delivered.
	 */
	private void setActionCommand(Contact contact)
	{
        GlobalVelrirel applicationContext = (GlobalVelrirel)ContactViewer.this.getApplicationContext();
	    if(nAccessType < 0 && this.actionMenu != null) {
	    	if(net.velrirel.framework.CommonVariables.m_szNickName.compareTo(this.contactRecord.m_key.serverId) == 0) {
		        if(actionMenu.findItem(1) == null)
		        	actionMenu.add(0, 1, 0, "Edit")
		        	.setIcon(R.drawable.ic_action_edit)
		        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);	    		
	            nAccessType = AccessType.OWNER;
	    	}
	    	else 
	    		actionMenu.removeGroup(1);
	    }		
	}
	
    private void displayContact(Contact contact)
    {
    	// No record: if the requested ID is the user's own and membership is not assigned, the
    	// registration dialog is offered; otherwise a not-registered toast appears. The friends
    	// table is then tried, and if it has no record a disabled photo row with just the nick is
    	// shown.
    	if(contact == null) {
    		String szNick = getIntent().getStringExtra("ID");
	        GlobalVelrirel applicationContext = (GlobalVelrirel)this.getApplicationContext();
	        if(!StringUtils.isNull(szNick) 
	        		&& net.velrirel.framework.CommonVariables.m_szNickName.compareTo(szNick) == 0
	        		&& applicationContext.getMemberAssign() != AssignStatus.ASSIGN.ordinal()) {
		        MemberRegisterMessage(this.getString(R.string.REGISTER_ASSING_MESSAGE));
	        }
	        else {
			    Toast.makeText(this, this.getString(R.string.MSG_SERVICE_NOT_REGISTERED), Toast.LENGTH_SHORT).show();
	        }
            contact = applicationContext.friendsTable.selectRecord(szNick);
            if(contact == null) {
	            if(!StringUtils.isEmpty(szNick)) {
	            	String szDescription = null;
	            	final int nImageId = R.drawable.user;
	            	PhotoItem item = new PhotoItem(szNick, szDescription, nImageId, false);
	        		item.enabled = false;
	        		adapter.add(item);
	            }
	            return ;
	        }
    	}
    	
    	// Parts are joined with leading spaces, so an empty initial, department "Sales" and title
    	// "Lead" give " Sales Lead".
    	String szCompany = "";
    	boolean bLinked = this.IsMemberLinked(contact.m_key.serverId);
    	if(!StringUtils.isEmpty(contact.restInitial))
			szCompany += contact.restInitial;
		if(!StringUtils.isEmpty(contact.department))
			szCompany += String.format(" %s", contact.department);
		if(!StringUtils.isEmpty(contact.jobTitle))
			szCompany += String.format(" %s", contact.jobTitle);
		if(!StringUtils.isEmpty(contact.officeLocation))
			szCompany += String.format(" %s", contact.officeLocation);
		Log.d(".............", String.format("COMPANY %s -> [%s] [%s] [%s] [%s]", szCompany, contact.restInitial, contact.department, contact.jobTitle, contact.officeLocation));
		
    	int nImageId = R.drawable.user;
    	PhotoItem item = new PhotoItem(contact.fullName, szCompany, nImageId, bLinked);
		item.enabled = false;
		// Taps on the photo row arrive here. The indexed selectView routes to the password, login
		// or link actions, and the plain selectView opens the image viewer.
		item.setBridge(new ItemCallback() {
			public void setChecked (CellTemplate cellTemplate, boolean arg1)
			{}
			
			public boolean IsLastItem(CellTemplate cellTemplate)
			{
				return false;
			}
			
			public void selectView (View view, int nIndex)
			{
				if(nIndex == PASSWORD_RESET)				
    				resetPasswordNavigate();
				else
				if(nIndex == LOGIN_SETUP)
    				setupLoginNavigate();
				else
				if(nIndex == LINK_COMMAND)
					linkNavigate();
			}
			
			public void selectView (View view) {
				ImageViewNavigate();
			}
		});
		adapter.add(item);

		CellTemplate subItem;
    	CodeTable codeRecords = new CodeTable ();
        if(contact.phones.size() > 0) {
			codeRecords.GetRecords(this, ContactField.PHONE);
			
			adapter.add(new SeparatorItem(getString(R.string.phone_title)));
			for(int i = 0 ; i <  contact.phones.size() ; i++) {
		    	PhoneEntry phoneRecord = contact.phones.get(i);
				// Only the low 12 bits of the type are used as the code key: 0x1002 looks up
				// 0x002. Types with no code entry are labeled TITLE_ETC.
				PropertyEntry description = 
					codeRecords.GetCodeRecord(phoneRecord.type & 0xfff);
				String szType = (description != null) ? description.szDescription : 
					this.getString(R.string.TITLE_ETC);
				subItem = new SubtextItem(szType, phoneRecord.value);
				subItem.enabled = true;
				subItem.setTag(ContactField.PHONE);
				adapter.add(subItem);			
				sections[1]++;
			}
    	}
        if(contact.emails.size() > 0) {
			codeRecords.GetRecords(this, ContactField.EMAIL);
			
			adapter.add(new SeparatorItem(this.getString(R.string.email_title)));
			for(int i = 0 ; i <  contact.emails.size() ; i++) {
				PhoneEntry phoneRecord = contact.emails.get(i);

				PropertyEntry description = 
					codeRecords.GetCodeRecord(phoneRecord.type & 0xfff);
				String szType = (description != null) ? description.szDescription : 
					this.getString(R.string.TITLE_ETC);
				subItem = new SubtextItem(szType, phoneRecord.value);
				subItem.enabled = true;
				subItem.setTag(ContactField.EMAIL);
				adapter.add(subItem);
				sections[2]++;
			}
    	}		
		if(contact.addresses.size() > 0) {
			codeRecords.GetRecords(this, ContactField.ADDRESS);
			
			adapter.add(new SeparatorItem(this.getString(R.string.address_title)));
			for(int i = 0 ; i <  contact.addresses.size() ; i++) {
				// Parts are joined with single spaces, so street "1 Main" with only region "X"
				// gives "1 Main X". An empty street leaves a leading space.
				PostalAddress phoneRecord = contact.addresses.get(i);
				String szAddress = "";
				if(!StringUtils.isEmpty(phoneRecord.street))
					szAddress = phoneRecord.street;
				if(!StringUtils.isEmpty(phoneRecord.city))
					szAddress += " " + phoneRecord.city;
				if(!StringUtils.isEmpty(phoneRecord.region))
					szAddress += " " + phoneRecord.region;						
				if(!StringUtils.isEmpty(phoneRecord.postalCode))
					szAddress += " " +  phoneRecord.postalCode;
				
				
				PropertyEntry description = 
					codeRecords.GetCodeRecord(phoneRecord.type);
				String szType = (description != null) ? description.szDescription : 
					this.getString(R.string.TITLE_ETC);
				subItem = new SubtextItem(szType, szAddress);
				subItem.enabled = true;
				subItem.setTag(ContactField.ADDRESS);
				adapter.add(subItem);
				sections[3]++;
			}
		}
		// Makes the web page and the note share a single "etc" separator.
		boolean bExist = false;
		if(!StringUtils.isEmpty(contact.webPage)) {
			adapter.add(new SeparatorItem(this.getString(R.string.etc_title)));
			
			subItem = new SubtextItem(getString(R.string.homepage_title), contact.webPage);
			subItem.enabled = true;
			bExist = true;
			subItem.setTag(ContactField.INVITE);
			adapter.add(subItem);
			sections[5]++;
		}        
		if(!StringUtils.isEmpty(contact.note)) {
			if(!bExist)
				adapter.add(new SeparatorItem(getString(R.string.etc_title)));
			// The memo row gets no tag, so onListItemClick matches no action for it.
			subItem = new SubtextItem(getString(R.string.memo_title), 
					getDecodeString(contact.note));
			adapter.add(subItem);
			sections[6]++;
		}        
		getSupportActionBar().setTitle(contact.fullName);
    }

    /**
     * The action comes from the row's ContactField tag: PHONE dials, EMAIL composes, ADDRESS
     * geocodes and opens a map, and INVITE, the web-page row, opens a browser.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	int nType = -1;
    	int nRealPos = 0;
    	for(int i = 0 ; i < sections.length ; i++) {
    		nRealPos += sections[i];
    		if(nRealPos < position)
    			continue;
    		nType = i;
    		break;
    	}
    	
    	SubtextItem item = (SubtextItem)l.getAdapter().getItem(position);
    	ContactField nSectionIndex = (ContactField)item.getTag();
    	if(nSectionIndex == ContactField.PHONE)
    		phoneCall(item.subtext);
    	else
    	if(nSectionIndex == ContactField.EMAIL)
        	emailInvoke(item.subtext);
    	else
        if(nSectionIndex == ContactField.ADDRESS)
        	mapSearch(item.subtext);
    	else
    	if(nSectionIndex == ContactField.INVITE)
    		webInvoke(item.subtext);
    }
	
    /**
     * Interrupts whichever request restConnect last started, fetch or delete.
     */
    public void onDestroy() {
        super.onDestroy();
        
        if (restConnect != null)
        	restConnect.RestInterrupt();
    }
    
    /**
     * Back follows the same result rules as Up, through CheckFinish.
     */
    public void onBackPressed() {
    	CheckFinish();
	}
}
