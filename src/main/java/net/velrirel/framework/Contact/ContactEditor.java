/*
 * Shows one contact as a single list of rows, lets the user edit it through separate editor
 * activities, then inserts or updates it through ContactsHelper. displayContact fills the adapter
 * in a fixed order: photo and name, then phone, email and address groups, each with a separator
 * and an add row, then homepage and memo. It records how many rows each section holds in sections,
 * and onListItemClick, DisplayRecord and saveContact use those counts to turn list positions into
 * sections. A row click stores the selected view and position, passes the row's value through the
 * shared CommonVariables.RestDataSync and starts an editor; when the editor returns,
 * onActivityResult calls DisplayRecord to insert, update or remove that row and adjust the count.
 * Saving reads every row back into cloneRecord, compares it with the loaded contactRecord and
 * publishes the result through the same shared state.
 */
package net.velrirel.framework.Contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.SyncAction;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.service.contact.FolderType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.RoundedImageView;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.items.ExpandItem;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.framework.itemview.SubtextItemView;
import net.velrirel.framework.media.FileUploader;
import net.velrirel.framework.sync.SyncState;
import net.velrirel.story.recorder.R;

/**
 * A "contactId" extra opens a stored contact; without it the screen starts from a blank Contact. A
 * successful insert or update finishes with RESULT_OK and an "ID" extra.
 */
public class ContactEditor extends AppCompatActivity {
	private RestProgressBar mActivity;
	private ProgressDialog waitDialog;

	/**
	 * Row count per list section: 0 photo and name, 1 phones, 2 emails, 3 addresses, 4 empty, 5
	 * the etc separator and homepage, 6 memo, 7 empty. The starting values count the fixed rows,
	 * meaning separators, add rows, homepage and memo. Their sum, 11, equals the adapter size for
	 * a contact with no phones, emails or addresses. Every entry row inserted or removed must
	 * change the matching count, or every position derived from these counts shifts.
	 */
	private int sections[] = { 2, 2, 2, 2, 0, 2, 1, 0 };
	private ItemAdapter adapter;
	/**
	 * Contact as loaded. Its serverId decides insert versus update, it is the base for
	 * GetContactCompare, and it receives the cropped photo path.
	 */
	private Contact contactRecord;
	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	/**
	 * Set only when a crop returns a path. It makes saveContact store the new photo and makes
	 * GetContactCompare report a change.
	 */
	private boolean bPhotoChanged = false;
	private Uri pickUri;
	private RoundedImageView photoView;
	/**
	 * Row view of the last click, kept for DisplayRecord to refresh after the editor returns.
	 */
	private View selectView;
	/**
	 * Adapter position of the last click; DisplayRecord updates this row, or inserts a new entry
	 * here, just above the add row that was clicked.
	 */
	private int m_nPosition;
	/**
	 * Working copy made by displayContact; it is handed to the name editor and refilled from the
	 * rows by saveContact.
	 */
	private Contact cloneRecord;

	private List<CellTemplate> arItem;
	ListView contactList;

	private final int MENU_SAVE_ITEM = 1;
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			onListItemClick((ListView) l, v, position, id);
		}
	};

	/**
	 * Applies an editor's outcome, read from the shared sync state, to the row chosen in
	 * onListItemClick; SYNC_EXISTS means nothing changed. For phones, emails and addresses,
	 * SYNC_CREATE inserts a new row at m_nPosition and SYNC_DELETE removes the current row. Both
	 * adjust the section count and return without a view refresh. Updates rewrite the row's text,
	 * subtext and tag, then redraw it through setObject.
	 */
	public void DisplayRecord(ContactField code) {
		SyncState syncObject = CommonVariables.RestDataSync;
		SyncAction nSyncAction = syncObject.getElementSyncType();
		if (nSyncAction == SyncAction.SYNC_EXISTS || selectView == null || m_nPosition < 0)
			return;

		SubtextItemView currentView = null;
		SubtextItem currentItem = null;
		// A create has no existing row, so view and item stay null; the phone, email and address
		// create branches return before using them.
		if (nSyncAction != SyncAction.SYNC_CREATE) {
			currentView = (SubtextItemView) selectView;
			currentItem = (SubtextItem) adapter.getItem(m_nPosition);
		}

		if (code == ContactField.FULLNAME) {
			// The name editor returns a whole Contact; only its full name and the joined company
			// line are copied onto the name row.
			Contact contactRecord = (Contact) syncObject.GetObject(code);
			currentItem.text = contactRecord.fullName;
			String szCompany = getCompany(contactRecord);
			currentItem.subtext = szCompany;
		} else if (code == ContactField.PHONE) {
			PhoneEntry phonEntry = (PhoneEntry) syncObject.GetObject(code);
			CodeTable codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.PHONE);
			// The entry's type code selects its label from the phone code table.
			PropertyEntry codeEntry = codeTable.GetCodeRecord(phonEntry.type);
			if (nSyncAction == SyncAction.SYNC_CREATE) {
				CellTemplate subtItem = new SubtextItem(codeEntry.szDescription, phonEntry.value);
				subtItem.enabled = true;
				subtItem.setTag(phonEntry);
				// Change notification is enabled only around the insert, so the list refreshes for
				// it, and is switched off again afterwards.
				adapter.setNotifyOnChange(true);
				adapter.insert(subtItem, m_nPosition);
				adapter.setNotifyOnChange(false);
				// Keeps section starts correct: one more phone row moves every later start down by
				// one, for example the email separator from 4 to 5.
				sections[1]++;
				return;
			} else if (nSyncAction == SyncAction.SYNC_UPDATE) {
				currentItem.text = codeEntry.szDescription;
				currentItem.subtext = phonEntry.value;
				currentItem.setTag(phonEntry);
			} else {
				if (nSyncAction == SyncAction.SYNC_DELETE) {
					adapter.setNotifyOnChange(true);
					adapter.remove(currentItem);
					adapter.setNotifyOnChange(false);
					// The removed row no longer counts, so later section starts move up by one.
					sections[1]--;
				}
				return;
			}
		} else if (code == ContactField.INVITE || code == ContactField.MEETING) {
			// The homepage or memo editor returns a plain string, which replaces the row's
			// subtext; saveContact reads it back from there.
			String contentValue = (String) syncObject.GetObject(code);
			currentItem.subtext = contentValue;
		} else if (code == ContactField.EMAIL) {
			PhoneEntry emailEntry = (PhoneEntry) syncObject.GetObject(code);
			if (emailEntry == null)
				return;
			CodeTable codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.EMAIL);
			PropertyEntry codeEntry = codeTable.GetCodeRecord(emailEntry.type);
			if (nSyncAction == SyncAction.SYNC_CREATE) {
				CellTemplate subtItem = new SubtextItem(codeEntry.szDescription, emailEntry.value);
				subtItem.enabled = true;
				subtItem.setTag(emailEntry);
				adapter.setNotifyOnChange(true);
				adapter.insert(subtItem, m_nPosition);
				adapter.setNotifyOnChange(false);
				sections[2]++;
				return;
			} else if (nSyncAction == SyncAction.SYNC_UPDATE) {
				currentItem.text = codeEntry.szDescription;
				currentItem.subtext = emailEntry.value;
				currentItem.setTag(emailEntry);
			} else {
				if (nSyncAction == SyncAction.SYNC_DELETE) {
					adapter.setNotifyOnChange(true);
					adapter.remove(currentItem);
					adapter.setNotifyOnChange(false);
					sections[2]--;
				}
				return;
			}
		} else if (code == ContactField.ADDRESS) {
			PostalAddress addressEntry = (PostalAddress) syncObject.GetObject(code);
			CodeTable codeTable = new CodeTable();
			codeTable.GetRecords(this, ContactField.ADDRESS);
			PropertyEntry codeEntry = codeTable.GetCodeRecord(addressEntry.type);
			if (nSyncAction == SyncAction.SYNC_CREATE) {
				// The row shows the address joined by getAddress, while the full PostalAddress
				// stays in the tag for saving.
				CellTemplate subtItem = new SubtextItem(codeEntry.szDescription, getAddress(addressEntry));
				subtItem.enabled = true;
				subtItem.setTag(addressEntry);
				adapter.setNotifyOnChange(true);
				adapter.insert(subtItem, m_nPosition);
				adapter.setNotifyOnChange(false);
				sections[3]++;
				return;
			} else if (nSyncAction == SyncAction.SYNC_UPDATE) {
				currentItem.text = codeEntry.szDescription;
				currentItem.subtext = getAddress(addressEntry);
				currentItem.setTag(addressEntry);
			} else {
				if (nSyncAction == SyncAction.SYNC_DELETE) {
					adapter.setNotifyOnChange(true);
					adapter.remove(currentItem);
					adapter.setNotifyOnChange(false);
					sections[3]--;
				}
				return;
			}
		} else
			return;

		// Reached only for updates; redraws the clicked row with the changed item.
		currentView.setObject(currentItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				pickUri = resultIntent.getData();
				// photoView is set only when the photo row was tapped; otherwise the picked image
				// is not cropped.
				if (photoView != null) {
					String path = new FileUploader(this).getPath(pickUri);

					CropNavigator(path);

				}
				return;
			} else if (requestCode == 21) {
				String path = resultIntent.getStringExtra("filename");
				try {
					if (StringUtils.isEmpty(path)) {
						Toast.makeText(getApplicationContext(), "...Unknown path", Toast.LENGTH_LONG).show();
						return;
					} else {
						photoView.showImage(path);
						contactRecord.photo = path;
						Log.d("................", String.format("PHOTO %s", path));
						bPhotoChanged = true;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

			SyncState syncObject = CommonVariables.RestDataSync;
			// Confirm is called only after DisplayRecord has read the element and its sync type
			// from the shared state.
			if (syncObject.CodeElement != ContactField.NONE) {
				DisplayRecord(syncObject.CodeElement);
				syncObject.Confirm();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When restored while CommonVariables reports the application as not loaded, the activity
		// closes instead of building its list.
		if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}

		setContentView(R.layout.with_contact_edit_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);

		mActivity = (RestProgressBar) this.findViewById(R.id.progress);

		arItem = new ArrayList<CellTemplate>();
		adapter = new ItemAdapter(this, arItem);

		contactList = (ListView) findViewById(R.id.list);
		contactList.setCacheColorHint(0);

		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(mOnClickListener);
		contactList.setCacheColorHint(0);

		// A stored contact is read through the content resolver, and showing its photo is posted
		// until the rows exist.
		String contactId = getIntent().getStringExtra("contactId");
		if (!StringUtils.isEmpty(contactId)) {
			ContentResolver cr = this.getContentResolver();
			ContactsHelper contactsHelper = new ContactsHelper();
			Log.d("...........", String.format("CONTACT ID %s", contactId));
			contactRecord = contactsHelper.GetContact(cr, contactId, true);
			displayContact(contactRecord);
			runPhotoView();
		} else {
			// getFileToContact returns an empty Contact, so this branch also starts blank.
			String filename = getIntent().getStringExtra("Filename");
			if (!StringUtils.isEmpty(filename))
				contactRecord = getFileToContact(filename);
			else
				contactRecord = new Contact();
			displayContact(contactRecord);
		}

		Log.d("...........", String.format("CONTACT %s", contactId));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;

		{
			// Single action item; its id MENU_SAVE_ITEM routes to saveContact in
			// onOptionsItemSelected.
			menu.add(0, MENU_SAVE_ITEM, 0, "Check").setIcon(R.drawable.check)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			Log.d("...........", String.format("CONTACT %s", "SAVED"));
		}

		return result;
	}

	/**
	 * Finds the section by adding section counts until the running total reaches the position, so
	 * a row whose index equals a total belongs to the earlier section. With no entries the totals
	 * are 2, 4, 6, 8, 8, 10 and 11. Position 1 (name) gives section 0 and position 3 (phone add
	 * row) gives section 1. Position 9 (homepage) gives section 5 with prev 10, and position 10
	 * (memo) also gives section 5, with prev equal to the position.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		CellTemplate sectionTemplate = null;
		int section = -1;
		int prev = 0;
		for (section = 0; section < sections.length; section++) {
			prev += sections[section];
			if (prev >= position)
				break;
		}
		// The loop ran out without a break, so the position lies past every total; -1 falls
		// through to the default case.
		if (section == sections.length)
			section = -1;

		Log.d("............", String.format("SECTION %d", section));
		sectionTemplate = (CellTemplate) l.getAdapter().getItem(position);

		// Saved for DisplayRecord, which runs when the editor returns.
		selectView = v;
		m_nPosition = position;

		Intent editorIntent = null;
		switch (section) {
		case 0:
			// The photo row opens the image picker instead of an editor, and its image button
			// becomes the target for the cropped picture.
			if (sectionTemplate instanceof PhotoItem) {
				photoView = (RoundedImageView) (((PhotoItemView) selectView).getImageButton());
				createFile();
				return;
			}
			editorIntent = new Intent(this, BasicEditor.class);

			// Each case hands its value to the editor through the shared sync state, marked
			// SYNC_EXISTS; DisplayRecord ignores the result unless the element sync type differs
			// from that when control comes back.
			CommonVariables.RestDataSync.SetObject(ContactField.FULLNAME, SyncAction.SYNC_EXISTS, cloneRecord);
			break;
		case 1:
			// An entry row passes its tagged entry for editing; the add row passes null, for a new
			// entry.
			if (sectionTemplate instanceof ExpandItem == false) {
				SubtextItem subItem = (SubtextItem) sectionTemplate;
				editorIntent = new Intent(this, PhoneEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, subItem.getTag());
			} else {
				editorIntent = new Intent(this, PhoneEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.PHONE, SyncAction.SYNC_EXISTS, null);
			}
			break;
		case 2:
			if (sectionTemplate instanceof ExpandItem == false) {
				SubtextItem subItem = (SubtextItem) sectionTemplate;
				editorIntent = new Intent(this, EmailAddressEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, subItem.getTag());
			} else {
				editorIntent = new Intent(this, EmailAddressEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, null);
			}
			break;
		case 3:
			if (sectionTemplate instanceof ExpandItem == false) {
				SubtextItem subItem = (SubtextItem) sectionTemplate;
				editorIntent = new Intent(this, AddressEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, subItem.getTag());
			} else {
				editorIntent = new Intent(this, AddressEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.ADDRESS, SyncAction.SYNC_EXISTS, null);
			}
			break;
		case 5:
			// prev is the running total at the break: the homepage row lies below it and the memo
			// row equals it, as traced above.
			if (prev > position) {
				SubtextItem subItem = (SubtextItem) sectionTemplate;
				editorIntent = new Intent(this, WebsiteEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.INVITE, SyncAction.SYNC_EXISTS, subItem.subtext);
			} else if (prev == position) {
				SubtextItem subItem = (SubtextItem) sectionTemplate;
				editorIntent = new Intent(this, MemoEditor.class);
				CommonVariables.RestDataSync.SetObject(ContactField.MEETING, SyncAction.SYNC_EXISTS, subItem.subtext);
			} else
				return;
			break;
		default:
			return;
		}

		// Request code 0 sends the editor's result to the sync-state step of onActivityResult.
		startActivityForResult(editorIntent, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult leaves the caller with RESULT_CANCELED and discards all
			// edits.
			cancelContact();
			return true;
		case MENU_SAVE_ITEM:
			Log.d("...........", String.format("CONTACT %s", "SAVED"));
			saveContact();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void saveContact() {
		// Rows are read back from the adapter, using section starts as bounds: phones lie from the
		// start of section 1 up to section 2, emails up to section 3, and addresses up to section
		// 4. With one phone and nothing else the starts are 2, 5, 7 and 9, so rows 2 to 4 hold the
		// separator, the phone and the add row, and only the phone is kept.
		Contact albumRecord = cloneRecord;
		int indexStart = getSectionPosition(1);
		int indexEnd = getSectionPosition(2);
		Log.d("...........", String.format("CONTACT %s", albumRecord.fullName));

		// phones
		{
			// Cleared and refilled so that rows deleted in the editors drop out and the saved
			// order follows the list.
			albumRecord.phones.clear();
			for (int ix = indexStart; ix < indexEnd; ix++) {
				CellTemplate section = adapter.getItem(ix);
				if (section instanceof ExpandItem)
					continue;
				if (section instanceof SeparatorItem)
					continue;
				// Each entry row carries its PhoneEntry as its tag, set in displayContact or
				// DisplayRecord.
				PhoneEntry instance = (PhoneEntry) section.getTag();
				albumRecord.phones.add(instance);
				Log.d("...........",
						String.format("PHONE %d : %d : %d -> %s", ix, instance.type, instance.label, instance.value));
			}
		}

		// e-mail addresses
		{
			indexStart = indexEnd;
			indexEnd = getSectionPosition(3);

			albumRecord.emails.clear();
			for (int ix = indexStart; ix < indexEnd; ix++) {
				CellTemplate section = adapter.getItem(ix);
				if (section instanceof ExpandItem)
					continue;
				if (section instanceof SeparatorItem)
					continue;
				PhoneEntry instance = (PhoneEntry) section.getTag();
				albumRecord.emails.add(instance);
				Log.d("...........",
						String.format("EMAIL %d : %d : %d -> %s", ix, instance.type, instance.label, instance.value));
			}
		}

		// postal addresses
		{
			indexStart = indexEnd;
			// Section 4 is never given rows, so its start equals the end of the address rows.
			indexEnd = getSectionPosition(4);

			albumRecord.addresses.clear();
			for (int ix = indexStart; ix < indexEnd; ix++) {
				CellTemplate section = adapter.getItem(ix);
				if (section instanceof ExpandItem)
					continue;
				if (section instanceof SeparatorItem)
					continue;
				PostalAddress instance = (PostalAddress) section.getTag();
				albumRecord.addresses.add(instance);
				Log.d("...........", String.format("ADDRESS %d : %d -> %s", ix, instance.type, instance.fullAddress));
			}
		}

		// homepage and memo are the last two rows before the end of section 6
		{
			getSectionPosition(5);
			// The start of section 6 is the memo row's index; with no entries it is 10, so
			// homepage is row 9 and memo row 10.
			indexEnd = getSectionPosition(6);

			SubtextItem homepageItem = (SubtextItem) adapter.getItem(indexEnd - 1);
			albumRecord.webPage = homepageItem.subtext;

			SubtextItem noteItem = (SubtextItem) adapter.getItem(indexEnd);
			// The note is replaced only when the memo row has text, and it is stored
			// Base64-encoded, which getDecodeString reverses when the contact is shown.
			if (!StringUtils.isEmpty(noteItem.subtext))
				albumRecord.note = Base64Codec.encode(noteItem.subtext.getBytes());
		}

		if (bPhotoChanged) {
			Log.d("................", String.format("PHOTO SAVE %s", albumRecord.photo));
			// A content URI, or a string longer than 256 characters, is kept as it is. Anything
			// else is a crop file path, so the bitmap now shown in the photo row is scaled,
			// compressed and Base64-encoded. Child 0 is the first visible row, which is the photo
			// row while the list shows its top.
			if (contactRecord.photo.startsWith("content://") || contactRecord.photo.length() > 256) {
				albumRecord.photo = contactRecord.photo;
			} else {
				Bitmap bmap = ((BitmapDrawable) ((PhotoItemView) contactList.getChildAt(0)).getImageButton().getDrawable())
						.getBitmap();
				albumRecord.photo = Base64Codec.encode(BitmapUtils.compressScaled(bmap, BitmapUtils.maxDimension));
			}
		}

		// Hands the filled copy on for validation, comparison and storage.
		saveContact(albumRecord);
	}

	private void cancelContact() {
		finish();
	}

	// list position where the given section starts
	public int getSectionPosition(int section) {
		// Sums the counts of all earlier sections: section 0 gives 0, and sections.length gives
		// the total row count.
		int pos = 0;

		for (int is = 0; is < section; is++) {
			pos += sections[is];
		}
		return pos;
	}

	/**
	 * Treats the string as Base64 image data, decodes it and shows the bitmap on the photo row's
	 * button; a decoding IOException is only printed.
	 */
	private void contactPhoto(String szUri) {
		ImageView photoButton = ((PhotoItemView) contactList.getChildAt(0)).getImageButton();
		byte[] binaryData;
		if (StringUtils.isEmpty(szUri))
			return;

		try {
			binaryData = Base64Codec.decode(szUri);
			Log.d(".........", String.format("PHOTO PATH... -> %d", binaryData.length));
			Bitmap src = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
			photoButton.setImageBitmap(src);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a content URI through MediaStore onto the photo row's button; if loading fails, the
	 * default picture stays.
	 */
	private void contactContentPhoto(String szUri) {
		if (StringUtils.isEmpty(szUri))
			return;
		ImageView photoButton = ((PhotoItemView) contactList.getChildAt(0)).getImageButton();

		try {
			Bitmap pic = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(szUri));
			if (pic != null)
				photoButton.setImageBitmap(pic);
		} catch (IOException e) {
			// keep the default photo
		}
	}

	/**
	 * Joins the non-empty parts with single spaces in state, city, street, postal code order. For
	 * example, state "CA", no city or street, and postal code "94601" give "CA 94601", while an
	 * empty state gives a leading space, as in " Oakland".
	 */
	private String getAddress(PostalAddress addressEntry) {
		String szAddress = "";
		if (!StringUtils.isEmpty(addressEntry.state))
			szAddress = addressEntry.state;
		if (!StringUtils.isEmpty(addressEntry.city))
			szAddress += String.format(" %s", addressEntry.city);
		if (!StringUtils.isEmpty(addressEntry.street))
			szAddress += String.format(" %s", addressEntry.street);
		if (!StringUtils.isEmpty(addressEntry.postalCode))
			szAddress += String.format(" %s", addressEntry.postalCode);
		return szAddress;
	}

	/**
	 * Joins company, department, job title and office location the same way, for the subtext of
	 * the name row.
	 */
	private String getCompany(Contact contactRecord) {
		String szCompany = "";
		if (!StringUtils.isEmpty(contactRecord.company))
			szCompany = contactRecord.company;
		if (!StringUtils.isEmpty(contactRecord.department))
			szCompany += String.format(" %s", contactRecord.department);
		if (!StringUtils.isEmpty(contactRecord.jobTitle))
			szCompany += String.format(" %s", contactRecord.jobTitle);
		if (!StringUtils.isEmpty(contactRecord.officeLocation))
			szCompany += String.format(" %s", contactRecord.officeLocation);
		return szCompany;
	}

	/**
	 * Builds every row in one pass, adding to the starting counts in sections, so a second call
	 * would count the entries again. A null record adds no rows.
	 */
	private void displayContact(Contact contactRecord) {
		if (contactRecord == null)
			return;
		adapter.setNotifyOnChange(true);

		// photo
		PhotoItem photoItem = new PhotoItem(R.drawable.user);
		photoItem.enabled = false;
		photoItem.setBridge(new ItemCallback() {
			@Override
			public void selectView(View view, int position) {
			}

			@Override
			public void selectView(View view) {
				// Tapping the photo image itself starts the same pick-and-crop flow as clicking
				// the photo row.
				photoView = (RoundedImageView) view;
				createFile();
			}

			@Override
			public boolean IsLastItem(CellTemplate item) {
				return false;
			}

			@Override
			public void setChecked(CellTemplate item, boolean checked) {
			}
		});

		photoItem.enabled = true;
		adapter.add(photoItem);

		SubtextItem basicItem = null;
		SubtextItem subItem = null;
		ExpandItem expandItem = null;
		CodeTable codeTable;
		PropertyEntry codeEntry;

		// basic
		basicItem = new SubtextItem(contactRecord.fullName, getCompany(contactRecord), R.string.contact_name);
		basicItem.enabled = true;
		adapter.add(basicItem);

		codeTable = new CodeTable();

		// phone
		adapter.add(new SeparatorItem(getString(R.string.phone_title)));
		if (contactRecord.phones.size() > 0) {
			codeTable.GetRecords(this, ContactField.PHONE);
			for (int ix = 0; ix < contactRecord.phones.size(); ix++) {
				PhoneEntry phonEntry = contactRecord.phones.get(ix);
				// Only the low 12 bits of the type select the label, and "etc" is used when the
				// table has no record for them.
				int nPhoneType = phonEntry.type & 0x0FFF;
				codeEntry = codeTable.GetCodeRecord(nPhoneType);
				String szDescription = getString(R.string.TITLE_ETC);
				if (codeEntry != null)
					szDescription = codeEntry.szDescription;
				subItem = new SubtextItem(szDescription, phonEntry.value);
				subItem.enabled = true;
				subItem.setTag(phonEntry);
				adapter.add(subItem);
				sections[1]++;
			}
		}
		expandItem = new ExpandItem(getString(R.string.PHONE_ADD_TITLE_ETC), R.drawable.arrow);
		adapter.add(expandItem);

		adapter.add(new SeparatorItem(getString(R.string.email_title)));
		if (contactRecord.emails.size() > 0) {
			codeTable.GetRecords(this, ContactField.EMAIL);
			for (int ix = 0; ix < contactRecord.emails.size(); ix++) {
				PhoneEntry EmailEntry = contactRecord.emails.get(ix);
				int nEmailType = EmailEntry.type & 0x0FFF;
				codeEntry = codeTable.GetCodeRecord(nEmailType);
				String szDescription = getString(R.string.TITLE_ETC);
				if (codeEntry != null)
					szDescription = codeEntry.szDescription;
				subItem = new SubtextItem(szDescription, EmailEntry.value);
				subItem.enabled = true;
				subItem.setTag(EmailEntry);
				adapter.add(subItem);
				sections[2]++;
			}
		}
		expandItem = new ExpandItem(getString(R.string.EMAIL_ADD_TITLE), R.drawable.arrow);
		adapter.add(expandItem);

		adapter.add(new SeparatorItem(getString(R.string.address_title)));
		if (contactRecord.addresses.size() > 0) {
			codeTable.GetRecords(this, ContactField.ADDRESS);
			for (int ix = 0; ix < contactRecord.addresses.size(); ix++) {
				PostalAddress addressRecord = contactRecord.addresses.get(ix);
				// Address types are looked up unmasked, unlike phone and email types.
				codeEntry = codeTable.GetCodeRecord(addressRecord.type);
				String szDescription = getString(R.string.TITLE_ETC);
				if (codeEntry != null)
					szDescription = codeEntry.szDescription;
				subItem = new SubtextItem(szDescription, getAddress(addressRecord));
				subItem.enabled = true;
				subItem.setTag(addressRecord);
				adapter.add(subItem);
				sections[3]++;
			}
		}
		expandItem = new ExpandItem(getString(R.string.ADDRESS_ADD_TITLE), R.drawable.arrow);
		adapter.add(expandItem);

		// The etc section always ends with exactly these two rows, which saveContact and
		// onListItemClick locate by position.
		adapter.add(new SeparatorItem(getString(R.string.etc_title)));
		subItem = new SubtextItem(getString(R.string.homepage_title), contactRecord.webPage);
		subItem.enabled = true;
		adapter.add(subItem);

		// The note is stored Base64-encoded and shown decoded.
		String plainText = getDecodeString(contactRecord.note);
		subItem = new SubtextItem(getString(R.string.memo_title), plainText);
		subItem.enabled = true;
		adapter.add(subItem);

		adapter.setNotifyOnChange(false);

		// Copied after the rows are built. The copy is what gets edited and saved, while
		// contactRecord stays the comparison base.
		cloneRecord = contactRecord.copy();

		if (!StringUtils.isEmpty(contactRecord.photo)) {
			runPhotoView();
		}

		getSupportActionBar().setTitle(contactRecord.fullName);

	}

	private void runPhotoView() {
		// Posted so it runs after the ListView has laid out its rows, because setPhotoView draws
		// into child 0.
		contactList.post(new Runnable() {
			@Override
			public void run() {
				setPhotoView();
			}
		});
	}

	private void setPhotoView() {
		if (contactRecord == null)
			return;
		// Without laid-out children there is no photo row to draw into, so nothing is shown.
		if (contactList.getChildCount() == 0)
			return;

		// Only a content URI or a value longer than 256 characters, taken as Base64 data, is
		// displayed; a shorter value such as a file path is not.
		if (!StringUtils.isEmpty(contactRecord.photo)) {
			if (contactRecord.photo.startsWith("content://")) {
				contactContentPhoto(contactRecord.photo);
			} else if (contactRecord.photo.length() > 256)
				contactPhoto(contactRecord.photo);
		}
	}

	/**
	 * Decodes Base64 into text using the platform default charset. Empty input, or input that
	 * fails to decode, gives "".
	 */
	private String getDecodeString(String plainText) {
		String szPlain = "";
		if (!StringUtils.isEmpty(plainText))
			try {
				byte[] data = Base64Codec.decode(plainText);
				szPlain = new String(data);
			} catch (IOException e) {
				e.printStackTrace();
			}

		Log.d(".........", String.format("NOTE %s -> %s", plainText, szPlain));
		return szPlain;
	}

	/**
	 * Returns a blank Contact whatever path is given.
	 */
	private Contact getFileToContact(String szPath) {
		return new Contact();
	}

	/**
	 * Create and update publish contactRecord to the contacts folder and finish with RESULT_OK.
	 * For any other action an error dialog is shown, with the update message when a record exists
	 * and the insert message otherwise.
	 */
	private void resultMessage(SyncAction nSyncAction) {
		if (nSyncAction == SyncAction.SYNC_CREATE) {
			SyncState syncObject = CommonVariables.RestDataSync;
			syncObject.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_CREATE, contactRecord);
			setResult(RESULT_OK, null);
			finish();

		} else if (nSyncAction == SyncAction.SYNC_UPDATE) {
			if (contactRecord == null)
				return;
			SyncState syncObject = CommonVariables.RestDataSync;
			syncObject.SetSyncRecord(FolderType.CONTACTS_FOLDER, SyncAction.SYNC_UPDATE, contactRecord);

			setResult(RESULT_OK, null);
			finish();
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			if (contactRecord != null)
				dlg.setTitle(getString(R.string.error_title)).setMessage(getString(R.string.MSG_UPDATE_FAILED))
						.setPositiveButton(getString(R.string.confirm_title), null).show();
			else
				dlg.setTitle(getString(R.string.error_title)).setMessage(getString(R.string.MSG_INSERT_FAILED))
						.setPositiveButton(getString(R.string.confirm_title), null).show();
		}
	}

	/**
	 * A full name is required. Insert versus update is chosen by the loaded record's serverId, not
	 * the copy's. An unchanged record finishes without a result, and a failed insert or update
	 * returns with the activity still open.
	 */
	private void saveContact(Contact contactRecord) {
		Log.d("...........", String.format("CONTACT %s", contactRecord.fullName));
		if (StringUtils.isEmpty(contactRecord.fullName)) {
			Toast.makeText(this, getString(R.string.REGISTER_FULLNAME_MESSAGE), Toast.LENGTH_SHORT).show();
			return;
		}
		ContentResolver cr = this.getContentResolver();
		ContactsHelper contactsHelper = new ContactsHelper();

		if (StringUtils.isEmpty(this.contactRecord.m_key.serverId)) {
			Log.d("...........", String.format("CONTACT INSERT %s", contactRecord.fullName));
			boolean bSuccess = contactsHelper.insertContact(cr, contactRecord);
			if (!bSuccess)
				return;
			CheckFinish(contactRecord, SyncAction.SYNC_CREATE);
		} else {
			// GetContactCompare returns true when nothing differs, so an update with no edits
			// skips the content resolver.
			if (GetContactCompare(this.contactRecord, contactRecord)) {
				finish();
				return;
			}

			Log.d("...........", String.format("CONTACT UPDATE %s -> %s -> %s", contactRecord.m_key.serverId,
					contactRecord.m_key.parentId, contactRecord.fullName));
			boolean bSuccess = contactsHelper.updateContact(cr, contactRecord);
			if (!bSuccess)
				return;

			CheckFinish(contactRecord, SyncAction.SYNC_UPDATE);
		}
	}

	/**
	 * Returns true when both records match field by field. Phones, emails and addresses must have
	 * equal counts, and each entry in contactA must find an entry in contactB of the same type and
	 * value, in any order. Labels are not compared. The photo counts as changed only through
	 * bPhotoChanged.
	 */
	private boolean GetContactCompare(Contact contactA, Contact contactB) {
		if (!StringUtils.isEqualOrBothEmpty(contactA.lastName, contactB.lastName))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.firstName, contactB.firstName))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.middleName, contactB.middleName))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.fullName, contactB.fullName))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.company, contactB.company))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.department, contactB.department))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.jobTitle, contactB.jobTitle))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.officeLocation, contactB.officeLocation))
			return false;
		if (contactA.phones.size() != contactB.phones.size())
			return false;
		// Matching is not one-to-one: with equal counts, A = [x, x] and B = [x, y] still match,
		// because each entry in A only needs some equal entry in B.
		for (int ix = 0; ix < contactA.phones.size(); ix++) {
			int jx;
			for (jx = 0; jx < contactB.phones.size(); jx++) {
				if (contactA.phones.get(ix).type == contactB.phones.get(jx).type
						&& StringUtils.isEqualOrBothEmpty(contactA.phones.get(ix).value, contactB.phones.get(jx).value))
					break;
			}
			if (jx == contactB.phones.size())
				return false;
		}
		if (contactA.emails.size() != contactB.emails.size())
			return false;
		for (int ix = 0; ix < contactA.emails.size(); ix++) {
			int jx;
			for (jx = 0; jx < contactB.emails.size(); jx++) {
				if (contactA.emails.get(ix).type == contactB.emails.get(jx).type
						&& StringUtils.isEqualOrBothEmpty(contactA.emails.get(ix).value, contactB.emails.get(jx).value))
					break;
			}
			if (jx == contactB.emails.size())
				return false;
		}
		if (contactA.addresses.size() != contactB.addresses.size())
			return false;
		for (int ix = 0; ix < contactA.addresses.size(); ix++) {
			int jx;
			for (jx = 0; jx < contactB.addresses.size(); jx++) {
				// Addresses must match in every stored part, including district and country, which
				// the list rows do not show.
				if (contactA.addresses.get(ix).type == contactB.addresses.get(jx).type
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).fullAddress, contactB.addresses.get(jx).fullAddress)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).postalCode, contactB.addresses.get(jx).postalCode)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).state, contactB.addresses.get(jx).state)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).city, contactB.addresses.get(jx).city)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).street, contactB.addresses.get(jx).street)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).district, contactB.addresses.get(jx).district)
						&& StringUtils.isEqualOrBothEmpty(contactA.addresses.get(ix).country, contactB.addresses.get(jx).country))
					break;
			}
			if (jx == contactB.addresses.size())
				return false;
		}
		if (!StringUtils.isEqualOrBothEmpty(contactA.webPage, contactB.webPage))
			return false;
		if (!StringUtils.isEqualOrBothEmpty(contactA.note, contactB.note))
			return false;
		if (bPhotoChanged)
			return false;
		return true;
	}

	/**
	 * Publishes the saved record to the contacts folder in the shared sync state, then finishes
	 * with RESULT_OK. The "ID" extra is read from the loaded contactRecord, not from the saved
	 * copy.
	 */
	private void CheckFinish(Contact contactRecord, SyncAction nDataSync) {
		SyncState syncObject = CommonVariables.RestDataSync;
		syncObject.SetSyncRecord(FolderType.CONTACTS_FOLDER, nDataSync, contactRecord);
		Intent saveIntent = new Intent();
		saveIntent.putExtra("ID", this.contactRecord.m_key.serverId);
		setResult(RESULT_OK, saveIntent);
		finish();
	}

	private int GetAddressType(int nType) {
		// Maps the ordinals of the home, work and etc address types to 0, 1 and 2; any other value
		// is returned unchanged.
		if (nType == PhoneType.HOME_ADRTYPE.ordinal())
			nType = 0;
		else if (nType == PhoneType.WORK_ADRTYPE.ordinal())
			nType = 1;
		else if (nType == PhoneType.ETC_ADRTYPE.ordinal())
			nType = 2;
		return nType;
	}

	private void createFile() {
		// Opens a chooser for picking an image; request code 1 sends the pick back to
		// onActivityResult, which passes it on to cropping.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");

		startActivityForResult(Intent.createChooser(intent, "Open Image"), 1);
	}

	private void CropNavigator(String path) {
		Intent cropNavigator = new Intent(this, CropImageActivity.class);
		// The crop screen receives "filename" only when a path was resolved, and request code 21
		// brings its result back as the new photo.
		if (!StringUtils.isEmpty(path))
			cropNavigator.putExtra("filename", path);
		startActivityForResult(cropNavigator, 21);
	}

	private void getQualityPhotoBitmap(final Contact albumRecord) {
		// Compresses the current photo as JPEG at quality 100 and warns when the result exceeds
		// 0x9000 (36864) bytes. Neither dialog button changes the photo.
		Bitmap bmap = ((BitmapDrawable) ((PhotoItemView) contactList.getChildAt(0)).getImageButton().getDrawable())
				.getBitmap();
		ByteArrayOutputStream streamImage = new ByteArrayOutputStream();
		bmap.compress(Bitmap.CompressFormat.JPEG, 100, streamImage);
		if (streamImage.toByteArray().length > 0x9000) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getString(R.string.confirm_title)).setMessage(getString(R.string.MSG_OVER_PICTURE_SIZE))
					.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton(getString(R.string.cancel_title), null).show();
		}

	}
}
