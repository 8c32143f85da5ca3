/*
 * Shows one contact as a sectioned list of rows: photo and name, phones, e-mails, addresses, web
 * page and memo. Tapping a row opens a separate editor activity, and the saved contact goes to the
 * server through a ContactsSyncer REST client. The sections counts track how many rows each part
 * of the ItemAdapter holds, so a row position maps back to a contact field both when a tap opens
 * an editor and when saveContact rebuilds the phone, e-mail and address lists from the row tags.
 * Values pass to and from the editors through the shared CommonVariables.RestDataSync: a tap
 * stores the field there, and onActivityResult reads the change back with DisplayRecord and then
 * calls Confirm. A new photo is picked from the gallery, cropped and uploaded with
 * FileDownloadDialog, and the contact is inserted or updated only after the upload message
 * arrives. Server replies arrive as Handler messages and end in resultMessage, which records the
 * change and finishes the activity.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import activesync.contacts.PhoneType;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.attachment.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.common.controls.FileDownloadDialog;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.ImageFetcher;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.items.ExpandItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.framework.itemview.SubtextItemView;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.media.ImageDownloadTask;
import net.velrirel.framework.sync.SyncState;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Edit state is split between contactRecord, the record as loaded or as last returned by the
 * server, and cloneRecord, the copy that saveContact fills from the rows and sends.
 */
public class ContactMemberEditor extends AppCompatActivity {
	private ListView			contactList;
	private ItemAdapter			adapter;

	private ProgressDialog		waitDialog;

	/**
	 * Progress bar shown and hidden by mAfterDown while a contact is fetched by ID.
	 */
	private RestProgressBar			mActivity;
	private List<CellTemplate>	arItem;
	private Contact				contactRecord;
	private Contact				cloneRecord;
	/**
	 * Replaced by every RestRequest call, so it is bound to whichever handler was passed last;
	 * onDestroy interrupts it.
	 */
	private ContactsSyncer		restConnect;
	
	/**
	 * Adapter position of the last tapped row. For a new entry DisplayRecord inserts at this
	 * position, so tapping a section's add row places the new entry just above that row.
	 */
	private int m_nPosition = 0;
	
	/**
	 * Row view that was tapped last; DisplayRecord refreshes it after changing its item in place.
	 */
	private View selectView;
	
	/**
	 * Gallery selection from request code 1. uploadPhoto returns early while it is null and falls
	 * back to its resolved path when no crop file is known.
	 */
	private Uri pickUri;
	/**
	 * Round image view of the photo row; a crop result is shown in it, and onActivityResult starts
	 * cropping only when it is set.
	 */
	private RoundImageView photoView;

	// Main:name; Phone:count; Email:count; Address:count; Etc:2;
	private int sections[] = new int[] { 2, 2, 2, 2, 0, 2, 1, 0 };
	/**
	 * Set by mAfterControl only when the server reports status 1 for a create or update.
	 * resultMessage reads it, so while it is still SYNC_EXISTS a finished request shows the
	 * failure dialog.
	 */
	private	SyncAction	m_nDataSync = SyncAction.SYNC_EXISTS;
	/**
	 * Becomes true once a crop result arrives. It makes saveContact upload the photo before saving
	 * and makes GetContactCompare report a change.
	 */
	private boolean				bPhotoChanged = false;
	private Handler				downHandler;
	/**
	 * Stays null until the first upload; getPhotoBitmap and getQualityPhotoBitmap read the
	 * uploaded attachment from it.
	 */
	private FileDownloadDialog	uploadDialog = null;
	/**
	 * Chooses the service name, the login info and the auth parameters used by every REST and
	 * storage URL built here.
	 */
	private boolean				bInternal = false;
	/**
	 * Path of the cropped image from CropImageActivity; uploadPhoto prefers it over the path
	 * resolved from pickUri.
	 */
	private String				szCropFilename = "";

	/*************************************************************************************
	 * method: DownloadBackgroundImage()
	 * @param szUrl image URL path
	 **************************************************************************************/
	private boolean DownloadBackgroundImage(String szUrl) 
	{
		// Hands the URL and the photo row's image button to ImageFetcher.fetchDrawableOnThread and
		// returns true at once, without waiting for the image. The local contactList hides the
		// list field and holds the image view.
		PhotoItemView	view;
		ImageView		contactList;

		// getChildAt counts only visible child views, so this needs the photo row to be the first
		// visible row of the list.
		view = (PhotoItemView) this.contactList.getChildAt(0);
		contactList = view.getImageButton();

		ImageFetcher		downloader = new ImageFetcher();
		downloader.fetchDrawableOnThread(szUrl, contactList);

		return true;
	}

	/*************************************************************************************
	 * method: DownloadImage()
	 * @param szUrl image URL path
	 **************************************************************************************/
	private boolean DownloadImage(String szUrl) 
	{
		// Reads the image synchronously on the calling thread. Returns true once the drawable is
		// set and false after any exception, which is printed.
		PhotoItemView	view;
		ImageView		contactList;

		view = (PhotoItemView) this.contactList.getChildAt(0);
		contactList = view.getImageButton();

		try {
			URL						url;
			InputStream				iStream;
			HttpURLConnection       urlConnection;

			url = new URL(szUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();

			iStream = urlConnection.getInputStream();

			// The whole response stream is decoded into one Drawable; "src" is only the source
			// name given to it.
			contactList.setImageDrawable(Drawable.createFromStream(iStream, "src"));

			return true;
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}

		return false;
	}

	private void DownloadPhotoImage(String szFilename, int nPhotoIndex, String szUrl) 
	{
		// Loads the contact photo through NickImageLoader, which is given a local file under the
		// storage "Photo" folder and the default user drawable.
		PhotoItemView			view;
		ImageView				contactList;
		NickImageLoader			imageLoader;
		LoadRequest				loadRequest;
		Bitmap					bitmap = null;
		String					szPath;

		view = (PhotoItemView) this.contactList.getChildAt(0);
		contactList = view.getImageButton();

		// For example, szFilename "abc" asks getStorageFilename for "Photo/abc".
		szPath = GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szFilename));

		// CREATE NICK IMAGE LOADER OBJECT
		loadRequest = new LoadRequest(szUrl, szPath, nPhotoIndex, null, getBaseContext(), R.drawable.user, false);
		loadRequest.imageView = contactList;

		imageLoader = new NickImageLoader(loadRequest, false);
		// LOAD IMAGE BY INDEX OR BY NAME
		if(nPhotoIndex > 0)	{
			bitmap = imageLoader.loadNickImage(loadRequest.key, nPhotoIndex, szUrl);
		}
		else {
			bitmap = imageLoader.loadNickImageByName(loadRequest.key, szUrl);
		}

		// A null result leaves whatever image the view already shows.
		if(bitmap != null) contactList.setImageBitmap(bitmap);
	}

	/*************************************************************************************
	 * method: DownloadTaskImage()
	 * @param szUrl image URL path
	 **************************************************************************************/
	private boolean DownloadTaskImage(String szUrl) 
	{
		// Starts an ImageDownloadTask on the photo row's image with the URL and the Base64 form of
		// the record's photo name from getFilename.
		PhotoItemView	view;
		ImageView		contactList;

		view = (PhotoItemView) this.contactList.getChildAt(0);
		contactList = view.getImageButton();
		
		ImageDownloadTask downloadTask = new ImageDownloadTask(contactList);
		downloadTask.execute(szUrl, getFilename(contactRecord.photo));

		return true;
	}

	/*************************************************************************************
	 * Method: getSectionPosition()
	 *************************************************************************************/
	public int getSectionPosition(int nSection)
	{
		// Adds the row counts of all earlier sections, which gives the adapter position of the
		// section's first row. With the starting counts {2,2,2,2,0,2,1,0} and no entries: section
		// 1 gives 2 (phone separator), section 3 gives 6 and section 6 gives 10 (memo row). The
		// counts grow as displayContact and DisplayRecord add entries, so the positions always
		// follow the current rows.
		int		nPosition = 0;

		for (int nId = 0; nId < nSection; nId++)
		{
			nPosition += sections[nId];
		}
		return nPosition;
	}

	/*************************************************************************************
	 * Method: GetAddressType()
	 *************************************************************************************/
	private int GetAddressType(int nType)
	{
		// Maps the ordinals of HOME_ADRTYPE, WORK_ADRTYPE and ETC_ADRTYPE to 0, 1 and 2. Any other
		// value is returned unchanged.
		if (nType == PhoneType.HOME_ADRTYPE.ordinal())
			nType = 0;
		else if (nType == PhoneType.WORK_ADRTYPE.ordinal())
			nType = 1;
		else if (nType == PhoneType.ETC_ADRTYPE.ordinal())
			nType = 2;
		return nType;
	}

	/*************************************************************************************
	 * Method: GetContactCompare()
	 *************************************************************************************/
	private boolean GetContactCompare(Contact peerA, Contact peerB)
	{
		// Text fields go through isEqualOrBothEmpty, so null and an empty string count as equal.
		// The first difference returns false.
		if(StringUtils.isEqualOrBothEmpty(peerA.lastName, peerB.lastName) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.firstName, peerB.firstName) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.middleName, peerB.middleName) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.fullName, peerB.fullName) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.company, peerB.company) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.department, peerB.department) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.jobTitle, peerB.jobTitle) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.officeLocation, peerB.officeLocation) == false) return false;

		// The lists must be the same size, and each entry of A must find an entry in B with the
		// same type and value; order does not matter. For example, A [home 1, work 2] and B [work
		// 2, home 1] match. Every A entry searches all of B.
		if(peerA.phones.size() != peerB.phones.size()) return false;
		for(int nIndex = 0; nIndex < peerA.phones.size(); nIndex++)
		{
			int nFoundIndex = 0;
			while(nFoundIndex < peerB.phones.size())
			{
				if(peerA.phones.get(nIndex).type == peerB.phones.get(nFoundIndex).type
				&& StringUtils.isEqualOrBothEmpty(peerA.phones.get(nIndex).value, peerB.phones.get(nFoundIndex).value)) break;
				nFoundIndex++;
			}
			// The search ran past the end of B, so this A entry has no match.
			if(nFoundIndex == peerB.phones.size()) return false;
		}
			
		if(peerA.emails.size() != peerB.emails.size()) return false;
		for(int nIndex = 0; nIndex < peerA.emails.size(); nIndex++)
		{
			int nFoundIndex = 0;
			while(nFoundIndex < peerB.emails.size())
			{
				if(peerA.emails.get(nIndex).type == peerB.emails.get(nFoundIndex).type
				&& StringUtils.isEqualOrBothEmpty(peerA.emails.get(nIndex).value, peerB.emails.get(nFoundIndex).value)) break;
				nFoundIndex++;
			}
			if(nFoundIndex == peerB.emails.size()) return false;
		}
		
		if(peerA.addresses.size() != peerB.addresses.size()) return false;
		for(int nIndex = 0; nIndex < peerA.addresses.size(); nIndex++)
		{
			int nFoundIndex = 0;
			while(nFoundIndex < peerB.addresses.size())
			{
				// Addresses match only when the type and all seven text parts agree.
				if(peerA.addresses.get(nIndex).type == peerB.addresses.get(nFoundIndex).type
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).extendedAddress, peerB.addresses.get(nFoundIndex).extendedAddress)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).postalCode, peerB.addresses.get(nFoundIndex).postalCode)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).street, peerB.addresses.get(nFoundIndex).street)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).city, peerB.addresses.get(nFoundIndex).city)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).region, peerB.addresses.get(nFoundIndex).region)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).poBox, peerB.addresses.get(nFoundIndex).poBox)
				&& StringUtils.isEqualOrBothEmpty(peerA.addresses.get(nIndex).country, peerB.addresses.get(nFoundIndex).country)) break;
				nFoundIndex++;
			}
			if(nFoundIndex == peerB.addresses.size()) return false;
		}

		if(StringUtils.isEqualOrBothEmpty(peerA.webPage, peerB.webPage) == false) return false;
		if(StringUtils.isEqualOrBothEmpty(peerA.note, peerB.note) == false) return false;
		// The photo is never compared field by field, so a newly picked photo always counts as a
		// change and forces an update.
		if(bPhotoChanged == true)	return false;
			
		return true;
	}

	/*************************************************************************************
	 * method: GetServiceName()
	 *************************************************************************************/
	private String GetServiceName()
	{
		// bInternal picks the default service name; otherwise the member service is used.
		String		szService;

		// CHECK SERVICE TYPE 
		if(bInternal) szService = CommonVariables.DEFAULT_SERVICENAME;
		else         szService = CommonVariables.DEFAULT_MEMBER_SERVICE;

		return(szService);
	}

	/*************************************************************************************
	 * Method: RestSaveContact
	 * @param newRecord
	 *************************************************************************************/
	private void RestSaveContact(Contact newRecord)
	{
		// A full name is required. Without it a toast is shown and no request is made.
		if(StringUtils.isEmpty(newRecord.fullName)) {
			Toast.makeText(this, 
			getString(R.string.REGISTER_FULLNAME_MESSAGE), 
			Toast.LENGTH_SHORT).show();
			return;
		}

		// REST REQUEST
		RestRequest(mAfterControl);
		// RestRequest has just rebuilt restConnect with mAfterControl, so the wait dialog and
		// resultMessage follow this request. A blank server ID on the loaded record means a new
		// contact and is inserted. Otherwise it is updated, unless every compared field is
		// unchanged, in which case the activity closes without a request.
		if(StringUtils.isEmpty(this.contactRecord.m_key.serverId) == true)
		{
			// INSERT MEMBER RECORD ...
			restConnect.InsertRecord(newRecord);
		}
		else {
			// CHECK EDIT ACTION
			if(GetContactCompare(this.contactRecord, newRecord) == false)
			{
				// UPDATE MEMBER RECORD ...
				restConnect.UpdateRecord(newRecord);
			}
			else {
				// NOTHING CHANGED
				finish();
			}
		}
	}

	/**
	 * event: contact cancel
	 */
	private void cancelContact() 
	{
		// Closes without saving and without calling setResult.
		finish();
	}

	/**
	 * event: contact photo display
	 * @param szBuffer
	 */
	private void contactPhoto(String szBuffer) 
	{
		// Treats the string as Base64 image bytes and shows the decoded bitmap on the photo row. A
		// null string does nothing, and a decode error is printed and returns.
		PhotoItemView	view;
		ImageView		contactList;

		view = (PhotoItemView) this.contactList.getChildAt(0);
		contactList = view.getImageButton();

		if (szBuffer != null) 
		{
			byte[] buffer = null;
			try {
				buffer = Base64Codec.decode(szBuffer);
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			contactList.setImageBitmap(bitmap);
		}
	}
	
	/**************************************************************************************
	 * PROCEDURE: createFile
	 **************************************************************************************/
	private void createFile() 
	{
		Intent intent;

		// Opens the gallery chooser with request code 1; onActivityResult picks up the chosen
		// image and moves on to cropping.
		Log.d("......", String.format("CropNavigator... %s", "start"));

		// JUST JUMP THE GALLARY
		intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent,"Open Image"), 1);
	}
	
	private void CropNavigator(String szPath)
	{
		// Request code 21 brings back the cropped file. The source path is sent as the "filename"
		// extra only when it is not empty.
		Log.d("......", String.format("CropNavigator... %s", szPath));

		Intent photoIntent = new Intent(this, CropImageActivity.class);
		if(StringUtils.isEmpty(szPath) == false) photoIntent.putExtra("filename", szPath);
		startActivityForResult(photoIntent, 21);
	}

	private void deleteFiles(String szPath, String szFilename)
	{
		// Deletes, without recursion, each file in the directory whose name starts with
		// szFilename. For example, the prefix "_nick" removes "_nick.png" but not "a_nick.png". An
		// empty or missing path returns at once.
		File	photoFile;
		
		if (StringUtils.isEmpty(szPath))
			return;
		
		photoFile = new File(szPath);
		if (!photoFile.exists()) 
			return;
		File fileList[] = photoFile.listFiles();
		for (int i = 0; i < fileList.length; i++)
		if (fileList[i].getName().indexOf(szFilename, 0) == 0)
			fileList[i].delete();
	}

	private void displayContact(Contact newRecord)
	{
		// Adds the rows in the fixed order that the sections counts assume: photo, name, then
		// separator, entries and add row for phones, e-mails and addresses, then separator, web
		// page and memo.
		SubtextItem		subtextItem;
		PhotoItem		photoItem;
		ExpandItem		expandItem;
		SeparatorItem	separatorItem;
		CodeTable		codeTable;
		PhoneEntry		phoneEntry;
		PostalAddress	addressEntry;
		PropertyEntry	propertyEntry;

		if(newRecord == null) return;

		// Change notification stays on while rows are added so the list redraws, and it is turned
		// off again at the end; the handlers and DisplayRecord toggle it the same way.
		this.adapter.setNotifyOnChange(true);

		photoItem = new PhotoItem(R.drawable.user);
		photoItem.enabled = false;
		// Tapping the photo's button records that view as photoView and starts picking a gallery
		// image.
		photoItem.setBridge( new ItemCallback() 
		{
			@Override
			public void selectView(View view) {
				photoView = (RoundImageView)view;
				createFile();
			}

			@Override
			public boolean IsLastItem(CellTemplate cell) {
				return false;
			}

			@Override
			public void setChecked(CellTemplate cell, boolean bIsChecked) {
			}

			@Override
			public void selectView(View view, int nIndex) {
			}
		});
		photoItem.enabled = true;

		adapter.add(photoItem);

		// Name
		subtextItem = new SubtextItem( newRecord.fullName,	getCompany(newRecord), R.string.contact_name);
		// Its subtext joins company, department, job title and office location through getCompany.
		subtextItem.enabled = true;
		adapter.add(subtextItem);

		codeTable = new CodeTable();

		// 2. TYPE: Phone Items
		separatorItem = new SeparatorItem(getString(R.string.phone_title));
		adapter.add(separatorItem);

		if (newRecord.phones.size() > 0)
		{
			codeTable.GetRecords(this, ContactField.PHONE);
			for (int i = 0; i < newRecord.phones.size(); i++) 
			{
				String szBuffer;

				phoneEntry = newRecord.phones.get(i);

				// Only the low 12 bits of the type select the code entry; for example, 0x1003
				// looks up 0x003. A missing entry falls back to the TITLE_ETC label.
				propertyEntry = codeTable.GetCodeRecord(phoneEntry.type & 0x0FFF);
				if(propertyEntry != null)	szBuffer = propertyEntry.szDescription;
				else						szBuffer = getString(R.string.TITLE_ETC);
				
				subtextItem = new SubtextItem(szBuffer, phoneEntry.value);
				subtextItem.enabled = true;
				subtextItem.setTag(phoneEntry);
				adapter.add(subtextItem);
				// Each entry row adds one to its section's count so that later positions stay in
				// step.
				this.sections[1]++;
			}
		}

		expandItem = new ExpandItem(getString(R.string.PHONE_ADD_TITLE_ETC), R.drawable.phone_add);
		adapter.add(expandItem);

		// 3. EMAIL Items
		separatorItem = new SeparatorItem(getString(R.string.email_title));
		adapter.add(separatorItem);

		if (newRecord.emails.size() > 0)
		{
			codeTable.GetRecords(this, ContactField.EMAIL);
			for (int i = 0; i < newRecord.emails.size(); i++) 
			{
				String szBuffer;

				// E-mail entries share the PhoneEntry type/value shape, and saveContact reads them
				// back as PhoneEntry tags.
				phoneEntry = newRecord.emails.get(i);

				propertyEntry = codeTable.GetCodeRecord(phoneEntry.type & 0x0FFF);
				if(propertyEntry != null)	szBuffer = propertyEntry.szDescription;
				else						szBuffer = getString(R.string.TITLE_ETC);
				
				subtextItem = new SubtextItem(szBuffer, phoneEntry.value);
				subtextItem.enabled = true;
				subtextItem.setTag(phoneEntry);
				adapter.add(subtextItem);
				this.sections[2]++;
			}
		}

		expandItem = new ExpandItem(getString(R.string.EMAIL_ADD_TITLE), R.drawable.phone_add);
		adapter.add(expandItem);

		//4. ADDRESS Items
		separatorItem = new SeparatorItem(getString(R.string.address_title));
		adapter.add(separatorItem);

		if (newRecord.addresses.size() > 0)
		{
			codeTable.GetRecords(this, ContactField.ADDRESS);
			for (int i = 0; i < newRecord.addresses.size(); i++) 
			{
				String szType;
				String szBuffer;

				addressEntry = newRecord.addresses.get(i);

				// Address types are looked up without the 12-bit mask.
				propertyEntry = codeTable.GetCodeRecord(addressEntry.type);
				if(propertyEntry != null)	szType = propertyEntry.szDescription;
				else						szType = getString(R.string.TITLE_ETC);
				
				szBuffer = this.getAddress(addressEntry);
				subtextItem = new SubtextItem(szType, szBuffer);
				subtextItem.enabled = true;
				subtextItem.setTag(addressEntry);
				adapter.add(subtextItem);
				this.sections[3]++;
			}
		}

		expandItem = new ExpandItem(getString(R.string.ADDRESS_ADD_TITLE), R.drawable.phone_add);
		adapter.add(expandItem);

		//5. ETC Items
		separatorItem = new SeparatorItem(getString(R.string.etc_title));
		adapter.add(separatorItem);

		// WEBPAGE ITEMS
		subtextItem = new SubtextItem(getString(R.string.homepage_title), newRecord.webPage);
		subtextItem.enabled = true;
		adapter.add(subtextItem);

		// MEMO ITEMS
		Log.d(".........", String.format("NOTE %s -> %s", newRecord.note, ""));
		// The note is stored in Base64 and shown decoded; saveContact encodes it again.
		subtextItem = new SubtextItem( getString(R.string.memo_title), getDecodeString(newRecord.note) );
		subtextItem.enabled = true;
		adapter.add(subtextItem);
		
		this.adapter.setNotifyOnChange(false);

		// The clone is taken after the rows are built. Editors and saveContact work on the clone,
		// while contactRecord stays the baseline for GetContactCompare.
		this.cloneRecord = this.contactRecord.copy();
		
		// REFRESH PHOTO
		this.runPhotoView();
		
		// ADD EXTRA DETAILS (NAME)
		getSupportActionBar().setTitle(newRecord.fullName);
	}
	
	private void fileUpload(String szFilename, String szServlet, String szFolder) 
	{
		// Shows a horizontal progress dialog that the back key cannot close; its Cancel button
		// dismisses the dialog.
		uploadDialog = new FileDownloadDialog(this);

		uploadDialog.setMessage("Uploading...");
		uploadDialog.setIndeterminate(false);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadDialog.setProgress(0);
		uploadDialog.setCancelable(false);
		
		uploadDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				uploadDialog.dismiss();
			}
		});
		uploadDialog.show();

		// The callback is set before startTask so that the task's message reaches downHandler,
		// which carries on with the save.
		uploadDialog.setCallback(downHandler);
		uploadDialog.startTask(szFilename, szServlet, szFolder);
	}
	
	private String getAddress(PostalAddress addressEntry)
	{
		// Joins street, city, region and postal code with spaces, skipping empty parts. For
		// example, "1 Main", "Town", "", "123" gives "1 Main Town 123", and with an empty street a
		// city "Town" gives " Town".
		String szAddress = "";

		if(StringUtils.isEmpty(addressEntry.street) == false)
			szAddress = addressEntry.street;

		if(StringUtils.isEmpty(addressEntry.city) == false)
		{
			szAddress += " " + addressEntry.city;
		}
		
		if(StringUtils.isEmpty(addressEntry.region) == false)
		{
			szAddress += " " + addressEntry.region;
		}
		
		if(StringUtils.isEmpty(addressEntry.postalCode) == false)
		{
			szAddress += " " + addressEntry.postalCode;
		}

		return szAddress;
	}
	
	private String getCompany(Contact newRecord) 
	{
		// Same joining as getAddress for company, department, job title and office location; an
		// empty company with department "Sales" gives " Sales".
		String szCompany = "";

		if(StringUtils.isEmpty(newRecord.company) == false)
		{
			szCompany = newRecord.company;
		}

		if(StringUtils.isEmpty(newRecord.department) == false)
		{
			szCompany += String.format(" %s", newRecord.department);
		}

		if(StringUtils.isEmpty(newRecord.jobTitle) == false)
		{
			szCompany += String.format(" %s", newRecord.jobTitle);
		}

		if(StringUtils.isEmpty(newRecord.officeLocation) == false)
		{
			szCompany += String.format(" %s", newRecord.officeLocation);
		}

		return szCompany;
	}
	
	
	/************************************************************************************************
	 * non UI member function(s)
	 ************************************************************************************************/
	private String getDecodeString(String szData)
	{
		// Returns "" for empty input or a decode error; otherwise the decoded bytes become text in
		// the platform's default charset.
		String szTitle = "";
		if (StringUtils.isEmpty(szData) == false) 
		{
			byte[] data = null;
			try {
				data = Base64Codec.decode(szData);
				szTitle = new String(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(".........", String.format("NOTE %s -> %s", szData, szTitle));
		return szTitle;
	}
	
	private String getFilename(String szFilename)
	{
		// Returns the Base64 form (options 0) of the name's bytes, or null when encoding throws.
		String szPath = null;

		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());

		try {
			byte[] data = szFilename.getBytes();
			szPath = Base64Codec.encodeWithOptions(data, 0);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return szPath;
	}
	
	private void getPhotoBitmap(Contact newRecord)
	{
		// If the upload produced an attachment with a content ID, its Base64 becomes the record's
		// photo value. The save goes ahead either way, and the old photo value is kept when there
		// is no result.
		if (uploadDialog != null) 
		{
			Attachment attachPath = uploadDialog.getResult();
			if (attachPath != null && StringUtils.isEmpty(attachPath.contentId) == false) {
				byte[] photo = attachPath.contentId.getBytes();
				newRecord.photo = Base64Codec.encode(photo);
				Log.d("................", String.format("PHOTO DISPLAY %s", attachPath.contentId));
			}
		}
		
		RestSaveContact(newRecord);
	}
	
	private String getPhotoUrl(String szFilename) 
	{
		// The stored photo name is Base64 encoded and sent as the VirtualPhoto filename parameter,
		// together with the auth parameters of the current service.
		String szUrl;

		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());

		String szPath = null;
		try {
			byte[] data = szFilename.getBytes();
			szPath = Base64Codec.encodeWithOptions(data, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		szUrl = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", 
		applicationContext.m_szRestUrl, szPath,
		applicationContext.GetAuthParam(GetServiceName(), bInternal));

		return szUrl;
	}
	
	private void getQualityPhotoBitmap(Contact newRecord)
	{
		// GET BITMAP FROM PHOTO VIEW
		PhotoItemView view = (PhotoItemView) this.contactList.getChildAt(0);
		// Compresses the shown photo to JPEG at quality 100; the bytes are used only to measure
		// its size.
		ImageView _ImageView = view.getImageButton();

		BitmapDrawable bitmapDrawable = ((BitmapDrawable) _ImageView.getDrawable());
		Bitmap bitmaps = bitmapDrawable.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] photo = stream.toByteArray();

		if (uploadDialog != null) 
		{
			Attachment attachPath = uploadDialog.getResult();
			if(StringUtils.isEmpty(attachPath.contentId) == false)
			{
				newRecord.photo = Base64Codec.encode(attachPath.contentId.getBytes());
			}
		}

		// The limit is 32*1024+4*1024 = 36864 bytes. A 40000-byte JPEG asks for confirmation
		// first, and choosing cancel leaves without saving.
		if(photo.length > 32*1024+4*1024) {
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm_title))
			.setMessage(getString(R.string.MSG_OVER_PICTURE_SIZE))
			.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					RestSaveContact(newRecord);
				}
			})
			.setNegativeButton(getString(R.string.cancel_title), null)
			.show();
		}
		else RestSaveContact(newRecord);
	}

	/*************************************************************************************
	 * method: getUploadUrl()
	 *************************************************************************************/
	private String getUploadUrl() 
	{
		// Returns null when no service URL is set. Otherwise the upload URL carries the auth
		// parameters, class "Default" and the URL-encoded temporary folder path.
		String szServer;
		String szUrl = null;

		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());

		szServer = applicationContext.getServiceUrl(GetServiceName(), bInternal);
		if(StringUtils.isEmpty(szServer)) return null;

		szUrl = String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s", 
		szServer, applicationContext.GetAuthParam(GetServiceName(), bInternal), "Default",
			URLEncoder.encode(getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH)));

		return szUrl;
	}
	
	private void resultMessage(SyncAction nAction)
	{
		// Creation registers the returned record as a CONTACTS_FOLDER create in the shared sync
		// state and returns RESULT_OK with no data.
		if(nAction == SyncAction.SYNC_CREATE)
		{
			// SYNCHRONIZATE CURRENT CONTACT RECORD
			GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, this.contactRecord);

			setResult(RESULT_OK, null);
		}
		else if(nAction == SyncAction.SYNC_UPDATE)
		{
			// An update needs a record, because its server ID is sent back to the caller.
			if(this.contactRecord == null) return;

			GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());
			// REMOVE CACHED FILES OF OWN PROFILE AFTER UPDATE
			if(StringUtils.isEmpty(this.contactRecord.m_key.serverId) == false)
			{
				// If the updated contact is the user's own profile (its server ID equals
				// m_szNickName), the cached "<nick>.dat" and storage files starting with "_<nick>"
				// are deleted.
				if(this.contactRecord.m_key.serverId.compareTo(CommonVariables.m_szNickName) == 0)
				{
					// REMOVE DATABASE
					CommonVariables.deleteFilename(String.format("%s.dat", CommonVariables.m_szNickName), false);

					// REMOVE PROFILE
					deleteFiles(GlobalVelrirel.getStorageFilename(null), String.format("_%s", CommonVariables.m_szNickName));
				}
			}

			// SYNCHRONIZATE CURRENT CONTACT RECORD
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_UPDATE, this.contactRecord);

			// RETURN PARENT VIEW
			Intent returnIntent = new Intent();
			// The parent activity gets the server ID under the "ID" extra.
			returnIntent.putExtra("ID", this.contactRecord.m_key.serverId);
			setResult(RESULT_OK, returnIntent);
		}
		// MESSAGE/ERROR ACTIONS
		else
		{
			// Any other action, including SYNC_EXISTS when no success was reported, shows an error
			// dialog and keeps the activity open. The message says insert failed only when
			// contactRecord is null.
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error_title))
			.setMessage(getString((this.contactRecord == null)? R.string.MSG_INSERT_FAILED:R.string.MSG_UPDATE_FAILED))
			.setPositiveButton(getString(R.string.confirm_title), null)
			.show();
			return;
		}
		// Reached only after a create or an update.
		finish();
	}

	private void runPhotoView()
	{
		// Posting runs setPhotoView after the list has laid out its child views, which the photo
		// loaders read.
		contactList.post(new Runnable() {
			public void run() {
				setPhotoView();
			}
		});
	}

	/**
	 * Photo values longer than 256 characters are treated as inline Base64 image data. Shorter
	 * values are a stored file name, fetched through getPhotoUrl and DownloadPhotoImage under the
	 * server ID and imageSync index.
	 */
	private void setPhotoView()
	{
		// CHECK CONTACT RECORD
		if(this.contactRecord == null) return;

		// CHECK CHILD VIEW
		if(this.contactList.getChildCount() == 0) return;

		if(StringUtils.isEmpty(this.contactRecord.photo) == false) {
			if(this.contactRecord.photo.length() > 256)	contactPhoto(this.contactRecord.photo);
			else {
				String szPhotoPath = getPhotoUrl(this.contactRecord.photo);
				DownloadPhotoImage(this.contactRecord.m_key.serverId, this.contactRecord.imageSync, szPhotoPath);
			}
		}
	}
	
	/*************************************************************************************
	 * PROCEDURE: uploadPhoto, called by saveContact
	 *************************************************************************************/
	private void uploadPhoto() 
	{
		// Returns without uploading unless a gallery image was picked and a crop result was
		// accepted.
		if(this.pickUri == null) return;
		if(bPhotoChanged == false)	return;
		
		try {
			FileUploader uploader = new FileUploader(this);
			String szBuffer;
			
			if(StringUtils.isEmpty(szCropFilename) == false)	szBuffer = szCropFilename;
			else												szBuffer = uploader.getPath(pickUri);
			Log.d("........", String.format("PICTURE PATH %s", szBuffer));
			
			// If no file path can be found, only a toast is shown. Otherwise the upload goes into
			// the temporary folder, and downHandler finishes the save.
			if(StringUtils.isEmpty(szBuffer))
			{
				Toast.makeText(getApplicationContext(), "Unknown path",  Toast.LENGTH_LONG).show();
			}
			else fileUpload(szBuffer, getUploadUrl(), getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
	}

	/*************************************************************************************
	 * method: DisplayRecord()
	 *************************************************************************************/
	public void DisplayRecord(ContactField nElement)
	{
		// Applies the change an editor left in RestDataSync to the list rows.
		SyncAction		nAction;
		SubtextItem		subtextItem;
		SubtextItemView	subtextItemView;
		
		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());

		// 1. GET ELEMENT API CODE
		nAction = CommonVariables.RestDataSync.getElementSyncType();
		// SYNC_EXISTS means the editor changed nothing.
		if(nAction == SyncAction.SYNC_EXISTS) return;

		// 2. CHECK CALL POSITION
		if(this.selectView == null || this.m_nPosition < 0) return;

		// For a create no existing row is involved, and m_nPosition is the position of the add row
		// that was tapped.
		subtextItemView = null;
		if(nAction != SyncAction.SYNC_CREATE)
		{
			subtextItemView = (SubtextItemView)this.selectView;
			subtextItem = (SubtextItem)this.adapter.getItem(this.m_nPosition);
		}
		else subtextItem = null;

		if (nElement == ContactField.FULLNAME) {
			Contact contactRecord = (Contact) CommonVariables.RestDataSync.GetObject(nElement);
			
			subtextItem.text = contactRecord.fullName;
			subtextItem.subtext = getCompany(contactRecord);
		}
		else if (nElement == ContactField.PHONE) 
		{
			CodeTable codeTable;
			
			PhoneEntry phoneEntry = (PhoneEntry) CommonVariables.RestDataSync.GetObject(nElement);
			
			codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.PHONE);
			
			PropertyEntry propertyEntry = codeTable.GetCodeRecord(phoneEntry.type);
			
			if (nAction == SyncAction.SYNC_CREATE) 
			{
				// INSERT NEW RECORD ...
				int nPosition = this.m_nPosition;
				// Insert example: with no phones the phone add row is at 3; the new phone is
				// inserted at 3, the add row moves to 4, and sections[1] becomes 3.
				CellTemplate cellItem = new SubtextItem(propertyEntry.szDescription, phoneEntry.value);
				cellItem.enabled = true;
				cellItem.setTag(phoneEntry);
				adapter.setNotifyOnChange(true);
				adapter.insert(cellItem, nPosition);
				adapter.setNotifyOnChange(false);

				sections[1]++;
				return;
			} 
			else if (nAction == SyncAction.SYNC_UPDATE) 
			{
				// UPDATE EXISTS RECORD
				subtextItem.text = propertyEntry.szDescription;
				subtextItem.subtext = phoneEntry.value;
				subtextItem.setTag(phoneEntry);
			}
			else if (nAction == SyncAction.SYNC_DELETE) 
			{
				// REMOVE RECORD
				adapter.setNotifyOnChange(true);
				adapter.remove(subtextItem);
				adapter.setNotifyOnChange(false);

				// Removing a row lowers its section's count so that later positions shift back by
				// one.
				sections[1]--;
				return;
			}
			else return;
		}
		else if (nElement == ContactField.EMAIL) 
		{
			CodeTable codeTable;
			PhoneEntry emailEntry = (PhoneEntry) CommonVariables.RestDataSync.GetObject(nElement);
			// A null e-mail object leaves the list unchanged.
			if(emailEntry == null) return;

			codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.EMAIL);

			PropertyEntry propertyEntry = codeTable.GetCodeRecord(emailEntry.type);

			if (nAction == SyncAction.SYNC_CREATE) 
			{
				// INSERT NEW RECORD ...
				int nPosition = this.m_nPosition;
				CellTemplate cellItem = new SubtextItem(propertyEntry.szDescription, emailEntry.value);
				cellItem.enabled = true;
				cellItem.setTag(emailEntry);
				adapter.setNotifyOnChange(true);
				adapter.insert(cellItem, nPosition);
				adapter.setNotifyOnChange(false);

				sections[2]++;
				return;
			} 
			else if (nAction == SyncAction.SYNC_UPDATE) 
			{
				// UPDATE EXISTS RECORD
				subtextItem.text = propertyEntry.szDescription;
				subtextItem.subtext = emailEntry.value;
				subtextItem.setTag(emailEntry);
			}
			else if (nAction == SyncAction.SYNC_DELETE) 
			{
				// REMOVE RECORD
				adapter.setNotifyOnChange(true);
				adapter.remove(subtextItem);
				adapter.setNotifyOnChange(false);

				sections[2]--;
				return;
			}
			else return;
		}
		else if (nElement == ContactField.ADDRESS) 
		{
			CodeTable codeTable;
			
			PostalAddress addressEntry = (PostalAddress) CommonVariables.RestDataSync.GetObject(nElement);
			
			codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.ADDRESS);
			
			PropertyEntry propertyEntry = codeTable.GetCodeRecord(addressEntry.type);

			if (nAction == SyncAction.SYNC_CREATE) 
			{
				// INSERT NEW RECORD ...
				int nPosition = this.m_nPosition;

				CellTemplate cellItem = new SubtextItem(propertyEntry.szDescription, getAddress(addressEntry));
				cellItem.enabled = true;
				cellItem.setTag(addressEntry);
				adapter.setNotifyOnChange(true);
				adapter.insert(cellItem, nPosition);
				adapter.setNotifyOnChange(false);

				sections[3]++;
				return;
			} 
			else if (nAction == SyncAction.SYNC_UPDATE) 
			{
				// UPDATE EXISTS RECORD
				subtextItem.text = propertyEntry.szDescription;
				subtextItem.subtext = getAddress(addressEntry);
				subtextItem.setTag(addressEntry);
			}
			else if (nAction == SyncAction.SYNC_DELETE) 
			{
				// REMOVE RECORD
				adapter.setNotifyOnChange(true);
				adapter.remove(subtextItem);
				adapter.setNotifyOnChange(false);

				sections[3]--;
				return;
			}
			else return;
		} 
		else if(nElement == ContactField.INVITE) 
		{
			String invite;
			
			// INVITE carries the web page text that onListItemClick sent to WebsiteEditor.
			invite = (String) CommonVariables.RestDataSync.GetObject(nElement);
			
			subtextItem.subtext = invite;
		} 
		else if(nElement == ContactField.MEETING) 
		{
			String memo;
			
			// MEETING carries the memo text sent to MemoEditor.
			memo = (String) CommonVariables.RestDataSync.GetObject(nElement);
			
			subtextItem.subtext = memo;
		}
		else return;

		// 3. UPDATE ITEM ...
		subtextItemView.setObject(subtextItem);
	}

	/*************************************************************************************
	 * method: RestRequest()
	 *************************************************************************************/
	public void RestRequest(Handler handler)
	{
		// Builds a new syncer that reports to the given handler. This must run before FetchRecord,
		// InsertRecord or UpdateRecord, which use restConnect.
		int 				nFolderType;
		String				szFolder;
		
		// INITIALIZE CONTACTS API ...
		restConnect = new ContactsSyncer(handler);

		// GET CONTACTS FOLDER TYPE
		nFolderType = FolderType.CONTACTS_FOLDER.ordinal();
		
		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());
		
		// SET SERVER URL ...
		restConnect.SetConnectPoint(applicationContext.GetServiceLoginInfo(GetServiceName(), bInternal));
		
		// 2. GET CONTACTS FOLDER ID
		szFolder = restConnect.GetFolderId(nFolderType, "0");
		// The contacts folder ID found for the CONTACTS_FOLDER ordinal, with "0" as the second
		// argument, becomes the syncer's collection.
		restConnect.SetCollectionId(szFolder);		
	}
	
	/************************************************************************************************
	 * SYSTEM EVENT MEMBER FUNCTION(s)
	 ************************************************************************************************/
	private final int		MENU_SAVE_ITEM = Menu.FIRST;	

	/**
	 * Passes list taps to onListItemClick.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() 	
	{
			public void onItemClick(AdapterView<?> parent, View viewItem, int index, long id) 
			{
				onListItemClick((ListView)parent, viewItem, index, id);
			}
	};	

	/************************************************************************************************
	 * CALLBACK EVENT MEMBER FUNCTION(s)
	 ************************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results other than RESULT_OK are ignored entirely, so a cancelled editor leaves
		// RestDataSync as it is.
		if (resultCode == RESULT_OK) 
		{
			if (requestCode == 1) 
			{
				// Code 1 is the gallery pick. Cropping starts only when the pick came from the
				// photo row, which set photoView.
				pickUri = data.getData();
				if(photoView != null) CropNavigator((new FileUploader(this)).getPath(this.pickUri));
				return;
			}
			else if (requestCode == 21) 
			{
				// SAVE INPUT DATA
				String szBuffer = data.getStringExtra("filename");
				// Code 21 is the crop result. It is shown on the photo and marks the photo as
				// changed, and saveContact then uploads it.
				try 
				{
					if (StringUtils.isEmpty(szBuffer)) {
						Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
						return;
					}
					Log.d("......", String.format("CropNavigator... %s", szBuffer));
					photoView.showImage(szBuffer);
					szCropFilename = szBuffer;
					
					// CHANGED PHOTO...
					Log.d("................", String.format("PHOTO %s", szBuffer));
					bPhotoChanged = true;
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Internal error",  Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

			// REFRESH RECORD
			// GET CONTACT LINK APPLICATION CONTEXT
			GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());
			// Editor results (request code 0) and crop results reach this point; CodeElement NONE
			// means no editor change is waiting.
			if(CommonVariables.RestDataSync.CodeElement != ContactField.NONE)
			{
				DisplayRecord(CommonVariables.RestDataSync.CodeElement);

				// RESET ITEM(s)
				CommonVariables.RestDataSync.Confirm();
			}
		}
	}
	
	/**
	 * Only calls super.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets up the list and its adapter, then loads the contact from one of three sources: a record
	 * already held in RestDataSync, a server fetch by the "ID" extra, or a new empty Contact.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// State was restored but the shared application data is not loaded, so the screen closes.
		if(savedInstanceState != null && CommonVariables.IsApplicationLoaded == false)
		{
			finish();
			return;		
		}		
		
		setContentView(R.layout.with_contact_edit_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// CREATE PROGRESS DIALOG
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);

		this.mActivity = (RestProgressBar)this.findViewById(R.id.progress);

		// CREATE LIST VIEW
		this.arItem = new ArrayList<CellTemplate>();
		this.adapter = new ItemAdapter(this, this.arItem);

		this.contactList = (ListView) findViewById(R.id.list);
		// A cache color hint of 0 makes the list background transparent while scrolling.
		this.contactList.setCacheColorHint(0);
		this.contactList.setAdapter(this.adapter);
		this.contactList.setOnItemClickListener(this.mOnClickListener);
		this.contactList.setCacheColorHint(0);

		// GET APPLICATION CONTEXT
		GlobalVelrirel applicationContext = ((GlobalVelrirel) getApplicationContext());

		// NODE: APPLICATION CONTROLLER
		if(CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) != null) {
			applicationContext = ((GlobalVelrirel) getApplicationContext());
			this.contactRecord = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
			displayContact(this.contactRecord);
		}
		else 
		{
			// from intent extra ?
			String szID = getIntent().getStringExtra("ID");
			
			// The fetch reports through mAfterDown, which calls displayContact when the record
			// arrives.
			if (szID != null) {
				RestRequest(mAfterDown);
				
				// FETCH CONTACT INFO ...
				restConnect.FetchRecord(szID);
			}
			else {
				// BASIC CONSTRUCTOR ...
				this.contactRecord = new Contact();
				displayContact(this.contactRecord);
			}
		}
		
		// Any message from the upload dialog saves contactRecord, which saveContact has just set
		// to the edited clone, with the uploaded photo.
		this.downHandler = new Handler() 
	    {
	   	     public void handleMessage(Message m) 
	   	     {
	   			// UPLOAD FINISHED, SAVE CONTACT WITH PHOTO
	   		     if(ContactMemberEditor.this.uploadDialog != null)
				 {
	   		    	 ContactMemberEditor.this.uploadDialog.getResult();
	   		    	 getPhotoBitmap(ContactMemberEditor.this.contactRecord);
	   		     }
	   		 }
	   };
	}

	/******************************************************************************
	 * @param menu
	 * @return
	 ******************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The save action appears in the action bar when there is room.
		menu.add(Menu.NONE, MENU_SAVE_ITEM, Menu.NONE, "Check")
		     .setIcon(R.drawable.ok)
		     .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;		
	}

	@Override
	public void onDestroy()
	{
		// Stops any REST work still running before the activity goes away.
		if(this.restConnect != null) restConnect.RestInterrupt();

		super.onDestroy();
	}

	/**
	 * Finds the section of the tapped row from the first cumulative count that reaches the
	 * position. With no entries the counts add to 2, 4, 6, 8, 8, 10, so position 3 (phone add row)
	 * is section 1, position 9 (web page) is section 5 and position 10 (memo) is also section 5.
	 */
	protected void onListItemClick(ListView listView, View view, int position, long id) 
	{
		Intent EditIntent = null;
		CellTemplate cellItem;
		SyncState syncState;
		
		int nEndCalendar = 0;
		int nSection = -1;
		for (int nCount = 0; nCount < sections.length; nCount++) 
		{
			nEndCalendar += sections[nCount];
			if (nEndCalendar >= position) 
			{
				nSection = nCount;
				break;
			}
		}
		Log.d("............", String.format("SECTION %d", nSection));
		
		// The tapped view and position are kept for DisplayRecord when the editor returns.
		cellItem = (CellTemplate) (listView.getAdapter()).getItem(position);
		this.selectView = view;
		this.m_nPosition = position;
				
		// 1. SELECTED [USER PROPERTIES DEFAULT VIEW]
		if(nSection == 0) {
			// The photo row starts the gallery pick instead of an editor.
			if(cellItem instanceof PhotoItem) {
				photoView = (RoundImageView) ((PhotoItemView) view).getImageButton();
				createFile();
				return;
			}
			else {
				EditIntent = new Intent(ContactMemberEditor.this, BasicEditor.class);

				syncState = CommonVariables.RestDataSync;
				// The name editor gets the whole clone, not a single field.
				syncState.SetObject(ContactField.FULLNAME, SyncAction.SYNC_EXISTS, this.cloneRecord);
			}
		}
		// 1. SELECTED [PHONE PROPERTIES EDITOR VIEW]
		else if(nSection == 1) 
		{
			// An entry row passes its tagged entry. The add row passes null, which the editor
			// handles as a new entry.
			if(!(cellItem instanceof ExpandItem)) {
				EditIntent = new Intent(ContactMemberEditor.this, PhoneEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, 
									((SubtextItem)cellItem).getTag());
			}
			else {
				EditIntent = new Intent(ContactMemberEditor.this, PhoneEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, null);
			}
		}
		
		// 2. SELECTED [EMAIL PROPERTIES EDITOR VIEW]
		else if(nSection == 2) 
		{
			if(!(cellItem instanceof ExpandItem)) {
				EditIntent = new Intent(ContactMemberEditor.this, EmailAddressEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, 
									((SubtextItem)cellItem).getTag());
			}
			else {
				EditIntent = new Intent(ContactMemberEditor.this, EmailAddressEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, null);
			}
		}
		
		// 3. SELECTED [ADDRESS PROPERTIES EDITOR VIEW]
		else if(nSection == 3) 
		{
			if(!(cellItem instanceof ExpandItem)) {
				EditIntent = new Intent(ContactMemberEditor.this, AddressEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, 
									((SubtextItem)cellItem).getTag());
			}
			else {
				EditIntent = new Intent(ContactMemberEditor.this, AddressEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, null);
			}
		}

		else if(nSection == 5) 
		{
			// nEndCalendar is now the position of the memo row, the last row of section 5. With no
			// entries it is 10: position 9 (web page) opens WebsiteEditor and position 10 opens
			// MemoEditor.
			if(nEndCalendar > position) 
			{
				EditIntent = new Intent(ContactMemberEditor.this, WebsiteEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.INVITE, SyncAction.SYNC_EXISTS, ((SubtextItem)cellItem).subtext);
			}
			else if(nEndCalendar == position) {
				SubtextItem subtextItem = ((SubtextItem)cellItem);
			
				Log.d("...............", String.format("NOTE %s", subtextItem.subtext));

				EditIntent = new Intent(ContactMemberEditor.this, MemoEditor.class);

				syncState = CommonVariables.RestDataSync;
				syncState.SetObject(ContactField.MEETING, SyncAction.SYNC_EXISTS, subtextItem.subtext);
			}
			else return;
		}
		// OTHER SECTIONS HAVE NO EDITOR
		else
		{
			return;
		}

		// Request code 0 sends the result into the refresh branch of onActivityResult.
		startActivityForResult(EditIntent, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The home button leaves without saving.
		switch(item.getItemId())
		{
		case MENU_SAVE_ITEM:
			saveContact();
			return true;
		case android.R.id.home:
			cancelContact();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Rebuilds the clone's lists from the row tags between section boundaries, skipping separator
	 * and add rows.
	 */
	public void saveContact()
	{
		int nSection;
		int nEndSection;
		CellTemplate		cellItem;
		SubtextItem		subtextItem;
		PhoneEntry		phoneEntry;
		PostalAddress	addressEntry;
		
		Contact newRecord = this.cloneRecord;

		// GET PHONE VIEW ...
		nSection = getSectionPosition(1);
		// Example with one phone: phones cover positions 2 to 4 (separator, phone, add row), so
		// only the tag at 3 is collected.
		nEndSection = getSectionPosition(2);

		// Lists are cleared and rebuilt from the rows, so entries deleted in the list are dropped.
		newRecord.phones.clear();
		for(; nSection < nEndSection; nSection++)
		{
			cellItem = this.adapter.getItem(nSection);
			if(cellItem instanceof ExpandItem) continue;
			if(cellItem instanceof SeparatorItem) continue;

			phoneEntry = (PhoneEntry)cellItem.getTag();
			newRecord.phones.add(phoneEntry);
		}

		// EMAIL SECTION
		nSection = getSectionPosition(3);
		newRecord.emails.clear();
		// nEndSection already holds the first e-mail row, so each loop continues where the last
		// one stopped.
		for(; nEndSection < nSection; nEndSection++)
		{
			cellItem = this.adapter.getItem(nEndSection);
			if(cellItem instanceof ExpandItem) continue;
			if(cellItem instanceof SeparatorItem) continue;

			phoneEntry = (PhoneEntry)cellItem.getTag();
			newRecord.emails.add(phoneEntry);
		}
		
		// ADDRESS SECTION ...
		nSection = getSectionPosition(4);
		newRecord.addresses.clear();
		for(; nEndSection < nSection; nEndSection++)
		{
			cellItem = this.adapter.getItem(nEndSection);
			if(cellItem instanceof ExpandItem) continue;
			if(cellItem instanceof SeparatorItem) continue;

			addressEntry = (PostalAddress)cellItem.getTag();
			newRecord.addresses.add(addressEntry);
		}
	
		// WEBSITE SECTION
		nSection = getSectionPosition(6) - 1;
		// getSectionPosition(6) minus one is the web page row, and the row after it is the memo.
		subtextItem = (SubtextItem) this.adapter.getItem(nSection++);
		newRecord.webPage = subtextItem.subtext;
		
		// MEMO SECTION
		subtextItem = (SubtextItem) this.adapter.getItem(nSection);
		// An empty memo leaves the note as loaded, which is still Base64.
		if(StringUtils.isEmpty(subtextItem.subtext) == false) {
			newRecord.note = Base64Codec.encode(subtextItem.subtext.getBytes());
		}

		Log.d(".........", String.format("NOTE %d -> %s", nSection, newRecord.note));
		
		// With a new photo the save waits for the upload. contactRecord is set to the clone here
		// because downHandler saves contactRecord.
		if(bPhotoChanged == true) {
			contactRecord = newRecord;
			// UPLOAD PICTURE AND CONTINUE AFTER UPLOAD COMPLETED.
			uploadPhoto();
			return;
		}
		// With no new photo, the photo value is set to null before saving.
		newRecord.photo = null;
		RestSaveContact(newRecord);
	}

	/*************************************************************************************
	 * class: CompleteControlHandler: control notification event from API
	 *************************************************************************************/
	Handler	mAfterControl = new Handler() 
	{ 
        // what 1 starts a request and shows the wait dialog; what 0 ends it, and resultMessage
        // acts on the last recorded action.
        public void handleMessage(Message msg) 
        {
        	// 1. CHECK HANDLE ...
       	    switch(msg.what) {
       	    case 0:
       			adapter.setNotifyOnChange(false);
        		waitDialog.dismiss();
       	    	resultMessage(m_nDataSync);
       	    	break;
       	    case 1:
       			adapter.setNotifyOnChange(true);
       			waitDialog.show();
       			break;
       	    case 2:
       	    	// For what 2, arg1 holds the ordinal of the SyncAction the server carried out.
       	    	if(msg.arg1 == SyncAction.SYNC_CREATE.ordinal())
       	    	{
       	    		SyncRecord syncRecord;
       	    		
       	    		syncRecord = (SyncRecord)msg.obj;
       	    		// Only status 1 counts as success; otherwise m_nDataSync keeps its value and
       	    		// the final message shows the failure dialog.
       	    		if(syncRecord.m_key.status != 1) return;
       	    		m_nDataSync = SyncAction.SYNC_CREATE;
       	    		contactRecord = (Contact)syncRecord;
       	    	}
       	    	else if(msg.arg1 == SyncAction.SYNC_UPDATE.ordinal())
       	    	{
       	    		SyncRecord syncRecord;

       	    		syncRecord = (SyncRecord)msg.obj;
       	    		if(syncRecord.m_key.status != 1) return;
       	    		m_nDataSync = SyncAction.SYNC_UPDATE;
       	    		contactRecord = (Contact)syncRecord;
       	    	}
       	    	else if(msg.arg1 == SyncAction.SYNC_EXISTS.ordinal()) {
       	    		// A fetched record is shown as the contact.
       	    		contactRecord = (Contact)msg.obj;
       	    		displayContact(contactRecord);
       	    	}
       	    	break;
       	    default:
       	    	// A negative what ends the request the same way as what 0, apart from the
       	    	// notification flag.
       	    	if(msg.what < 0) {
       	    		waitDialog.dismiss();
       	    		resultMessage(m_nDataSync);
       	    	}
       	    	break;
       	    }
        }
	}; 
	
	/*************************************************************************************
	 * class: CompleteHandler: download notification event from API
	 *************************************************************************************/
	Handler	mAfterDown = new Handler() 
	{ 
        // Drives the inline progress bar while a contact is fetched, and shows the record when a
        // SYNC_EXISTS result arrives.
        public void handleMessage(Message msg) 
        {
        	// 1. CHECK HANDLE ...
       	    switch(msg.what) {
       	    case 0:
       			mActivity.setVisibility(View.INVISIBLE);
       			adapter.setNotifyOnChange(false);
       	    	break;
       	    case 1:
       			adapter.setNotifyOnChange(true);
       	   		mActivity.setVisibility(View.VISIBLE);
       			break;
       	    case 2:
       	    	if(msg.arg1 == SyncAction.SYNC_EXISTS.ordinal())
       	    	{
       	    		contactRecord = (Contact)msg.obj;
       	    		
       	    		displayContact(contactRecord);
       	    	}
       	    	break;
       	    default:
	    		// Negative what values hide the progress bar only if it is still visible.
	    		if(msg.what < 0 && mActivity.getVisibility() == View.VISIBLE)
	    			mActivity.setVisibility(View.INVISIBLE);
       	    	break;
       	    }
        }
	}; 
}
