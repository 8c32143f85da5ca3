/*
 * A LinearLayout that shows one contact as a tappable list and fills its image slot with the
 * contact's photo. displayContact appends a header row with name and title, then groups of phones,
 * emails, addresses, web page and note, each group behind a separator row. It then posts
 * setPhotoView 100 ms later, which picks a content URI, inline Base64 data or a server download
 * for the photo. A row tap reads the ContactField tag that displayContact set and opens the
 * dialer, a mail composer, a geocoded map or a browser. localContactSave writes the shown contact
 * through ContactsHelper.
 */
package net.velrirel.framework.todo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.file.BitmapUtils;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.Base64Codec;
import app.util.StringUtils;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.codes.CodeTable;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.codes.PropertyEntry;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.framework.items.SubtextItem;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.itemview.PhotoItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ContactDetailView  extends LinearLayout {

	private	Context 		mContext = null;
	/**
	 * Set by displayContact and only passed on to UrlBuilder.getPhotoUrl when the photo has to be
	 * downloaded.
	 */
	private	boolean			bInternal = true;
	/**
	 * Per-group row counts: index 1 phones, 2 emails, 3 addresses, 5 web page, 6 note.
	 * displayContact adds one per row it appends and nothing resets them, so counts carry over
	 * between calls.
	 */
	private	int[]			sections = {1, 1, 1, 1, 0, 1, 0, 0};
	/**
	 * Created anew by each displayContact call to run the delayed photo load.
	 */
	private	Handler 		mHandler;
	
	private List<CellTemplate> 	items;
	private ItemAdapter			adapter;
	
	private	ListView		contactList;
  	/**
  	 * The contact passed to the last displayContact call; setPhotoView and localContactSave read
  	 * it, and it stays null until displayContact gets a non-null contact.
  	 */
  	private Contact			contactRecord;

  	public ContactDetailView(Context context) {
  		this(context, null);
	}

  	public ContactDetailView(Context context, AttributeSet attrs) {
  		super(context, attrs);
  		mContext = context;
  		
  		items = new ArrayList<CellTemplate>();
  		adapter = new ItemAdapter(mContext, items);
  		
  		init();
	}
  	
    /**
     * Forwards taps to onListItemClick; the cast to ListView holds because init attaches this
     * listener only to contactList.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	onListItemClick((ListView)parent, view, position, id);
        }

    };

	/**
	 * Listener invoked when an item in the list is selected.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int nRows = 0;
		for (int i = 0; i < sections.length; i++) {
			nRows += sections[i];
			
			if (nRows >= position)
				break;
		}

		// The row's tag, set in displayContact, picks the action, and the row's subtext (number,
		// address or URL) is its argument; the memo row gets no tag, so tapping it matches no
		// branch.
		SubtextItem item = (SubtextItem)l.getAdapter().getItem(position);
		ContactField	cType = (ContactField)item.getTag();
		if (cType == ContactField.PHONE) {
			phoneCall(item.subtext);
		}
		else if (cType == ContactField.EMAIL) {
			emailInvoke(item.subtext);
		}
		else if (cType == ContactField.ADDRESS) {
			mapSearch(item.subtext);
		}
		else if (cType == ContactField.INVITE) {
			webInvoke(item.subtext);
		}
	}

	/**
	 * Inflates the layout and sets up the contact list.
	 */
	public void init() {

		// Inflate our view so we can get at the view hierarchy
		LayoutInflater contactInflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contactInflater.inflate(R.layout.with_todo_contact_layout, this, true);

		// Set up the contact list
		contactList = (ListView) findViewById(R.id.list);
		// The adapter wraps the items list made in the constructor, so rows added later through
		// adapter show here.
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(mOnClickListener);
		contactList.setCacheColorHint(0x00000000);
	}

	/**
	 * Appends rows to the adapter without clearing earlier ones, so a second call lists the new
	 * contact below the first one's rows; a null contact is ignored and leaves contactRecord
	 * unchanged.
	 */
	public void displayContact(Contact contact, boolean bInternal) {
		if (contact == null)
			return;
		
		contactRecord = contact;
		this.bInternal = bInternal;

        CodeTable           hCode = null;
		int i;
		String strName = "";

        Log.d("...........", String.format("DISPAY %d", 1));

        // restInitial is used only when firstName is also present, and every later part gets a
        // leading space, so firstName "Ann" and lastName "Lee" with no restInitial give " Ann
        // Lee".
        if (!StringUtils.isEmpty(contact.firstName) && !StringUtils.isEmpty(contact.restInitial)) {
            strName = contact.restInitial;
        }
        if (!StringUtils.isEmpty(contact.firstName)) {
            strName += String.format(" %s", contact.firstName);
        }
        if (!StringUtils.isEmpty(contact.lastName)) {
            strName += String.format(" %s", contact.lastName);
        }
        if (!StringUtils.isEmpty(contact.suffix)) {
            strName += String.format(" %s", contact.suffix);
        }

        Log.d("...........", String.format("DISPAY %d", 2));

        contact.addEmail(contact.m_key.serverId, PhoneType.EMAIL_ADDRESS.ordinal());

        PhotoItem photoItem = new PhotoItem(contact.title, strName, R.drawable.user, false);
        Log.d("...........", String.format("DISPAY %s", contact.title));
        photoItem.enabled = false;
        // Of the bridge callbacks only selectView with index 2 acts, calling linkNavigate; the
        // others do nothing and IsLastItem always answers false.
        photoItem.setBridge(new ItemCallback() {
			@Override
			public void selectView(View view, int idx) {
				if (idx == 2) {
					// GO Contact Link
					linkNavigate();
				}
			}

            @Override
            public void selectView(View view) {
            }

            @Override
            public boolean IsLastItem(CellTemplate aEntry) {
                return false;
            }

            @Override
            public void setChecked(CellTemplate cell, boolean isChecked) {
            }
		});
        Log.d("...........", String.format("DISPAY %d", 2));
		adapter.add(photoItem);

        Log.d("...........", String.format("DISPAY %d", 3));
        // One code table serves all three groups; each group calls GetRecords for its own field
        // before looking up type descriptions.
        hCode = new CodeTable();

		if (contact.phones.size() > 0) {
            hCode.GetRecords(mContext, ContactField.PHONE);
			CellTemplate separatorView = new SeparatorItem(mContext.getString(R.string.phone_title));
			adapter.add(separatorView);
			
			for (i = 0; i < contact.phones.size(); i++) {
				PhoneEntry entry = contact.phones.get(i);

                String strType = null;
                // Only the low 12 bits of the type are looked up, so 0x2003 is looked up as 0x003;
                // a type with no record is labelled TITLE_ETC.
                PropertyEntry pEntry = hCode.GetCodeRecord(entry.type & 0x0FFF);
                if (pEntry != null) {
                    strType = pEntry.szDescription;
                }
                else {
                    strType = mContext.getString(R.string.TITLE_ETC);
                }

                CellTemplate subItem = new SubtextItem(strType, entry.value);
                subItem.enabled = true;
                subItem.setTag(ContactField.PHONE);
                adapter.add(subItem);
                sections[1]++;
			}
		}

		if (contact.emails.size() > 0) {
            hCode.GetRecords(mContext, ContactField.EMAIL);
			CellTemplate separatorView = new SeparatorItem(mContext.getString(R.string.email_title));
			adapter.add(separatorView);
			
			for (i = 0; i < contact.emails.size(); i++) {
				PhoneEntry entry = contact.emails.get(i);

                String strType = null;
                // Emails use the same 12-bit mask and fallback label as phones.
                PropertyEntry pEntry = hCode.GetCodeRecord(entry.type & 0x0FFF);
                if (pEntry != null) {
                    strType = pEntry.szDescription;
                }
                else {
                    strType = mContext.getString(R.string.TITLE_ETC);
                }

                CellTemplate subItem = new SubtextItem(strType, entry.value);
                subItem.enabled = true;
                subItem.setTag(ContactField.EMAIL);
                adapter.add(subItem);
                sections[2]++;
			}
		}
		
		if (contact.addresses.size() > 0) {
            hCode.GetRecords(mContext, ContactField.ADDRESS);
			CellTemplate separatorView = new SeparatorItem(mContext.getString(R.string.address_title));
			adapter.add(separatorView);
			
			for (i = 0; i < contact.addresses.size(); i++) {
				PostalAddress entry = contact.addresses.get(i);
				String strAddress = "";

                // Parts are joined by single spaces; with no street the text starts with a space,
                // so city "Oslo" and postal code "0150" give " Oslo 0150".
                if (!StringUtils.isEmpty(entry.street)) {
                    strAddress = entry.street;
                }
				if (!StringUtils.isEmpty(entry.city)) {
					strAddress += " " + entry.city;
				}
				if (!StringUtils.isEmpty(entry.region)) {
					strAddress += " " + entry.region;
				}
				if (!StringUtils.isEmpty(entry.postalCode)) {
					strAddress += " " + entry.postalCode;
				}

                String strType = null;
                // Unlike phones and emails, the address type is looked up unmasked.
                PropertyEntry pEntry = hCode.GetCodeRecord(entry.type);
                if (pEntry != null) {
                    strType = pEntry.szDescription;
                }
                else {
                    strType = mContext.getString(R.string.TITLE_ETC);
                }

                CellTemplate subItem = new SubtextItem(strType, strAddress);
                subItem.enabled = true;
                subItem.setTag(ContactField.ADDRESS);
                adapter.add(subItem);
                sections[3]++;
			}
		}
        Log.d("...........", String.format("DISPAY %d", 5));

		// Records whether the "etc" separator was already added, so a contact with both a web page
		// and a note gets one separator for the two rows.
		boolean	bOtherData = false;
		if (!StringUtils.isEmpty(contact.webPage)) {
			CellTemplate separatorView = new SeparatorItem(mContext.getString(R.string.etc_title));
			adapter.add(separatorView);
            CellTemplate subItem = new SubtextItem(mContext.getString(R.string.homepage_title), contact.webPage);
            subItem.enabled = true;
            subItem.setTag(ContactField.INVITE);
            adapter.add(subItem);
            sections[5]++;
			bOtherData = true;
		}


        Log.d("...........", String.format("DISPAY %d", 6));
		if (!StringUtils.isEmpty(contact.note)) {
			if (!bOtherData) {
				CellTemplate separatorView = new SeparatorItem(mContext.getString(R.string.etc_title));
				adapter.add(separatorView);
			}
            // The note is stored Base64-encoded; getDecodeString turns it back into text, or into
            // "" if decoding fails.
            SubtextItem subItem = new SubtextItem(mContext.getString(R.string.memo_title), getDecodeString(contact.note));
            adapter.add(subItem);
            sections[6]++;
		}

		// Tells the list to redraw with all rows appended above.
		adapter.notifyDataSetChanged();
        Log.d("...........", String.format("DISPAY %d", 7));

		// The photo is applied 100 ms later because setPhotoView reads the photo row through
		// contactList.getChildAt(0), which only exists once the list has laid out the new adapter
		// data.
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 100);
	}

    /**
     * Loads the photo once, then drops any further pending posts of itself from mHandler.
     */
    private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			setPhotoView();

			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
		}
    };

    /**
     * Returns "" for an empty memo or one that fails to decode; decoded bytes become a String in
     * the platform's default charset.
     */
    private String getDecodeString(String memo) {
    	String	strOut = "";
    	if (!StringUtils.isEmpty(memo)) {
    		try {
				byte[]	bytesData = Base64Codec.decode(memo);
				strOut = new String(bytesData);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        Log.d(".........", String.format("NOTE %s -> %s", memo, strOut));
    	return strOut;
    }

	/**
	 * Treats the photo string as Base64 image bytes; the photo row is taken as the list's first
	 * child view, so it must be on screen, and a decoding error leaves the image as it was.
	 */
	private void contactPhoto(String strPath) {
    	ImageView		imageButton = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		if (!StringUtils.isEmpty(strPath)) {
			byte[]	bytesData = null;
			try {
				bytesData = Base64Codec.decode(strPath);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

            Log.d(".........", String.format("PHOTO PATH... -> %d", bytesData.length));
            imageButton.setImageBitmap(BitmapUtils.decodeBytes(bytesData));
		}
	}

	/**
	 * Loads the photo for one contact, caching under the storage path "Photo/<folder>" with the
	 * user drawable as placeholder; the loaded bitmap is set here only when loadNickImage returns
	 * one at once.
	 */
	private void DownloadPhotoImage(String strFolder, int nIndex, String photoUrl) {
    	ImageView		imageButton = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		LoadRequest	sendRequest = new LoadRequest(photoUrl, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", strFolder)), nIndex, null, mContext, R.drawable.user, true);
		sendRequest.imageView = imageButton;
		NickImageLoader	imageLoader = new NickImageLoader(sendRequest, false);

		Bitmap	bitmap = imageLoader.loadNickImage(sendRequest.key, nIndex, photoUrl);
		if (bitmap != null)
			imageButton.setImageBitmap(bitmap);
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a
	 * missing dialer is only logged.
	 */
	private void phoneCall(String phoneNumber) {

	    try {
	         // For calling
	         Intent callIntent = new Intent(Intent.ACTION_DIAL);
	         callIntent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
	         mContext.startActivity(callIntent);
	    } catch (ActivityNotFoundException e) {
	         Log.e("helloandroid dialing example", "Call failed", e);
	    }
	}
	
	/**
	 * Opens a mail composer addressed to the tapped email; with no mail app the failure is only
	 * logged.
	 */
	private void emailInvoke(String strValue) {

	    try {
	    	// For Email
	         Intent callIntent = new Intent(Intent.ACTION_SENDTO);
	         callIntent.setData(Uri.parse(String.format("mailto:%s", strValue)));
	         mContext.startActivity(callIntent);
	   } catch (ActivityNotFoundException e) {
	         Log.e("helloandroid dialing example", "Call failed", e);
	   }
	}

	private void linkNavigate() {
		Contact		contact = contactRecord;
	}
	
	/**
	 * Geocodes the address text and opens a geo: URI for the first match only, for example
	 * "geo:37.500000,127.000000" with six decimals; no match does nothing.
	 */
	private void mapSearch(final String strAddress) {
		final Geocoder	geoCoder = new Geocoder(mContext.getApplicationContext(), Locale.getDefault());
		// The lookup blocks on the network, so it runs off the UI thread and the map opens from a post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> addresses = geoCoder.getFromLocationName(strAddress, 1);
					if (addresses.size() > 0) {
						double latitude = addresses.get(0).getLatitude();
						double longitude = addresses.get(0).getLongitude();

						String geoUrl = String.format("geo:%f,%f", latitude, longitude);
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(geoUrl));
						// View.post hands the intent back to the UI thread, where startActivity is
						// run.
						post(new Runnable() {
							@Override
							public void run() {
								mContext.startActivity(intent);
							}
						});
					}
				} catch (IOException e) {
					Log.e("helloandroid dialing example", "Call failed", e);
				}
			}
		}).start();
	}

	private void webInvoke(String strURL) {
		 try {
		         //  For view
		         Intent callIntent = new Intent( Intent.ACTION_VIEW );
		         callIntent.setData(Uri.parse(strURL.contains("://") ? strURL : String.format("http://%s", strURL)));
		         mContext.startActivity(callIntent);
		  } catch (ActivityNotFoundException e) {
		         Log.e("helloandroid dialing example", "Call failed", e);
		  }
	}

	/**
	 * Loads a photo stored as a content URI through MediaStore; an IOException is ignored and the
	 * image is left unchanged.
	 */
	private void contactContentPhoto(String strPath) {
		if (StringUtils.isEmpty(strPath))
			return;

		ImageView		imageButton = ((PhotoItemView)contactList.getChildAt(0)).getImageButton();
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(strPath));
			if (bitmap != null) {
				imageButton.setImageBitmap(bitmap);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns whatever insertContact reports for the contact last passed to displayContact.
	 */
	public boolean localContactSave() {
		boolean	bResult = false;

        bResult = new ContactsHelper().insertContact(getContext().getContentResolver(), contactRecord);
		return bResult;
	}

	/**
	 * Queues setPhotoView on the list's own message queue, so it runs after the list's already
	 * pending work such as layout.
	 */
	private void runPhotoView() {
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
		
		if (contactList.getChildCount() == 0)
			return;
		
		if (StringUtils.isEmpty(contactRecord.photo))
			return;
		
		if (contactRecord.photo.startsWith("content://")) {
			contactContentPhoto(contactRecord.photo);
		}
		else if (contactRecord.photo.length() > 256) {
			contactPhoto(contactRecord.photo);
		}
		else {
			// Builds the download URL from the server id, the imageSync index, the "Friends"
			// folder and the bInternal flag from displayContact.
			String photoUrl = UrlBuilder.getPhotoUrl(contactRecord.m_key.serverId, contactRecord.imageSync, "Friends", bInternal, mContext);
			DownloadPhotoImage(contactRecord.m_key.serverId, contactRecord.imageSync, photoUrl);
		}
	}
}
