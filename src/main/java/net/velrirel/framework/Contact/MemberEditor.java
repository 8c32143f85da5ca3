/*
 * Shows one contact as a sectioned list, lets the user edit it, then inserts or updates it through
 * a ContactsSyncer. onCreate takes the record from one of three places: the shared RestDataSync
 * contacts slot, a fetch by an "ID" extra, or a new blank Contact. displayContact builds the rows
 * and keeps a row count for each section in sections; saveContact and onListItemClick use those
 * counts to map list positions to fields. Tapping a row hands its value to a sub-editor through
 * RestDataSync, and DisplayRecord applies the returned change to that row. Saving copies the rows
 * back into cloneRecord, uploads a newly cropped photo first when there is one, and resultMessage
 * reports the outcome to the caller.
 */
package net.velrirel.framework.Contact;

import android.app.Activity;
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
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;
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
import net.velrirel.framework.items.ExpandItem;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.framework.itemview.SubtextItemView;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.media.ImageDownloadTask;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class MemberEditor extends AppCompatActivity {

	/**
	 * Row counts of the list sections, in adapter order: photo and name; phone separator, entries
	 * and add row; email likewise; address likewise; slot 4, which holds no rows; the extra
	 * separator and homepage; the memo; slot 7, which holds no rows. The starting 2s cover the
	 * fixed rows, and the phone, email and address counts grow by one per entry. Example: with one
	 * phone and nothing else the counts read 2,3,2,2,0,2,1,0, and the email separator sits at
	 * index 2+3=5.
	 */
	private int[] sections = { 2, 2, 2, 2, 0, 2, 1, 0 };

	/**
	 * Backing list handed to the ItemAdapter; rows are added through the adapter.
	 */
	private List<CellTemplate> arItem;
	private ItemAdapter adapter;
	/**
	 * Record as loaded, or as last returned by a successful save; RestSaveContact compares edits
	 * against it and resultMessage reports it.
	 */
	private Contact contactRecord;
	/**
	 * Copy made at the end of displayContact; the name editor receives it, and saveContact writes
	 * the edited rows into it before saving.
	 */
	private Contact cloneRecord;

	/**
	 * Progress bar toggled by mAfterDown while a record is being fetched.
	 */
	private RestProgressBar mActivity;
	ListView contactList;
	/**
	 * Replaced on each RestRequest call, so onDestroy interrupts only the most recent one.
	 */
	private ContactsSyncer restConnect;
	/**
	 * Created at the end of onCreate and passed to the upload dialog; any message it receives
	 * finishes a pending save.
	 */
	private Handler downHandler;

	/**
	 * Set by fileUpload; its result supplies the contentId of the uploaded photo.
	 */
	private FileDownloadDialog uploadDialog;

	/**
	 * Uri returned by the image picker; uploadPhoto does nothing while it is null.
	 */
	private Uri pickUri;
	/**
	 * Round image view of the photo row; it is set when the photo row is tapped, and it must be
	 * set before the crop step can start.
	 */
	private RoundImageView photoView;
	/**
	 * Row view and adapter position of the last tapped row; DisplayRecord edits the row, or
	 * inserts a new one, at this position after a sub-editor returns.
	 */
	private View selectView;
	private int m_nPosition;

	/**
	 * Outcome of the last save reply that had status 1; if no such reply arrives it stays
	 * SYNC_EXISTS, which makes resultMessage show the failure dialog.
	 */
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private ProgressDialog waitDialog;

	/**
	 * Set only after a crop returns a file; it forces GetContactCompare to report a difference and
	 * sends saveContact through uploadPhoto.
	 */
	private boolean bPhotoChanged = false;
	/**
	 * Chooses the service name and is passed to every URL and login lookup.
	 */
	private boolean bInternal = true;

	/**
	 * Starts the crop screen with request code 21; onActivityResult reads the cropped file path
	 * back from the filename extra. An empty filename is not passed at all.
	 */
	private void CropNavigator(String szFilename) {
		Log.d("......", String.format("CropNavigator... %s", szFilename));

		Intent i = new Intent(this, CropImageActivity.class);
		if (!StringUtils.isEmpty(szFilename))
			i.putExtra("filename", szFilename);

		startActivityForResult(i, 21);
	}

	/**
	 * Path of the last cropped image; uploadPhoto prefers it over the picker path.
	 */
	private String szCropFilename = "";

	/**
	 * Hands the URL and the photo row's image button to an ImageFetcher and always returns true.
	 * Like the other loaders here, it casts list child 0 to PhotoItemView, so the list must
	 * already be laid out.
	 */
	private boolean DownloadBackgroundImage(String szUrl) {
		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		ImageFetcher fetcher = new ImageFetcher();
		fetcher.fetchDrawableOnThread(szUrl, imgButton);

		return true;
	}

	/**
	 * Fetches the URL with HttpURLConnection on the calling thread and sets the decoded drawable
	 * on the photo button. Any exception, including a network or decode failure, is printed and
	 * gives false.
	 */
	private boolean DownloadImage(String szUrl) {
		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		try {
			URL url = new URL(szUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();

			Drawable image = Drawable.createFromStream(is, "src");
			imgButton.setImageDrawable(image);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads a contact photo through NickImageLoader, with a local copy under Photo/<id> in app
	 * storage and R.drawable.user as the fallback image. A positive version picks the versioned
	 * load; otherwise the image is looked up by name only. For example, version 3 calls
	 * loadNickImage(key, 3, url). The bitmap is set only when one comes back, so a null result
	 * leaves the current image in place.
	 */
	private void DownloadPhotoImage(String id, int nVersion, String szUrl) {
		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		Log.d("..........", String.format("DOWNLOAD PHOTO : %s", szUrl));

		String savedName = GlobalVelrirel
				.getStorageFilename(String.format("%s/%s", "Photo", id));
		LoadRequest request; 
		request = new LoadRequest(szUrl, savedName, nVersion, null, getBaseContext(), R.drawable.user, false);
		request.imageView = imgButton;

		NickImageLoader imageLoader = new NickImageLoader(request, false);
		String nick = request.key;

		Bitmap backgroundBitmap = null;		 
		if (nVersion > 0) {
			backgroundBitmap = imageLoader.loadNickImage(nick, nVersion, szUrl);
		}
		else {
			backgroundBitmap = imageLoader.loadNickImageByName(nick, szUrl);
		}

		if (backgroundBitmap != null)
			imgButton.setImageBitmap(backgroundBitmap);
	}

	/**
	 * Starts an ImageDownloadTask for the photo button, passing the URL and the Base64-encoded
	 * photo name of the contact.
	 */
	private boolean DownloadTaskImage(String szUrl) {
		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		new ImageDownloadTask(imgButton).execute(szUrl, getFilename(contactRecord.photo));

		return true;
	}

	/**
	 * Closes without saving; no result is set, so the caller receives RESULT_CANCELED.
	 */
	private void cancelContact() {
		finish();
	}

	/**
	 * Joins street, city, district and postal code with single spaces, skipping empty parts.
	 * Example: an empty street, city "Oakdale" and postalCode "12345" give " Oakdale 12345" with a
	 * leading space, because only the street is added without one.
	 */
	private String getAddress(PostalAddress address) {
		String szAddress = "";
		if (!StringUtils.isEmpty(address.street))
			szAddress = address.street;
		if (!StringUtils.isEmpty(address.city))
			szAddress += " " + address.city;
		if (!StringUtils.isEmpty(address.district))
			szAddress += " " + address.district;
		if (!StringUtils.isEmpty(address.postalCode))
			szAddress += " " + address.postalCode;

		return szAddress;
	}

	/**
	 * Builds the subtitle for the name row. restInitial is used only when department is also
	 * non-empty, and every later part is prefixed with a space. Example: restInitial "R",
	 * department "Sales", an empty title and officeLocation "B2" give "R Sales B2"; with
	 * department empty and title "Lead" the result is " Lead", with a leading space.
	 */
	private String getCompany(Contact contact) {
		String szCompany = "";
		if (!StringUtils.isEmpty(contact.department) && !StringUtils.isEmpty(contact.restInitial)) {
			szCompany = contact.restInitial;
		}
		if (!StringUtils.isEmpty(contact.department)) {
			szCompany += String.format(" %s", contact.department);
		}
		if (!StringUtils.isEmpty(contact.title)) {
			szCompany += String.format(" %s", contact.title);
		}
		if (!StringUtils.isEmpty(contact.officeLocation)) {
			szCompany += String.format(" %s", contact.officeLocation);
		}

		return szCompany;
	}

	/**
	 * Maps the home, work and other address type ordinals to 0, 1 and 2; any other value passes
	 * through unchanged.
	 */
	private int GetAddressType(int type) {
		if (type == PhoneType.HOME_ADRTYPE.ordinal())
			return 0;
		else if (type == PhoneType.WORK_ADRTYPE.ordinal())
			return 1;
		else if (type == PhoneType.ETC_ADRTYPE.ordinal())
			return 2;
		else
			return type;
	}

	/**
	 * Returns true only when both records agree on the compared text fields, phones, emails,
	 * addresses, web page and note, and the photo was not changed. Two text fields agree when they
	 * are equal or both empty.
	 */
	private boolean GetContactCompare(Contact recordSource, Contact recordTarget) {
		int i = 0;
		int j = 0;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.company, recordTarget.company))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.nickName, recordTarget.nickName))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.middleName, recordTarget.middleName))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.fullName, recordTarget.fullName))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.restInitial, recordTarget.restInitial))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.department, recordTarget.department))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.title, recordTarget.title))
			return false;

		if (!StringUtils.isEqualOrBothEmpty(recordSource.officeLocation, recordTarget.officeLocation))
			return false;

		// Lists are compared this way: the sizes must match, then each source entry needs some
		// target entry with the same type and value, in any order. The inner loop leaves j at the
		// list size only when it found no match. One target entry can match several source
		// entries, so [A, A] against [A, B] still passes.
		if (recordSource.phones.size() != recordTarget.phones.size())
			return false;
		else {
			for (i = 0; i < recordSource.phones.size(); i++) {
				for (j = 0; j < recordTarget.phones.size(); j++) {
					if (recordSource.phones.get(i).type == recordTarget.phones.get(j).type &&
							StringUtils.isEqualOrBothEmpty(recordSource.phones.get(i).value, recordTarget.phones.get(j).value))
						break;
				}
				if (j == recordTarget.phones.size())
					return false;
			}
		}

		if (recordSource.emails.size() != recordTarget.emails.size())
			return false;
		else {
			for (i = 0; i < recordSource.emails.size(); i++) {
				for (j = 0; j < recordTarget.emails.size(); j++) {
					if (recordSource.emails.get(i).type == recordTarget.emails.get(j).type &&
							StringUtils.isEqualOrBothEmpty(recordSource.emails.get(i).value, recordTarget.emails.get(j).value))
						break;
				}
				if (j == recordTarget.emails.size())
					return false;
			}
		}

		// Two addresses match only when the type and all seven text parts agree.
		if (recordSource.addresses.size() != recordTarget.addresses.size())
			return false;
		else {
			for (i = 0; i < recordSource.addresses.size(); i++) {
				for (j = 0; j < recordTarget.addresses.size(); j++) {
					if (recordSource.addresses.get(i).type == recordTarget.addresses.get(j).type &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).region, recordTarget.addresses.get(j).region) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).postalCode, recordTarget.addresses.get(j).postalCode) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).street, recordTarget.addresses.get(j).street) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).city, recordTarget.addresses.get(j).city) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).district, recordTarget.addresses.get(j).district) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).country, recordTarget.addresses.get(j).country) &&
							StringUtils.isEqualOrBothEmpty(recordSource.addresses.get(i).label, recordTarget.addresses.get(j).label)) {
						break;
					}
				}
				if (j == recordTarget.addresses.size())
					return false;
			}
		}

		if (!StringUtils.isEqualOrBothEmpty(recordSource.webPage, recordTarget.webPage))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(recordSource.note, recordTarget.note))
			return false;

		// When the photo changed, saveContact points contactRecord at the edited clone, so the
		// checks above compare a record with itself; this test still reports a difference and lets
		// the update go out.
		if (bPhotoChanged) {
			return false;
		}

		return true;
	}
	
	/**
	 * Internal mode uses the default service name; otherwise the member service is used.
	 */
	private String GetServiceName() {
		return bInternal ? CommonVariables.DEFAULT_SERVICENAME : CommonVariables.DEFAULT_MEMBER_SERVICE;
	}

	/**
	 * Base64-decodes a stored note into text with the platform default charset, the reverse of
	 * what saveContact stores. An empty input or an IOException during decoding gives an empty
	 * string.
	 */
	private String getDecodeString(String szText) {
		String szNote = "";
		
		try {
			if (!StringUtils.isEmpty(szText)) {
				byte[] buffer = Base64Codec.decodeBytes(szText);
				szNote = new String(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(".........", String.format("NOTE %s -> %s", szText, szNote));
		
		return szNote;
	}

	/**
	 * Runs when the upload finishes. It takes the uploaded file's contentId, stores it
	 * Base64-encoded as the photo reference, and then saves. An empty contentId leaves photo as it
	 * was.
	 */
	private void getPhotoBitmap(Contact contactSrc) {
		if (uploadDialog != null) {
			Attachment attachment = uploadDialog.getResult();
			if (!StringUtils.isEmpty(attachment.contentId)) {
				contactSrc.photo = Base64Codec.encodeString(attachment.contentId.getBytes());
			}
		}

		RestSaveContact(contactSrc);
	}

	/**
	 * Builds the VirtualUpload URL from the auth parameters, class Default and the URL-encoded
	 * temporary folder path; it returns null when no service URL is configured.
	 */
	private String getUploadUrl() {
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();

		String szUrl = application.getServiceUrl(GetServiceName(), bInternal);
		if (StringUtils.isEmpty(szUrl))
			return null;
		else {
			return String.format("%s/RestStorage/VirtualUpload?%s&class=%s&path=%s",
					szUrl,
					application.GetAuthParam(GetServiceName(), bInternal),
					"Default", URLEncoder.encode(getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH)));
		}
	}
	
	/**
	 * Builds the VirtualPhoto URL for a stored file name, which is Base64-encoded with flags 0 for
	 * the query. If encoding throws, the name becomes null and String.format writes the text null
	 * into the query.
	 */
	private String getPhotoUrl(String szFilename) {
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		String szUrl = application.getServiceUrl(GetServiceName(), bInternal);

		try {
			byte[] buffer = szFilename.getBytes();
			szFilename = Base64Codec.encodeStringWithFlags(buffer, 0);
		} catch (IOException e1) {
			e1.printStackTrace();
			szFilename = null;
		}

		String szPhotoUrl = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", szUrl, szFilename,
				application.GetAuthParam(GetServiceName(), bInternal));

		return szPhotoUrl;
	}

	/**
	 * Base64-encodes the file name with flags 0, or returns null if encoding throws.
	 */
	private String getFilename(String szFilename) {
		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();

		try {
			szFilename = Base64Codec.encodeStringWithFlags(szFilename.getBytes(), 0);
		} catch (IOException e1) {
			e1.printStackTrace();
			szFilename = null;
		}

		return szFilename;
	}

	/**
	 * Saves only when a full name is present; otherwise it shows a toast and stops. A fresh syncer
	 * that reports to mAfterControl is created first. A record without a server id is inserted, a
	 * changed record is updated, and an unchanged one closes the screen without any request.
	 */
	private void RestSaveContact(Contact record) {
		if (StringUtils.isEmpty(record.fullName)) {
			Toast.makeText(this, getString(R.string.REGISTER_FULLNAME_MESSAGE), Toast.LENGTH_SHORT).show();
			return;
		}
		RestRequest(mAfterControl);

		if (StringUtils.isEmpty(contactRecord.m_key.serverId)) {
			restConnect.InsertRecord(record);
		}
		else if (!GetContactCompare(contactRecord, record)) {
			restConnect.UpdateRecord(record);
		}
		else
			finish();
	}

	/**
	 * Deletes every file directly inside folder whose name starts with prefix; for example, prefix
	 * "_nick" removes "_nick1.png" but not "a_nick.png". An empty folder path or a folder that
	 * does not exist does nothing.
	 */
	private void deleteFiles(String folder, String prefix) {
		if (StringUtils.isEmpty(folder))
			return;

		File file = new File(folder);
		if (!file.exists())
			return;

		File[] children = file.listFiles();
		for (int i = 0; i < children.length; i++) {
			String szName = children[i].getName();
			if (szName.indexOf(prefix, 0) == 0)
				children[i].delete();
		}
	}

	/**
	 * Decodes an inline Base64 photo and shows it on the photo button; a null input or a decode
	 * failure leaves the image unchanged.
	 */
	private void contactPhoto(String encString) {

		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		if (encString != null) {
			byte[] photo = null;
			try {
				photo = Base64Codec.decodeBytes(encString);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			Bitmap picture = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			imgButton.setImageBitmap(picture);
		}
	}

	/**
	 * Shows a horizontal progress dialog that only its Cancel button can dismiss, then starts the
	 * upload with downHandler as the completion callback.
	 */
	private void fileUpload(String szFilename, String szTargetUrl,
			String szRemotePath) {

		uploadDialog = new FileDownloadDialog(MemberEditor.this);
		uploadDialog.setMessage("Uploading...");
		uploadDialog.setIndeterminate(false);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadDialog.setProgress(0);
		uploadDialog.setCancelable(false);
		uploadDialog.setButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadDialog.dismiss();
					}
				});
		uploadDialog.show();

		uploadDialog.setCallback(downHandler);
		uploadDialog.startTask(szFilename, szTargetUrl, szRemotePath);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	Handler mAfterDown = new Handler() {

		// mAfterDown receives fetch progress: 0 hides the progress bar, 1 shows it, 2 with
		// SYNC_EXISTS shows the fetched record, and any negative code hides the bar if it is
		// visible.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				adapter.setNotifyOnChange(false);
				break;
			case 1:
				adapter.setNotifyOnChange(true);
				mActivity.setVisibility(View.VISIBLE);
				break;
			case 2:
				if (msg.arg1 == SyncAction.SYNC_EXISTS.ordinal()) {
					contactRecord = (Contact) msg.obj;
					displayContact(contactRecord);
				}
				break;
			default:
				if (msg.what < 0) {
					if (mActivity.getVisibility() == View.VISIBLE)
						mActivity.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	};
	/**
	 * Receives save progress: 1 shows the wait dialog, while 0 and any negative code close it and
	 * report the result through resultMessage.
	 */
	Handler mAfterControl = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
				// Only replies with status 1 record the action and keep the returned record; any
				// other status returns without touching m_nDataSync, so unless an earlier reply
				// set it, the later report shows the failure dialog.
				if (msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
					SyncRecord record = (SyncRecord) msg.obj;
					if (record.m_key.status != 1)
						return;
					m_nDataSync = SyncAction.SYNC_CREATE;
					contactRecord = (Contact) record;
				}
				else if (msg.arg1 == SyncAction.SYNC_UPDATE.ordinal()) {
					SyncRecord record = (SyncRecord) msg.obj;
					if (record.m_key.status != 1)
						return;
					m_nDataSync = SyncAction.SYNC_UPDATE;
					contactRecord = (Contact) record;
				}
				else if (msg.arg1 == SyncAction.SYNC_EXISTS.ordinal()) {
					contactRecord = (Contact) msg.obj;
					displayContact(contactRecord);
				}
				else
					return;
			// Case 2 falls through to here; its what value is 2, not negative, so nothing more
			// happens.
			default:
				if (msg.what < 0) {
					waitDialog.dismiss();
					resultMessage(m_nDataSync);
				}
				break;
			}
		}
	};

	/**
	 * Fills the adapter with every row for the contact and raises the section counts once per
	 * entry, so it expects an empty adapter and the initial counts. It ends by cloning the record
	 * for editing and posting the photo load.
	 */
	private void displayContact(Contact contact) {
		if (contact == null)
			return;

		String szEntry;
		adapter.setNotifyOnChange(true);

		PhotoItem photoItem = new PhotoItem(R.drawable.user);
		photoItem.enabled = false;
		// Tapping the photo itself opens the image picker, with the tapped view as photoView.
		photoItem.setBridge(new ItemCallback() {
			@Override
			public void selectView(View converView) {
				photoView = (RoundImageView) converView;
				createFile();
			}

			@Override
			public void selectView(View converView, int position) {
			}

			@Override
			public boolean IsLastItem(CellTemplate cell) {
				return false;
			}

			@Override
			public void setChecked(CellTemplate item, boolean isChecked) {
			}
		});
		photoItem.enabled = true;
		adapter.add(photoItem);

		CellTemplate subtextItem = new SubtextItem(contact.fullName, getCompany(contact), R.string.contact_name);
		subtextItem.enabled = true;
		adapter.add(subtextItem);

		// PHONE,EMAIL,ADDRESS
		CodeTable entryTable = new CodeTable();
		adapter.add(new SeparatorItem(getString(R.string.phone_title)));

		if (contact.phones.size() > 0) {
			entryTable.GetRecords(this, ContactField.PHONE);
			for (int i = 0; i < contact.phones.size(); i++) {
				PhoneEntry emailaddr = contact.phones.get(i);
				// Only the low 12 bits of type select the label; for example, type 0x1002 looks up
				// code 2. An unknown code falls back to the generic label.
				PropertyEntry item = entryTable.GetCodeRecord(emailaddr.type & 0x00000FFF);

				if (item != null)
					szEntry = item.szDescription;
				else
					szEntry = getString(R.string.TITLE_ETC);
				subtextItem = new SubtextItem(szEntry, emailaddr.value);
				subtextItem.enabled = true;
				subtextItem.setTag(emailaddr);
				adapter.add(subtextItem);
				// Each entry adds one row to the phone section, which keeps the ranges in
				// saveContact correct.
				sections[1]++;
			}
		}
		subtextItem = new ExpandItem(getString(R.string.PHONE_ADD_TITLE_ETC), R.drawable.icon_blue_add);
		adapter.add(subtextItem);

		adapter.add(new SeparatorItem(getString(R.string.email_title)));
		if (contact.emails.size() > 0) {
			entryTable.GetRecords(this, ContactField.EMAIL);
			for (int i = 0; i < contact.emails.size(); i++) {
				PhoneEntry emailaddr = contact.emails.get(i);
				PropertyEntry item = entryTable.GetCodeRecord(emailaddr.type & 0x00000FFF);

				if (item != null)
					szEntry = item.szDescription;
				else
					szEntry = getString(R.string.TITLE_ETC);
				subtextItem = new SubtextItem(szEntry, emailaddr.value);
				subtextItem.enabled = true;
				subtextItem.setTag(emailaddr);
				adapter.add(subtextItem);
				sections[2]++;
			}
		}
		subtextItem = new ExpandItem(getString(R.string.EMAIL_ADD_TITLE), R.drawable.icon_blue_add);
		adapter.add(subtextItem);

		adapter.add(new SeparatorItem(getString(R.string.address_title)));
		if (contact.addresses.size() > 0) {
			entryTable.GetRecords(this, ContactField.ADDRESS);
			for (int i = 0; i < contact.addresses.size(); i++) {
				PostalAddress address = contact.addresses.get(i);
				// Address types are looked up without the mask used for phones and emails.
				PropertyEntry item = entryTable.GetCodeRecord(address.type);
				if (item != null)
					szEntry = item.szDescription;
				else
					szEntry = getString(R.string.TITLE_ETC);
				subtextItem = new SubtextItem(szEntry, getAddress(address));
				subtextItem.enabled = true;
				subtextItem.setTag(address);
				adapter.add(subtextItem);
				sections[3]++;
			}
		}
		subtextItem = new ExpandItem(getString(R.string.ADDRESS_ADD_TITLE), R.drawable.icon_blue_add);
		adapter.add(subtextItem);

		adapter.add(new SeparatorItem(getString(R.string.etc_title)));
		subtextItem = new SubtextItem(getString(R.string.homepage_title), contact.webPage);
		subtextItem.enabled = true;
		adapter.add(subtextItem);

		Log.d(".........", String.format("NOTE %s -> %s", contact.note, ""));
		// The note is stored Base64-encoded and is decoded here for display.
		String szNote = getDecodeString(contact.note);
		
		subtextItem = new SubtextItem(getString(R.string.memo_title), szNote);
		subtextItem.enabled = true;
		adapter.add(subtextItem);

		adapter.setNotifyOnChange(false);
		// The editors and saveContact change the clone, not contactRecord, so contactRecord keeps
		// the loaded values for comparison.
		cloneRecord = contactRecord.copy();

		// Deferred until the list has laid out its rows, because setPhotoView needs child 0.
		runPhotoView();

		getSupportActionBar().setTitle(contact.fullName);
	}

	/**
	 * Reports the save. A create or an update stores the record in RestDataSync for the contacts
	 * folder, sets RESULT_OK and closes the screen. Any other outcome shows an error dialog and
	 * keeps the screen open; the dialog says the update failed when contactRecord is set, and the
	 * insert failed otherwise.
	 */
	private void resultMessage(SyncAction scAction) {
		if (scAction == SyncAction.SYNC_CREATE) {
			GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, contactRecord);

			setResult(Activity.RESULT_OK, null);
		}
		else if (scAction == SyncAction.SYNC_UPDATE) {
			if (contactRecord == null)
				return;

			GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();

			// When the updated contact's server id equals the current nickname, its cached .dat
			// file and every storage file starting with "_" plus the nickname are removed before
			// the result is sent.
			if (!StringUtils.isEmpty(contactRecord.m_key.serverId)
					&& contactRecord.m_key.serverId.compareTo(CommonVariables.m_szNickName) == 0) {
				CommonVariables.deleteFilename(String.format("%s.dat",
						CommonVariables.m_szNickName), false);

				deleteFiles(GlobalVelrirel.getStorageFilename(null), "_" + CommonVariables.m_szNickName);
			}
			CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_UPDATE, contactRecord);

			Intent intent = new Intent();
			// The caller gets the server id of the updated record under the ID extra.
			intent.putExtra("ID", contactRecord.m_key.serverId);
			setResult(Activity.RESULT_OK, intent);
		}
		else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error_title))
					.setMessage(
							getString(contactRecord != null ? R.string.MSG_UPDATE_FAILED
									: R.string.MSG_INSERT_FAILED))
					.setPositiveButton(getString(R.string.confirm_title),
							null).show();

			return;
		}
		finish();
	}

	/**
	 * Posts setPhotoView onto the list's message queue so that it runs after the pending layout.
	 */
	private void runPhotoView() {
		contactList.post(new Runnable() {
			@Override
			public void run() {
				setPhotoView();
			}
		});
	}

	/**
	 * Chooses where the photo comes from. With no photo name, the URL comes from UrlBuilder for
	 * the Friends folder and the image version; a short name is a stored file served through
	 * getPhotoUrl. It returns early until contactRecord exists and the list has children.
	 */
	private void setPhotoView() {
		String szUrl;

		if (contactRecord == null)
			return;

		if (contactList.getChildCount() == 0)
			return;

		if (StringUtils.isEmpty(contactRecord.photo)) {
			szUrl = UrlBuilder.getPhotoUrl(contactRecord.m_key.serverId, contactRecord.imageSync, "Friends", bInternal, getBaseContext());
		}
		else {
			// long values hold the encoded image itself
			if (contactRecord.photo.length() > 256) {
				contactPhoto(contactRecord.photo);
				return;
			}
			szUrl = getPhotoUrl(contactRecord.photo);
		}

		DownloadPhotoImage(contactRecord.m_key.serverId, contactRecord.imageSync, szUrl);
	}

	/**
	 * Creates a new syncer bound to handler, points it at the login info for the current service
	 * and selects the contacts folder id. Call it before every Insert, Update or Fetch request.
	 */
	public void RestRequest(Handler handler) {
		restConnect = new ContactsSyncer(handler);

		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
		restConnect.SetConnectPoint(application.GetServiceLoginInfo(GetServiceName(), bInternal));

		String szFolderGUID = restConnect.GetFolderId(FolderType.CONTACTS_FOLDER.ordinal(), "0");

		restConnect.SetCollectionId(szFolderGUID);
	}

	/**
	 * Uploads only when a new photo was picked and cropped, and the cropped file wins over the
	 * picker path. When neither gives a path, a toast is shown and nothing is saved; any exception
	 * is also shown as a toast and logged.
	 */
	private void uploadPhoto() {
		if (pickUri == null || !bPhotoChanged)
			return;

		try {
			String filePath = null;
			FileUploader fileUploader = new FileUploader(this);

			if (!StringUtils.isEmpty(szCropFilename)) {
				filePath = szCropFilename;
			}
			else {
				filePath = fileUploader.getPath(pickUri);
			}

			if (StringUtils.isEmpty(filePath)) {
				Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
			}
			else {
				// The save continues in downHandler once the upload dialog reports back.
				fileUpload(filePath, getUploadUrl(), getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH));
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Opens a chooser for an external image with request code 1.
	 */
	private void createFile() {
		Log.d("......", String.format("CropNavigator... %s", "start"));

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Open Image"), 1);
	}

	/**
	 * Another save path: it recompresses the shown photo as JPEG at quality 100 and asks for
	 * confirmation when the result is over 36 KiB (36 × 1024 = 36864 bytes). Choosing cancel in
	 * that dialog drops the save. It expects the photo button to hold a BitmapDrawable.
	 */
	private void getQualityPhotoBitmap(Contact contactSrc) {
		final Contact record = contactSrc;

		// Recover photo from ImageView control
		PhotoItemView view = (PhotoItemView) contactList.getChildAt(0);
		ImageView imgButton = view.getImageButton();

		BitmapDrawable drawable = (BitmapDrawable) imgButton.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] imageBytes = bos.toByteArray();

		if (uploadDialog != null) {
			Attachment attachment = uploadDialog.getResult();
			if (!StringUtils.isEmpty(attachment.contentId)) {
				contactSrc.photo = Base64Codec.encodeString(attachment.contentId.getBytes());
			}
		}
		if (imageBytes.length > 36 * 1024) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.confirm_title))
					.setMessage(
							getString(R.string.MSG_OVER_PICTURE_SIZE))
					.setPositiveButton(getString(R.string.confirm_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									RestSaveContact(record);
								}
							}).setNegativeButton(getString(R.string.cancel_title), null)
					.show();
		}
		else {
			RestSaveContact(record);
		}
	}

	/**
	 * Returns the adapter index where a section starts, which is the sum of the counts before it.
	 * Example: with the default counts, getSectionPosition(3) = 2+2+2 = 6, the address separator.
	 */
	public int getSectionPosition(int section) {
		int nPosition = 0;

		for (int i = 0; i < section; i++)
			nPosition += sections[i];

		return nPosition;
	}

	/**
	 * Rebuilds the phones, emails and addresses of cloneRecord from the row tags in each section
	 * range, skipping separators and add rows, then reads the homepage and memo rows by position.
	 * The row order on screen becomes the list order in the record.
	 */
	public void saveContact() {
		int nFrom, nTo;
		CellTemplate citem;
		PhoneEntry phoneAddress;
		PostalAddress postAddress;

		Contact contactSrc = cloneRecord;
		nFrom = getSectionPosition(1); // PHONE
		nTo = getSectionPosition(2); // EMAIL

		contactSrc.phones.clear();
		for (int i = nFrom; i < nTo; i++) {
			citem = adapter.getItem(i);

			if (citem instanceof ExpandItem || citem instanceof SeparatorItem)
				continue;
			phoneAddress = (PhoneEntry) citem.getTag();
			contactSrc.phones.add(phoneAddress);
		}

		nFrom = getSectionPosition(2); // EMAIL
		nTo = getSectionPosition(3); // ADDRESS

		contactSrc.emails.clear();
		for (int i = nFrom; i < nTo; i++) {
			citem = adapter.getItem(i);

			if (citem instanceof ExpandItem || citem instanceof SeparatorItem)
				continue;
			phoneAddress = (PhoneEntry) citem.getTag();
			contactSrc.emails.add(phoneAddress);
		}

		nFrom = getSectionPosition(3); // ADDRESS
		nTo = getSectionPosition(4);

		contactSrc.addresses.clear();
		for (int i = nFrom; i < nTo; i++) {
			citem = adapter.getItem(i);

			if (citem instanceof ExpandItem || citem instanceof SeparatorItem)
				continue;
			postAddress = (PostalAddress) citem.getTag();
			contactSrc.addresses.add(postAddress);
		}
		nFrom = getSectionPosition(5);
		// The homepage is the last row before getSectionPosition(6), and the memo is the row at
		// it. Example with no entries: 2+2+2+2+0+2 = 10, so the homepage is index 9 and the memo
		// is index 10.
		nTo = getSectionPosition(6); // NOTE

		// HOMEPAGE
		SubtextItem subtextItem = (SubtextItem) adapter.getItem(nTo - 1);
		contactSrc.webPage = subtextItem.subtext;

		// NOTE
		subtextItem = (SubtextItem) adapter.getItem(nTo);
		// An empty memo leaves note with the value copied from the loaded record.
		if (!StringUtils.isEmpty(subtextItem.subtext))
			contactSrc.note = Base64Codec.encodeString(subtextItem.subtext.getBytes());

		Log.d(".........", String.format("NOTE %d -> %s", nTo, contactSrc.note));

		// With a new photo, the save waits until the upload finishes, and contactRecord becomes
		// the clone so that downHandler saves it. Without one, photo is cleared before saving.
		if (bPhotoChanged) {
			contactRecord = contactSrc;
			uploadPhoto();
		}
		else {
			contactSrc.photo = null;
			RestSaveContact(contactSrc);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	// User defined message id
	private final int MENU_SAVE_ITEM = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the screen is restored from saved state and the application is not loaded, it
		// closes at once.
		if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}

		setContentView(R.layout.with_member_editor_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.REGISTER_TITLE));

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);

		mActivity = (RestProgressBar) findViewById(R.id.progress);

		arItem = new ArrayList<CellTemplate>();
		adapter = new ItemAdapter(this, arItem);

		contactList = (ListView) findViewById(R.id.list);
		contactList.setCacheColorHint(0);
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(mOnClickListener);

		contactList.setCacheColorHint(0);

		GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();

		Contact contact;

		// There are three starting points: a record left in the RestDataSync contacts slot, a
		// server fetch by the ID extra that shows the record through mAfterDown, or a new blank
		// contact.
		if (CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER) != null) {
			GlobalVelrirel global = (GlobalVelrirel) getApplicationContext();
			contact = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);

			contactRecord = contact;
			displayContact(contactRecord);			
		}
		else {
			Intent intent = getIntent();
			String szID = intent.getStringExtra("ID");
			if (szID != null) {
				RestRequest(mAfterDown);
				restConnect.FetchRecord(szID);
			}
			else {
				contact = new Contact();
				contactRecord = contact;
				displayContact(contactRecord);
			}
		}
		// Completion callback for the photo upload; any message it gets starts the save of
		// contactRecord.
		downHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (uploadDialog != null) {
					Attachment attachment = uploadDialog.getResult();

					getPhotoBitmap(contactRecord);
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// The single save action; its id is Menu.FIRST, which onOptionsItemSelected matches.
		item = menu.add(0, MENU_SAVE_ITEM, 0, "Check");
		item.setIcon(R.drawable.ic_action_check);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the request of the most recent syncer before teardown.
		if (restConnect != null) {
			restConnect.RestInterrupt();
		}
		super.onDestroy();
	}

	/**
	 * Acts only on RESULT_OK. Code 1 from the picker starts the crop and returns. Code 21 from the
	 * crop shows the new photo and marks it changed. Every code other than 1 then lets
	 * DisplayRecord apply any pending field change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String szFilename;

		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				pickUri = data.getData();
				// The crop starts only when a photo row was tapped, but the picked Uri is kept
				// either way.
				if (photoView != null) {
					FileUploader fileUploader = new FileUploader(this);
					szFilename = fileUploader.getPath(pickUri);

					CropNavigator(szFilename);
				}
				return;
			}
			else if (requestCode == 21) {
				szFilename = data.getStringExtra("filename");

				try {
					if (StringUtils.isEmpty(szFilename)) {
						Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
						return;
					}
					else {
						Log.d("......", String.format("CropNavigator... %s", szFilename));

						photoView.showImage(szFilename);
						szCropFilename = szFilename;
						Log.d("................", String.format("PHOTO %s", szFilename));
						bPhotoChanged = true;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

			GlobalVelrirel global = (GlobalVelrirel) getApplicationContext();
			// A sub-editor leaves its field in CodeElement; after the change is applied, Confirm
			// is called on RestDataSync.
			if (CommonVariables.RestDataSync.CodeElement != ContactField.NONE) {
				DisplayRecord(CommonVariables.RestDataSync.CodeElement);
				CommonVariables.RestDataSync.Confirm();
			}
		}
	}

	/**
	 * Applies the change a sub-editor left in RestDataSync to the row at m_nPosition; a
	 * SYNC_EXISTS type, a missing view or a negative position stops here. Create inserts a new row
	 * at that position, which is the tapped add row, so the entry lands just above it; update
	 * rewrites the row; delete removes it. Each insert or remove shifts its section count by one.
	 * Example: with no phones the add row is index 3; a new phone goes to 3, the add row moves to
	 * 4 and sections[1] becomes 3.
	 */
	public void DisplayRecord(ContactField codeElement) {
		String szEntry;
		GlobalVelrirel global = (GlobalVelrirel) getApplicationContext();

		SyncAction syncType = CommonVariables.RestDataSync.getElementSyncType();
		if (syncType == SyncAction.SYNC_EXISTS || selectView == null
				|| m_nPosition < 0)
			return;

		SubtextItemView projcontactView = null;
		SubtextItem item = null;
		// Only update and delete use the existing row and its view; create builds a new row.
		if (syncType != SyncAction.SYNC_CREATE) {
			projcontactView = (SubtextItemView) selectView;
			item = (SubtextItem) adapter.getItem(m_nPosition);
		}

		if (codeElement == ContactField.FULLNAME) {
			Contact record = (Contact) CommonVariables.RestDataSync
					.GetObject(codeElement);

			item.text = record.fullName;
			szEntry = getCompany(record);
		}
		else if (codeElement == ContactField.EMAIL) {
			PhoneEntry phoneAddress = (PhoneEntry) CommonVariables.RestDataSync.GetObject(codeElement);
			if (phoneAddress == null)
				return;

			CodeTable entryTable = new CodeTable();
			entryTable.GetRecords(this, ContactField.EMAIL);

			PropertyEntry entryRecord = entryTable.GetCodeRecord(phoneAddress.type);

			if (syncType == SyncAction.SYNC_CREATE) {
				item = new SubtextItem(entryRecord.szDescription, phoneAddress.value);
				item.enabled = true;
				item.setTag(phoneAddress);
				adapter.setNotifyOnChange(true);
				adapter.insert(item, m_nPosition);
				adapter.setNotifyOnChange(false);
				sections[2]++;

				return;
			}
			else if (syncType == SyncAction.SYNC_UPDATE) {
				item.text = entryRecord.szDescription;
				szEntry = phoneAddress.value;
				item.setTag(phoneAddress);
			}
			else if (syncType == SyncAction.SYNC_DELETE) {
				adapter.setNotifyOnChange(true);
				adapter.remove(item);
				adapter.setNotifyOnChange(false);
				sections[2]--;

				return;
			}
			else
				return;
		}
		else if (codeElement == ContactField.PHONE) {
			PhoneEntry phoneAddress = (PhoneEntry) CommonVariables.RestDataSync.GetObject(codeElement);

			CodeTable entryTable = new CodeTable();
			entryTable.GetRecords(this, ContactField.PHONE);

			PropertyEntry entryRecord = entryTable.GetCodeRecord(phoneAddress.type);

			if (syncType == SyncAction.SYNC_CREATE) {
				item = new SubtextItem(entryRecord.szDescription, phoneAddress.value);
				item.enabled = true;
				item.setTag(phoneAddress);
				adapter.setNotifyOnChange(true);
				adapter.insert(item, m_nPosition);
				adapter.setNotifyOnChange(false);
				sections[1]++;

				return;
			}
			else if (syncType == SyncAction.SYNC_UPDATE) {
				item.text = entryRecord.szDescription;
				szEntry = phoneAddress.value;
				item.setTag(phoneAddress);
			}
			else if (syncType == SyncAction.SYNC_DELETE) {
				adapter.setNotifyOnChange(true);
				adapter.remove(item);
				adapter.setNotifyOnChange(false);
				sections[1]--;

				return;
			}
			else
				return;
		}
		else if (codeElement == ContactField.ADDRESS) {
			PostalAddress postAddress = (PostalAddress) CommonVariables.RestDataSync.GetObject(codeElement);

			CodeTable entryTable = new CodeTable();
			entryTable.GetRecords(this, ContactField.ADDRESS);

			PropertyEntry entryRecord = entryTable.GetCodeRecord(postAddress.type);

			if (syncType == SyncAction.SYNC_CREATE) {
				item = new SubtextItem(entryRecord.szDescription, getAddress(postAddress));
				item.enabled = true;
				item.setTag(postAddress);
				adapter.setNotifyOnChange(true);
				adapter.insert(item, m_nPosition);
				adapter.setNotifyOnChange(false);
				sections[3]++;

				return;
			}
			else if (syncType == SyncAction.SYNC_UPDATE) {
				item.text = entryRecord.szDescription;
				szEntry = getAddress(postAddress);
				item.setTag(postAddress);
			}
			else if (syncType == SyncAction.SYNC_DELETE) {
				adapter.setNotifyOnChange(true);
				adapter.remove(item);
				adapter.setNotifyOnChange(false);
				sections[3]--;

				return;
			}
			else
				return;
		}
		else if (codeElement == ContactField.INVITE || codeElement == ContactField.MEETING) {
			// Homepage and memo edits come back as plain strings under INVITE and MEETING.
			szEntry = (String) CommonVariables.RestDataSync.GetObject(codeElement);
		}
		else
			return;

		// Shared tail for the name and update cases: it sets the subtitle and redraws the tapped
		// view directly.
		item.subtext = szEntry;
		projcontactView.setObject(item);
	}

	/**
	 * Finds the section of the tapped row by adding section counts until the running total reaches
	 * the position. It then hands the row's value to the matching editor through RestDataSync and
	 * starts it with request code 0. Example with no entries: the totals run 2,4,6,8,8,10, so
	 * position 9 stops in section 5 with total 10 > 9 (homepage), and position 10 stops there with
	 * an equal total (memo).
	 */
	protected void onListItemClick(ListView parent, View converView,
			int nPosition, long nItem) {
		int nSection;
		int nTemp = 0;

		for (nSection = 0; nSection < sections.length; nSection++) {
			nTemp += sections[nSection];

			if (nTemp >= nPosition)
				break;
		}
		// Past the last section, no editor applies.
		if (nSection == sections.length)
			nSection = -1;
		Log.d("............", String.format("SECTION %d", nSection));

		CellTemplate item = (CellTemplate) parent.getAdapter().getItem(nPosition);
		selectView = converView;
		// Kept for DisplayRecord to use when the editor returns.
		m_nPosition = nPosition;

		SubtextItem subtextItem;

		Intent intent = null;
		switch (nSection) {
		case 0:
			if (item instanceof PhotoItem) {
				photoView = (RoundImageView) ((PhotoItemView) selectView).getImageButton();
				createFile();
				return;
			}
			else {
				intent = new Intent(this, BasicEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.FULLNAME, SyncAction.SYNC_EXISTS, cloneRecord);
			}
			break;

		case 1:
			// A data row passes its entry; the add row passes null, so the editor starts empty.
			if (!(item instanceof ExpandItem)) {
				subtextItem = (SubtextItem) item;

				intent = new Intent(this, PhoneEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, subtextItem.getTag());
			}
			else {
				intent = new Intent(this, PhoneEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, null);
			}
			break;

		case 2:
			if (!(item instanceof ExpandItem)) {
				subtextItem = (SubtextItem) item;

				intent = new Intent(this, EmailAddressEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, subtextItem.getTag());
			}
			else {
				intent = new Intent(this, EmailAddressEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, null);
			}
			break;

		case 3:
			if (!(item instanceof ExpandItem)) {
				subtextItem = (SubtextItem) item;

				intent = new Intent(this, AddressEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, subtextItem.getTag());
			}
			else {
				intent = new Intent(this, AddressEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, null);
			}
			break;

		case 5:
			// Section 5 covers both the homepage and memo rows, and the running total tells them
			// apart.
			if (nTemp > nPosition) {
				subtextItem = (SubtextItem) item;

				intent = new Intent(this, WebsiteEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.INVITE, SyncAction.SYNC_EXISTS, subtextItem.subtext);
			}
			else if (nTemp == nPosition) {
				subtextItem = (SubtextItem) item;
				Log.d("...............", String.format("NOTE %s", subtextItem.subtext));

				intent = new Intent(this, MemoEditor.class);

				GlobalVelrirel application = (GlobalVelrirel) getApplicationContext();
				CommonVariables.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_EXISTS, subtextItem.subtext);
			}
			else
				return;
			break;

		default:
			return;
		}
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Up navigation leaves without saving.
		case android.R.id.home: {
			cancelContact();
			return true;
		}
		case MENU_SAVE_ITEM: {
			saveContact();
			return true;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forwards list clicks to onListItemClick.
	 */
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View converView,
				int position, long id) {
			onListItemClick((ListView) parent, converView, position, id);

		}

	};
}
