/*
 * Reads and writes Android contacts through ContentResolver queries on the ContactsContract
 * tables, converting rows to and from the activesync Contact, PhoneEntry and PostalAddress
 * objects. The readers GetContact, GetContacts and GetLocalContacts query the Contacts table
 * first. They then call private helpers, each of which queries one data kind by contact id and
 * fills one list or a few fields of the Contact. Type codes pass through paired mappers:
 * GetPhoneType, GetEmailType and GetAddressType turn provider types into PhoneType ordinals, and
 * the GetConvert methods turn ordinals back into provider types for writes. insertContact and
 * updateContact build a ContentProviderOperation list and apply it as one batch; updateContact
 * first reads the stored rows and uses the id-matching helpers to choose insert, update or delete
 * for each row.
 */
package net.velrirel.framework.Contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.util.Log;

import app.file.BitmapUtils;
import app.util.Base64Codec;
import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.velrirel.eboard.BitmapLoadTask;

public class ContactsHelper 
{
    /**
     * Turns a photo content URI into Base64 text. The bitmap is loaded through MediaStore, scaled
     * and compressed by BitmapUtils.compressScaled with BitmapUtils.maxDimension, then encoded
     * with Base64Codec. A null or empty URI, a null bitmap and an IOException all give null; other
     * exceptions from the load reach the caller. The readers store the result in Contact.photo,
     * and updateContact compares that text to decide whether the photo changed.
     */
    private String ContentPhotoEncoding(ContentResolver mContentResolver, String szPhotoUri)
    {
    	if (StringUtils.isEmpty(szPhotoUri) == true) return null;

       	String szImageBitmap = null;
		//Try loading bitmap and encoding it if found
		Bitmap mBitmap = null;
		try 
		{
			Uri szUri = Uri.parse(szPhotoUri);
			mBitmap = MediaStore.Images.Media.getBitmap(mContentResolver, szUri);

			if (mBitmap != null)
				szImageBitmap = Base64Codec.encode(BitmapUtils.compressScaled(mBitmap, BitmapUtils.maxDimension));
		} 
		catch (IOException e) 
		{
		}
    	
		return szImageBitmap;
    }
    
	/**
	 * Appends one PostalAddress per StructuredPostal row of the contact, in cursor order.
	 * addressList is not cleared first, so callers pass a fresh or empty list. Each address keeps
	 * its row _ID as id, which updateContact later matches against incoming addresses to choose
	 * between update and delete.
	 */
	private void getAddress(ContentResolver mContentResolver, String szContactID, List<PostalAddress> addressList) 
	{
		Log.d(".........", String.format("RECORD getDetail %d", 0));
	
		Log.d(".........", String.format("RECORD getDetail %d", 3));
	
	    // StructuredPostal.CONTENT_URI already limits the rows to postal data, so the selection
	    // only needs the contact id. Filtering on CONTACT_ID returns the rows of every raw contact
	    // joined into this contact.
	    Cursor cursor = mContentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{ szContactID }, null);

		Log.d(".........", String.format("RECORD getDetail %d", 4));
	
	    String szName = null;
	    PostalAddress mAddress;
	    
		if (cursor.moveToFirst()) 
		{
		    do
		    {
		    	mAddress = new PostalAddress();
		    	
			    String szType =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					      // The joined display name is read only for the log line below; it is not
					      // stored on the address.
					      szName =  cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					      
			    String szID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));

			    mAddress.poBox =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
			    mAddress.street =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
			    mAddress.city =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
			    mAddress.region =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
			    mAddress.postalCode =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
			    mAddress.country =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
	  
				Log.d(".........", String.format("RECORD getDetail type %s", szType));
				Log.d(".........", String.format("RECORD getDetail id %s", szID));

			    // An empty or null TYPE falls back to 0, which GetAddressType maps to
			    // PhoneType.NONE. A non-empty value is parsed as an integer, so TYPE_HOME, which
			    // is 1, becomes HOME_ADRTYPE's ordinal.
			    int nToType = StringUtils.isEmpty(szType) ? 0 : Integer.parseInt(szType);
			    mAddress.type = GetAddressType(nToType);
			    
			    // _ID is the id of the data row, not of the contact; the update and delete
			    // selections in updateContact use it together with CONTACT_ID.
			    mAddress.id = Integer.parseInt(szID);
			    
			    Log.d(".........", String.format("RECORD getAddress %s -> %d.%d -> %s -> %s" ,szType, mAddress.type, mAddress.id, szName, mAddress.country));
			    
			    addressList.add(mAddress); 
			} while (cursor.moveToNext()); 
		}

        cursor.close();
	}

    /**
     * Copies the first StructuredName row's display, family and given names into mContact and
     * leaves those fields as they were when there is no such row. The readers call it after
     * fullName was set through GetXmlString, so a found row replaces that escaped value with the
     * provider's DISPLAY_NAME as stored.
     */
    private void getDetail(ContentResolver mContentResolver, String szContactID, Contact mContact) 
    {
		Log.d(".........", String.format("RECORD getDetail %d", 5));

		// The generic Data table holds every kind of detail, so the selection adds MIMETYPE to
		// pick only StructuredName rows; getNote, getOrganization, getWebSite and getIM build the
		// same two-part filter for their own kinds.
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{szContactID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        Cursor nameCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters,null);

        if(nameCur.moveToFirst())
        {
        	mContact.fullName = nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));

        	mContact.lastName = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
        	mContact.firstName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
        }

        nameCur.close();
    }

	
	
	
	/**
	 * Queries the contact's Email rows and lets getEmailColumnData append them to emailList,
	 * returning how many were read. An SQLiteException is logged and the method then returns 0.
	 */
	private int getEmail(ContentResolver mContentResolver, String szContactID, List<PhoneEntry> emailList) 
    {
		int nRet = 0;
		
		try
		{
			Log.d(".........", String.format("RECORD getEmail.. %s", szContactID));
	
			// Email.CONTENT_URI holds only email data, so no MIMETYPE filter is needed here.
			Cursor emailCur = mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{ szContactID }, null);
	
			Log.d(".........", String.format("RECORD getEmail %d", 1));
				
	        nRet = getEmailColumnData(emailCur, emailList);
	
	        Log.d(".........", String.format("RECORD getEmail %d", 2));
	        
	        emailCur.close();
		}
		catch(SQLiteException e)
		{
			Log.d("############", e.getMessage());
		}
		
		return nRet;
    }

	/**
	 * Converts each cursor row into a PhoneEntry: value is the trimmed address, type comes from
	 * GetEmailType, and id is the data row _ID. A null or empty cursor adds nothing and returns 0.
	 * The count includes every row read, wherever it was placed in the list. The cursor stays open
	 * here; getEmail closes it after this returns.
	 */
	private int getEmailColumnData(Cursor emailCur, List<PhoneEntry> emailList) 
	{
		int nRet = 0;
		
		if (emailCur != null && emailCur.moveToFirst()) 
    	{
     	    Log.d(".........", String.format("RECORD EMAIL %d", 0));

     	    // Column indexes are looked up once, before the loop, because every row of the cursor
     	    // shares the same columns.
     	    int nEmailAddressIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
       	    int nEmailAddressType = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
      	    int nContactPos = emailCur.getColumnIndex(ContactsContract.Data._ID);

    	    Log.d(".........", String.format("RECORD EMAIL %d %d -> %d", nEmailAddressIdx, nEmailAddressType, nContactPos));

    	    do 
    	    {
    	     	PhoneEntry mEntry = new PhoneEntry();

      	        // Leading and trailing spaces are removed before the address is stored, so the
      	        // value later compared or written back carries no padding.
      	        String szEmail = emailCur.getString(nEmailAddressIdx).trim();

      	        mEntry.value = szEmail;
      	      
      	     	Log.d(".........", String.format("RECORD EMAIL %s -> ID : %s", szEmail, emailCur.getString(nContactPos))); 

      	        String szEmailType = emailCur.getString(nEmailAddressType);

      	        mEntry.type = GetEmailType(Integer.parseInt(szEmailType));

      	        // The row _ID becomes the entry id that hasEmail matches during updateContact.
      	        mEntry.id = Integer.parseInt(emailCur.getString(nContactPos));
      	      
      	        // Provider email type 2 maps to EMAIL_ADDRESS2. Those entries go to the front of
      	        // the list, so GetContact's email (emails.get(0)) picks one of them when
      	        // any exists.
      	        if (mEntry.type == PhoneType.EMAIL_ADDRESS2.ordinal())
    	        	emailList.add(0, mEntry);
      	        else
      	        	emailList.add(mEntry);

      	        nRet++;
    	    } while (emailCur.moveToNext());
    	}

        return nRet;
	}

    private void getIM(ContentResolver mContentResolver, String szContactID, List<PhoneEntry> emailList) 
    {
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		
	
        String[] whereParameters = new String[]{szContactID, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};

		Log.d(".........", String.format("RECORD getDetail %d", 1));
		
        Cursor imCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters, null);
        
		Log.d(".........", String.format("RECORD getDetail %d", 2));
		
        if(imCur.moveToFirst()){
        	imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
        }

        imCur.close();
    }

    /**
     * Stores the first Note row's text in mContact.note; the field keeps its earlier value when
     * the contact has no note row.
     */
    private void getNote(ContentResolver mContentResolver, String szContactID, Contact mContact) 
    {
		Log.d(".........", String.format("RECORD getDetail %d", 6));

		
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{ szContactID, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
        
        Cursor noteCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters,null);

        if(noteCur.moveToFirst())
        {
           	mContact.note =  noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
        }

		Log.d(".........", String.format("RECORD getDetail %d", 7));
		
        noteCur.close();
    }
    
    /**
     * Fills title, company, department, office location and job description from the first
     * Organization row only, then copies company into organization so both fields hold the same
     * text after a match. Without a row the fields keep what they had, and the log lines below
     * print them either way.
     */
    private void getOrganization(ContentResolver mContentResolver, String szContactID, Contact mContact) 
    {
		Log.d(".........", String.format("RECORD getDetail %d", 5));

		
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{szContactID, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        
        Cursor organizationCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters,null);

        if(organizationCur.moveToFirst())
        {
        	mContact.title =  organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

        	mContact.company =  organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));

        	mContact.department = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));

        	mContact.officeLocation = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
        	mContact.jobDescription =  organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));

        	mContact.organization = mContact.company;
        }

        organizationCur.close();
        
        Log.d(".........", String.format("RECORD getDetail %s", mContact.organization));
        Log.d(".........", String.format("RECORD getDetail %s", mContact.title));
        Log.d(".........", String.format("RECORD getDetail %s", mContact.company));
         Log.d(".........", String.format("RECORD getDetail %s", mContact.department));
       Log.d(".........", String.format("RECORD getDetail %s", mContact.officeLocation));
       Log.d(".........", String.format("RECORD getDetail %s", mContact.jobDescription));
    }
    
    /**
     * Mirrors getEmail for Phone rows. It queries by CONTACT_ID, lets getPhoneColumnData append
     * the entries and returns their count; an SQLiteException is logged and the method returns 0.
     */
    private 	int getPhone(ContentResolver mContentResolver, String szContactID, List<PhoneEntry> phoneList) 
    {
	int nRet = 0;

	Log.d(".........", String.format("RECORD PHONE %s", szContactID));

	try
	{
	        // Phone.CONTENT_URI holds only phone data, so the contact id alone is enough for the
	        // selection.
	        Cursor   phoneCur = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{szContactID}, null);

	        nRet = getPhoneColumnData(phoneCur, phoneList);

	        phoneCur.close();
	}
	catch(SQLiteException e)
	{
			Log.d("############", e.getMessage());
	}

	return nRet;
   }

	/**
	 * Builds one PhoneEntry per row with the raw NUMBER text, the type from GetPhoneType and the
	 * data row _ID as id. Mobile entries are inserted at index 0 and the rest appended, so a later
	 * mobile row ends up ahead of an earlier one. For example, rows home, mobile A, mobile B give
	 * the list mobile B, mobile A, home. The cursor is closed by getPhone, not here.
	 */
	private int getPhoneColumnData(Cursor phoneCur, List<PhoneEntry> phoneList) 
	{
		int nRet = 0;
		
		Log.d(".........", String.format("RECORD PHONE %d", 0));

        if (phoneCur != null && phoneCur.moveToFirst()) 
        {
            int nColumnPhone = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nColumnPhoneType = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int nContactPos = phoneCur.getColumnIndex(ContactsContract.Data._ID);

            do 
            {
     	    	PhoneEntry mEntry = new PhoneEntry();
           	  	
            	mEntry.value = phoneCur.getString(nColumnPhone);
           	    // TYPE arrives as text and is parsed before mapping. TYPE_MOBILE becomes
           	    // CELL_PHONETYPE's ordinal, which the check below moves to the front.
           	    mEntry.type = GetPhoneType(Integer.parseInt(phoneCur.getString(nColumnPhoneType)));
            	mEntry.id = Integer.parseInt(phoneCur.getString(nContactPos));

        	    Log.d(".........", String.format("RECORD PHONE %s", mEntry.value));

        	    if (mEntry.type == PhoneType.CELL_PHONETYPE.ordinal())
    	        	phoneList.add(0, mEntry);
            	else
            		phoneList.add(mEntry);

            	nRet++;
            } while (phoneCur.moveToNext());
        }

        return nRet;
	}

	private Bitmap getPictureEncodeBitmap(String szPhoto)
	{
		Bitmap bitmap = null;

		if (szPhoto.startsWith("content://"))
		{
	    	int size = 320;

			bitmap = BitmapLoadTask.loadScaledBitmap(szPhoto, size, size);
		}
		else
		{
			byte [] data = null;
			
			// Text of 256 characters or fewer is not decoded at all and leaves bitmap null, so
			// short non-URI strings never produce a photo.
			if (szPhoto.length() > 256)
			{
				try 
				{
						data = Base64Codec.decode(szPhoto);
				} 
				catch (IOException e) 
				{
						// A Base64 decode failure prints the stack trace and returns null, so the
						// caller skips the photo instead of failing the whole insert or update.
						e.printStackTrace();

						return null;
				}
			
				Log.d(".........", String.format("PHOTO PATH... -> %d", data.length));

				bitmap = BitmapUtils.decodeBytes(data);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Copies the first Website row's URL into webPage; webPage keeps its earlier value when the
	 * contact has no website row.
	 */
	private void getWebSite(ContentResolver mContentResolver, String szContactID, Contact mContact) 
    {
		Log.d(".........", String.format("RECORD getDetail %d", 6));

		
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{ szContactID, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
        Cursor webCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters, null);

        if(webCur.moveToFirst())
        {
        mContact.webPage =  webCur.getString(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
        }

		Log.d(".........", String.format("RECORD getDetail %d", 7));
		
        webCur.close();
    }
    
	/**
	 * Linear search of the stored addresses for a data row id. The first match gets matchedId set
	 * to that id, which is how updateContact tells matched rows from rows to delete. If two list
	 * entries carry the same id, only the first one is marked.
	 */
	private boolean hasAddress(List<PostalAddress> addressList, int nID) 
	{
		for(int i=0;i < addressList.size();i++)
		{
			PostalAddress mAddress = addressList.get(i);

			if (mAddress.id == nID)
			{
				mAddress.matchedId = nID;
		
				return true;
			}
		}

		return false;
	}

	/**
	 * Same matching as hasAddress, applied to email entries. It returns true on the first entry
	 * with that id and marks it through matchedId, so the delete pass in updateContact keeps that
	 * row.
	 */
	private boolean hasEmail(List<PhoneEntry> emailList, int nID) 
	{
		for(int i=0;i < emailList.size();i++)
		{
			PhoneEntry mEmail = emailList.get(i);
			
			if (mEmail.id == nID)
			{
				mEmail.matchedId = nID;
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Maps a contact id to the raw contact that supplies the contact's name (NAME_RAW_CONTACT_ID).
	 * updateContact uses the result as RAW_CONTACT_ID on the data rows it inserts. When the query
	 * gives no cursor or no row, the contact id itself is returned.
	 */
	private String getRawContactId(ContentResolver mContentResolver, String szContactID)
	{
		String szRawID = szContactID;

		// Projecting only the one column lets getString(0) read it below.
		Cursor rawCur = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.NAME_RAW_CONTACT_ID }, ContactsContract.Contacts._ID + " = ?", new String[] { szContactID }, null);

		if (rawCur != null)
		{
			if (rawCur.moveToFirst())
				szRawID = rawCur.getString(0);

			rawCur.close();
		}

		return szRawID;
	}

	/**
	 * Same matching as hasAddress, applied to phone entries. It marks the first stored phone whose
	 * id equals nID.
	 */
	private boolean hasPhone(List<PhoneEntry> phoneList, int nID) 
	{
		for(int i=0;i < phoneList.size();i++)
		{
			PhoneEntry mPhone = phoneList.get(i);
			
			if (mPhone.id == nID)
			{
				mPhone.matchedId = nID;
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Re-checks each row's _ID, then deletes through the lookup URI built from LOOKUP_KEY. Stops
	 * after the first match. Returns true even when no row matched, and false when an exception was caught.
	 */
	public boolean DeleteContact(ContentResolver mContentResolver,String szContactID) 
    {
   	    // The selection on _ID returns at most one contact row; the loop below still checks each
   	    // row's id.
   	    Cursor mCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID +  " = ? ", new String[]  { szContactID }, null);

   	    Log.d(".........", String.format("DeleteContact POS %s", szContactID));
   	    
   	    int columnIndex = mCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);

   	    try 
   	    {
      	    if(mCursor.moveToFirst())     
   	    	{
	         	do
	         	{
      	    	String szCurId = mCursor.getString(columnIndex);

      	    	// In a do-while, continue jumps to the moveToNext condition, so rows whose id
      	    	// differs are skipped. The comparison ignores case.
      	    	if(!szCurId.equalsIgnoreCase(szContactID)) continue;
      	    	
      	    	String id = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

      	    	// The lookup URI identifies the aggregated contact. Deleting through it removes
      	    	// that contact together with its raw contacts and their data rows.
      	    	Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id);
      	    	
      	    	// result, the number of rows deleted, is only logged. A result of 0 still leads to
      	    	// the true return below.
      	    	int result = mContentResolver.delete(uri, null, null);

      	    	System.out.println("The uri is " + uri.toString());
      	    	
      	    	Log.d(".........", String.format("DeleteContact..... POS %s . %d -> %s", szContactID, result, uri.toString()));
      	    	
      	    	break;
      	         } while (mCursor.moveToNext());
   	    	}
   	    } 
   	    catch (Exception e) 
   	    {
   	          e.printStackTrace();

   	          return false;
   	    }
   	    finally
   	    {
   	    	mCursor.close();
   	    }
   	    
   	    return true;
    }

    /**
     * Maps a StructuredPostal TYPE to a PhoneType ordinal. Home, work and other get their own
     * address types, while 0 (TYPE_CUSTOM) and any unknown value fall to NONE.
     * GetConvertAddressType reverses it: TYPE_WORK becomes WORK_ADRTYPE's ordinal here and turns
     * back into TYPE_WORK there.
     */
    public 		int     GetAddressType(int mAddressType)
    {
    	PhoneType mType;

    	switch(mAddressType)
    	{
    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
    		mType = PhoneType.HOME_ADRTYPE;

    		break;
    		
    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
    		mType = PhoneType.WORK_ADRTYPE;		
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
    		mType = PhoneType.ETC_ADRTYPE;	
    		
    		break;
    		
    	case 0:		
    	default:
    		mType = PhoneType.NONE;
    		
    		break;
    	}
    	
    	return mType.ordinal();
    }

    /**
     * Reads the first row the given URI returns and builds a Contact from its _ID, DISPLAY_NAME,
     * HAS_PHONE_NUMBER and PHOTO_URI columns, so the URI must point at rows that carry these
     * Contacts columns. Phones load when HAS_PHONE_NUMBER is above 0, and bDetail adds name,
     * address, organization, note, website and a Base64 photo. Returns null when the query has no
     * rows.
     */
    public 	Contact GetContact(ContentResolver mContentResolver,Uri ContentUri, boolean bDetail) 
    {
		Log.d(".........", String.format("GetContact POS %s", ContentUri.getLastPathSegment()));
  
		
        // A null projection returns every column of the rows the URI points at.
        Cursor resultCursor = mContentResolver.query(ContentUri, null, null, null, null);
        
		Log.d(".........", String.format("GetContact POS %s -> %d", ContentUri.getLastPathSegment(), resultCursor.getCount()));

		 Contact   mContact = null;          
		
        // getCount is checked before moveToNext, and only the first row is used even when the URI
        // yields several.
        if (resultCursor.getCount() > 0 && resultCursor.moveToNext()) 
        {
            mContact  = new Contact();

            // getColumnIndexOrThrow makes a missing _ID fail at once with
            // IllegalArgumentException. The other indexes use getColumnIndex and are -1 when the
            // URI's rows lack those columns.
            final int contactIdIdx = resultCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
              
            final int nDisplayNamePos = resultCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            final int nPhoneNumberPos = resultCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            final int nPhotoUriPos = resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
           
            Log.d(".........", String.format("RECORD CONTACT POS %d", contactIdIdx));
            Log.d(".........", String.format("RECORD NAME POS %d", nDisplayNamePos));
            Log.d(".........", String.format("RECORD PHONE POS %d", nPhoneNumberPos));

            String szContactID =resultCursor.getString(contactIdIdx);
            
            String name = resultCursor.getString(nDisplayNamePos);

            // The display name is escaped through GetXmlString before it is stored; a later
            // getDetail call can replace it.
            mContact.fullName = GetXmlString(name);

            Log.d(".........", String.format("RECORD PHONE POS %s", mContact.fullName));

            // HAS_PHONE_NUMBER is read as text and parsed, so "1" runs the phone query and "0"
            // skips it.
            int hasNumber = Integer.parseInt(resultCursor.getString(nPhoneNumberPos));
                  
            if (hasNumber > 0) 
            {
            	getPhone(mContentResolver, szContactID, mContact.phones );
            }
            
            // Emails load whatever bDetail is, so email can be set even for a light read.
            getEmail(mContentResolver, szContactID, mContact.emails );
            if (bDetail == true)
            {
            	getDetail(mContentResolver, szContactID, mContact);
            	getAddress(mContentResolver, szContactID, mContact.addresses );

            	getOrganization(mContentResolver, szContactID, mContact);
            	getNote(mContentResolver, szContactID, mContact);
            	getWebSite(mContentResolver, szContactID, mContact);

            	String szPhotoUri = resultCursor.getString(resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

            	// The photo is fetched through its content URI and stored as Base64 text; a null
            	// or empty PHOTO_URI leaves photo null.
            	mContact.photo = ContentPhotoEncoding(mContentResolver, szPhotoUri);
            }

            Log.d(".........", String.format("RECORD PHONE POS %s", mContact.fullName));
          
            // serverId holds the Contacts _ID. parentId receives the PHOTO_URI text, which is null
            // when the contact has no photo.
            mContact.m_key.serverId = szContactID;
           	mContact.m_key.parentId = resultCursor.getString(nPhotoUriPos);

           	// email is the first email after getEmailColumnData's reordering.
           	if (mContact.emails.size() > 0)
           	   	mContact.email = mContact.emails.get(0).value;
            
            Log.d(".........", String.format("RECORD PHONE POS %s", mContact.fullName));
        }
            
		Log.d(".........", String.format("RECORD %s -> %d", ContentUri.getLastPathSegment(), resultCursor.getCount()));

		resultCursor.close(); 
		
		return mContact;
	}

	/**
	 * Looks the contact up by _ID. With bDetail false, phones and emails are not loaded, so
	 * email stays unset and photo is not filled. m_key.parentId is filled in both cases.
	 */
	public Contact GetContact(ContentResolver mContentResolver,String szContactID, boolean bDetail) 
    {
		Log.d(".........", String.format("RECORD %s", szContactID));
		
        // The selection on _ID matches at most one contact row.
        Cursor resultCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID +  " = ? ", new String[]  { szContactID }, null);

		Log.d(".........", String.format("RECORD %s -> %d.....", szContactID, resultCursor.getCount()));
		
        Contact   mContact = null;          
		
        if (resultCursor.getCount() > 0 && resultCursor.moveToNext()) 
        {			Log.d(".........", String.format("RECORD NAME POS %d", 0));

        	mContact  = new Contact();

			Log.d(".........", String.format("RECORD NAME POS %d", 0));
		
            final int contactIdIdx = resultCursor.getColumnIndex(ContactsContract.Contacts._ID);

            Log.d(".........", String.format("RECORD CONTACT POS %d", contactIdIdx));
			
            final int nDisplayNamePos = resultCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            Log.d(".........", String.format("RECORD NAME POS %d", nDisplayNamePos));
            
            final int nPhoneNumberPos = resultCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            final int nPhotoUriPos = resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
           
            Log.d(".........", String.format("RECORD PHONE POS %d", nPhoneNumberPos));

            // The _ID read back from the row, not the argument, is passed to the helpers; both
            // hold the same value whenever the row exists.
            String id = resultCursor.getString(contactIdIdx);

            String name = resultCursor.getString(nDisplayNamePos);

            mContact.fullName = GetXmlString(name);

            Log.d(".........", String.format("GetContact contactId %d -> %s -> %s", contactIdIdx, szContactID, id));

            
            if (bDetail == true)
            {
				// HAS_PHONE_NUMBER is parsed only inside the detail branch, so a read with bDetail
				// false runs no query beyond the one above.
				int hasNumber = Integer.parseInt(resultCursor.getString(nPhoneNumberPos));
                  
				if (hasNumber > 0) 
				{
					getPhone(mContentResolver, id, mContact.phones );
				}

				getEmail(mContentResolver, id, mContact.emails );

				Log.d(".........", String.format("RECORD.... %s -> %d", id, 1));
            
				getDetail(mContentResolver, id, mContact);

				Log.d(".........", String.format("RECORD.... %s -> %d", id, 2));
				
	           	getAddress(mContentResolver, id, mContact.addresses );
				
				Log.d(".........", String.format("RECORD.... %s -> %d", id, 3));
				
            	getOrganization(mContentResolver, id, mContact);
            	
				Log.d(".........", String.format("RECORD.... %s -> %d", id, 4));
				
            	getNote(mContentResolver, id, mContact);
				
				Log.d(".........", String.format("RECORD.... %s -> %d", id, 5));
				
            	getWebSite(mContentResolver, id, mContact);

            	String szPhotoUri = resultCursor.getString(resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            	
    				Log.d(".........", String.format("szPhotoUri.... %s -> %d", szPhotoUri, 6));
   				
            	// The Base64 photo stored here is what updateContact compares against the incoming
            	// photo text.
            	mContact.photo = ContentPhotoEncoding(mContentResolver, szPhotoUri);
            }
        
			Log.d(".........", String.format("RECORD.... %s -> %d", id, 6));
            
           	mContact.m_key.serverId = id;
           	// parentId again takes the PHOTO_URI text, the same value GetContactPhotoUri returns
           	// for this id.
           	mContact.m_key.parentId = resultCursor.getString(nPhotoUriPos);

           	if (mContact.emails.size() > 0)
           	   	mContact.email = mContact.emails.get(0).value;
        }

        resultCursor.close(); 
        
        // The null check keeps the log line from dereferencing a contact that was not found.
        Log.d(".........", String.format("szPhotoUri.... %s -> %s", "0", mContact != null ? mContact.m_key.parentId : null));
		
        return mContact;
} 
	
	/**
	 * Returns the PHOTO_URI text of the contact with this _ID. It returns null when no contact row
	 * exists or the contact has no photo. Every column is queried, but only PHOTO_URI is read.
	 */
	public 	String GetContactPhotoUri(ContentResolver mContentResolver,String szContactID)
	{
		Log.d(".........", String.format("RECORD %s", szContactID));
		
        Cursor resultCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID +  " = ? ", new String[]  { szContactID }, null);

		Log.d(".........", String.format("RECORD %s -> %d.....", szContactID, resultCursor.getCount()));
		
        String   szPhotoUri = null;          
		
        if (resultCursor.getCount() > 0 && resultCursor.moveToNext()) 
        {			Log.d(".........", String.format("RECORD NAME POS %d", 0));

          	
            final int nPhotoUriPos = resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
           
            szPhotoUri = resultCursor.getString(nPhotoUriPos);
        }

        resultCursor.close(); 
        
		Log.d(".........", String.format("RECORD.... %s -> %d", "0", 0));
		
        return szPhotoUri;
  }
	

	/**
	 * Lists every contact in the provider's default order. Emails load for each contact, and
	 * phones load where HAS_PHONE_NUMBER is above 0. bDetail adds name, address, organization,
	 * note and website, but no photo. A contact with neither an email nor a phone is left out, so
	 * three contacts where one has neither give a list of two. Returns null when the Contacts
	 * query has no rows, and an empty list when every contact is filtered out.
	 */
	public 	ArrayList<SyncRecord>     GetContacts(ContentResolver mContentResolver, boolean bDetail)
    {
        Cursor resultCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		
		ArrayList<SyncRecord> mRetList = null;           
		
        if (resultCursor.getCount() > 0) 
        {
        	mRetList = new ArrayList<SyncRecord>();
        	
            final int contactIdIdx = resultCursor.getColumnIndex(ContactsContract.Contacts._ID);
            final int nDisplayNamePos = resultCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            final int nPhoneNumberPos = resultCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
           
            // A fresh cursor sits before the first row, so the first moveToNext lands on row 0 and
            // the loop visits every row.
            while (resultCursor.moveToNext()) 
            {
            	Contact mContact = new Contact();

                String id = resultCursor.getString(contactIdIdx);

                String name = resultCursor.getString(nDisplayNamePos);

                mContact.fullName = GetXmlString(name);

                Log.d(".........", String.format("GetContact POS %d -> %s -> %s", contactIdIdx, id, mContact.fullName));

                getEmail(mContentResolver, id, mContact.emails );
                
                int hasNumber = Integer.parseInt(resultCursor.getString(nPhoneNumberPos));
                  
                if (hasNumber > 0) 
                {
                	getPhone(mContentResolver, id, mContact.phones );
                }
                
            	if (bDetail == true)
            	{
                	getDetail(mContentResolver, id, mContact);
                	getAddress(mContentResolver, id, mContact.addresses );

                	getOrganization(mContentResolver, id, mContact);
                	getNote(mContentResolver, id, mContact);
                	getWebSite(mContentResolver, id, mContact);
            	}
                
               	// Only serverId is set on listed contacts; parentId and photo stay as the new
               	// Contact built them.
               	mContact.m_key.serverId = id;
 
               	// This filter decides membership: contacts with no email and no phone are skipped
               	// after all their queries have already run.
               	if (mContact.emails.size() > 0 || mContact.phones.size() > 0)
               		mRetList.add(mContact);
            }
        }

        resultCursor.close(); 
        
        return mRetList;
    } 

    /**
     * Inverse of GetAddressType, used for writes. NONE becomes 0 (TYPE_CUSTOM), and the home, work
     * and other address ordinals become their StructuredPostal types. Any other ordinal gives
     * NONE's ordinal as the stored type.
     */
    public 		int     GetConvertAddressType(int mType)
    {
        int nUpdateType = PhoneType.NONE.ordinal();

        if (mType  == PhoneType.NONE.ordinal()) 
            nUpdateType = 0;
        else 
        if (mType  == PhoneType.HOME_ADRTYPE.ordinal()) 
            nUpdateType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
		else 
		if (mType  == PhoneType.WORK_ADRTYPE.ordinal()) 
		   nUpdateType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        else 
		if (mType  == PhoneType.ETC_ADRTYPE.ordinal()) 
		   nUpdateType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
    	else
    		nUpdateType = PhoneType.NONE.ordinal();
    	
        return nUpdateType;

    }
 
    /**
     * Turns an email PhoneType ordinal into an Email TYPE for writes. EMAIL_ADDRESS becomes
     * TYPE_HOME, EMAIL_ADDRESS2 becomes TYPE_WORK, EMAIL_ADDRESS3 becomes TYPE_OTHER and NONE
     * becomes 0. GetEmailType folds TYPE_MOBILE into EMAIL_ADDRESS3, so a mobile email that is
     * read and written back is stored as TYPE_OTHER.
     */
    public 		int     GetConvertEmailType(int mType)
    {
        int nUpdateType = PhoneType.NONE.ordinal();

       if (mType == PhoneType.NONE.ordinal()) 
             nUpdateType = 0;
        else 
            if (mType == PhoneType.EMAIL_ADDRESS.ordinal()) 
              nUpdateType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            else 
			if (mType == PhoneType.EMAIL_ADDRESS2.ordinal()) 
			   nUpdateType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			else 
			if (mType == PhoneType.EMAIL_ADDRESS3.ordinal()) 
				nUpdateType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			else 
				if (mType == PhoneType.NONE.ordinal()) 
					nUpdateType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
    	
    	else
    		nUpdateType = PhoneType.NONE.ordinal();
    	
    	return nUpdateType;

    }
    
	/**
	 * Turns a phone PhoneType ordinal back into a Phone TYPE for writes. NONE becomes 0
	 * (TYPE_CUSTOM), each ordinal GetPhoneType produces maps back to its provider type, and any
	 * other ordinal gives NONE's ordinal. GetPhoneType folds TYPE_OTHER, TYPE_MAIN and several
	 * more into NONE, so such a number that is read and written back is stored with type 0.
	 */
	public 		int     GetConvertPhoneType(int mType)
    {
        int nUpdateType = PhoneType.NONE.ordinal();

    	if (mType  == PhoneType.NONE.ordinal()) 
    		nUpdateType = 0;
        else 
        if (mType  == PhoneType.HOME_PHONETYPE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        else 
        if (mType == PhoneType.CELL_PHONETYPE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        else 
	    if (mType == PhoneType.WORK_PHONETYPE.ordinal()) 
	    	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else 
		if (mType == PhoneType.WORKFAX_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        else 
		if (mType == PhoneType.FAX_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        else 
		if (mType == PhoneType.PAGER_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        else 
		if (mType == PhoneType.NONE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        else 
 		if (mType == PhoneType.NONE.ordinal()) 
 			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
        else 
		if (mType == PhoneType.CAR_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
        else 
		if (mType == PhoneType.COMPANY_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
        else 
        if (mType == PhoneType.ISDN_PHONETYPE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
        else 
        if (mType == PhoneType.NONE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        else 
		if (mType == PhoneType.NONE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
        else 
        if (mType == PhoneType.RADIO_PHONETYPE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
        else 
        if (mType == PhoneType.NONE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
        else 
        if (mType == PhoneType.NONE.ordinal()) 
        	nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
        else 
		if (mType == PhoneType.NONE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
        else 
		if (mType == PhoneType.NONE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
        else 
		if (mType == PhoneType.ASSISTANT_PHONETYPE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
        else 
		if (mType == PhoneType.NONE.ordinal()) 
			nUpdateType = ContactsContract.CommonDataKinds.Phone.TYPE_MMS;
        else
			if (mType == PhoneType.NONE.ordinal()) 
				nUpdateType = PhoneType.NONE.ordinal();
	    	else
	    		nUpdateType = PhoneType.NONE.ordinal();
	    	
	    	return nUpdateType;
    }

    /**
     * Maps an Email TYPE to a PhoneType ordinal. Home becomes EMAIL_ADDRESS, work becomes
     * EMAIL_ADDRESS2, other and mobile both become EMAIL_ADDRESS3, and 0 becomes NONE. Any value
     * not listed returns 0 directly instead of passing through PhoneType.
     */
    public 		int     GetEmailType(int mAddressType)
    {
    	PhoneType mType;

    	switch(mAddressType)
    	{
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
    		mType = PhoneType.EMAIL_ADDRESS;

    		break;
    		
    	case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
    		mType = PhoneType.EMAIL_ADDRESS2;		
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:		
    	case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
    		mType = PhoneType.EMAIL_ADDRESS3;	
    		
    		break;
    		
    	case 0:		
    		mType = PhoneType.NONE;
    		
    		break;
    		
    	default:
    		return 0;
    	}
    	
    	return mType.ordinal();
    }
    
	/**
	 * Ordered by display name, and every contact is kept. photoUri holds the PHOTO_URI string,
	 * not Base64 data. Emails, phones and other details load only when bDetail is true. Returns
	 * null when there are no contacts.
	 */
	public 	ArrayList<SyncRecord>     GetLocalContacts(ContentResolver mContentResolver, boolean bDetail)
    {
        // The sort order lists contacts by display name, ascending, as the provider compares the
        // names.
        Cursor resultCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME +  " ASC");

		
		ArrayList<SyncRecord> mRetList = null;           
		
        if (resultCursor.getCount() > 0) 
        {
        	mRetList = new ArrayList<SyncRecord>();
        	
            final int contactIdIdx = resultCursor.getColumnIndex(ContactsContract.Contacts._ID);
            final int nDisplayNamePos = resultCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            final int nPhoneNumberPos = resultCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            final int nPhotoUriPos = resultCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
           
            while (resultCursor.moveToNext()) 
            {
            	Contact mContact = new Contact();

            	String id = resultCursor.getString(contactIdIdx);

            	String name = resultCursor.getString(nDisplayNamePos);

                mContact.fullName = GetXmlString(name);
                // photoUri keeps the raw PHOTO_URI text for each contact whatever bDetail is, so
                // callers can load the image later without a second contact query.
                mContact.photoUri = resultCursor.getString(nPhotoUriPos);

                Log.d(".........", String.format("GetContact POS %d -> %s -> %s", contactIdIdx, id, mContact.fullName));

            	if (bDetail == true)
            	{
            	    getEmail(mContentResolver, id, mContact.emails );
            	    
            	    // HAS_PHONE_NUMBER is parsed only in the detail branch, so a listing with
            	    // bDetail false makes just the one Contacts query.
            	    int hasNumber = Integer.parseInt(resultCursor.getString(nPhoneNumberPos));
                  
            	    if (hasNumber > 0) 
            	    {
            	    	getPhone(mContentResolver, id, mContact.phones );
            	    }
                
                	getDetail(mContentResolver, id, mContact);
                	getAddress(mContentResolver, id, mContact.addresses );

                	getOrganization(mContentResolver, id, mContact);
                	getNote(mContentResolver, id, mContact);
                	getWebSite(mContentResolver, id, mContact);
            	}
                
               	mContact.m_key.serverId = id;
               	
                mRetList.add(mContact);
            }
        }

        resultCursor.close(); 
        
        return mRetList;
    } 

    /**
     * Maps a Phone TYPE to a PhoneType ordinal. Home, mobile, work, work fax, home fax, pager,
     * car, company main, ISDN, radio and assistant keep their own types. 0 (TYPE_CUSTOM), other,
     * callback, main, other fax, telex, TTY/TDD, work mobile, work pager and any unlisted value
     * such as TYPE_MMS become NONE. The default label in the middle of the switch is legal Java,
     * and the cases after it are still matched by value.
     */
    public 		int     GetPhoneType(int mAddressType)
    {
    	PhoneType.NONE.ordinal();
    	PhoneType mType;

    	switch(mAddressType)
    	{
    	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
    		mType = PhoneType.HOME_PHONETYPE;
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:		
    		mType = PhoneType.CELL_PHONETYPE;		
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:		
    		mType = PhoneType.WORK_PHONETYPE;	
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:		
    		mType = PhoneType.WORKFAX_PHONETYPE;	
    		
    		break;
    		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:		
     		mType = PhoneType.FAX_PHONETYPE;	
     		
     		break;
     		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:		
     		mType = PhoneType.PAGER_PHONETYPE;	
     		
     		break;
     		
    	case 0:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:		
    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:  
        default:
    		mType = PhoneType.NONE;	
    		
    		break;
    		
     	case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:		
     		mType = PhoneType.CAR_PHONETYPE;	
     		
     		break;
     		
     	case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:		
      		mType = PhoneType.COMPANY_PHONETYPE;	
      		
      		break;
      		
     	case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:		
      		mType = PhoneType.ISDN_PHONETYPE;	
      		
      		break;
      		
     	case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:		
      	   mType = PhoneType.RADIO_PHONETYPE;	
      		
      		break;
      		
     	case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:		
     	  mType = PhoneType.ASSISTANT_PHONETYPE;	
     		
     		break;
    	}
    	
    	return mType.ordinal();
    }
    
    
    /**
     * Escapes only the first character kind found, checked in the order &, <, >. For example,
     * "a<b&c" becomes "a<b&amp;c" and the "<" is left unchanged. Null or empty input is returned
     * as is.
     */
    protected 	String GetXmlString(String string)
    {
		if (StringUtils.isEmpty(string) == true)
			return string;
			
		String what, value;
		
		if (string.contains("&")) 
		{
			what = "&";
			value = "&amp;";
		} 
		else 
		if (string.contains("<")) 
		{
			what = "<";
			value = "&lt;";
		} 
		else 
		if (string.contains(">")) 
		{
			what = ">";
			value = "&gt;";
		} 
		else 
		{
			return string;
		}
		    
		// replace swaps every occurrence of the chosen character, so "a&b&c" becomes
		// "a&amp;b&amp;c".
		return string.replace(what, value);
    }
    
    
	/**
	 * Returns the contact's photo directory URI, the contact URI followed by the photo segment,
	 * when at least one Photo data row exists for the contact id. It returns null when no such row
	 * exists, when the query gives no cursor, or when an exception is caught. The id is a long, so
	 * concatenating it into the selection gives a plain number: id 42 gives a selection of
	 * contact_id=42 plus the Photo mime type.
	 */
	public Uri getPhotoUri(ContentResolver mContentResolver, long contactId) 
	{
		try 
		{
            Cursor cur = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

			if (cur == null)
				return null;

			if (cur.moveToFirst()) 
			{
				// The URI is built from the contact id alone; the Photo row found above only
				// confirms that a photo exists.
				Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

				Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				cur.close();

				return photoUri;
			} 
			else 
			{
				cur.close();

				return null;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
    }
    
	/**
	 * Returns the part before the first '@' of the first account name AccountManager reports, or
	 * null when there is no account. Every account is copied into the list and logged, but only
	 * element 0 is used. A name such as "user@host" gives "user", and a name without '@' is
	 * returned whole.
	 */
	public String getUsername(Context mContext) 
    {
    	AccountManager mAccountManager = AccountManager.get(mContext);

    	Account[] contactAccounts = mAccountManager.getAccounts();

    	List<String>   mAccounts = new LinkedList<String>();

    	for (Account mAccount : contactAccounts) 
    	{
    		mAccounts.add(mAccount.name);

			Log.d("..........", String.format("ACCOUNT %s %s -> %d", mAccount.name, mAccount.type, mAccount.describeContents()));
    	}

    	if (mAccounts.isEmpty()) 
    		return null;

    	if (mAccounts.get(0) == null) 
    		return null;

    	// split keeps the text before the first '@' in element 0, so a name that starts with '@'
    	// gives an empty string.
    	String[] list = mAccounts.get(0).split("@");

    	if (list.length > 0) 
    	{
    		if (list[0] == null)
    			return null;

    		return list[0]; 
    	}
    	 else 
    	{
    		return null;
    	}
    }
	
	/**
	 * Builds one batch: the raw contact, then name, phones, emails, addresses, organization, note,
	 * website and optional photo rows. Returns false on RemoteException or
	 * OperationApplicationException, and m_key.serverId is then unchanged.
	 */
	public boolean insertContact(ContentResolver mContentResolver, Contact mContact) 
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// rawContactID is 0 because the list is still empty, so every later back reference points
		// at the raw contact insert at index 0 and receives that row's new id when the batch runs.
		Integer rawContactID = operations.size();

		// Null ACCOUNT_TYPE and ACCOUNT_NAME create the raw contact with no account attached.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        //------------------------------------------------------ Name
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);

		// The back reference fills RAW_CONTACT_ID with the id produced by the first operation.
		// This works only while the raw contact insert stays first in the list.
		builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		
     	builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mContact.fullName);

    	Log.d("............", String.format("FULLNAME %s", mContact.fullName));

   	builder.withValue(StructuredName.FAMILY_NAME, mContact.lastName);
	   	builder.withValue(StructuredName.GIVEN_NAME,  mContact.firstName);

	   	operations.add(builder.build());

//--------------------------------Phone
	
   	for(int i=0;i < mContact.phones.size();i++)
   	{
   		PhoneEntry   mEntry = mContact.phones.get(i); 
   		
   		// Phones with an empty or null number are skipped, so no empty phone rows are written.
   		if (StringUtils.isEmpty(mEntry.value) == true) continue;
   		
	   	// GetConvertPhoneType maps the PhoneType ordinal back to a provider type; CELL_PHONETYPE,
	   	// for example, is written as TYPE_MOBILE.
	   	int     nType =  GetConvertPhoneType(mEntry.type);
	   	
	   	ContentProviderOperation.Builder phoneUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	   			.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
	   			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	   			.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mEntry.value)
	   			.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(nType));

   		operations.add(phoneUpdateBuilder.build());
   	 }
//----------------------------------- EMAIL
	
    for(int i=0;i < mContact.emails.size();i++)
    {
    		PhoneEntry   mEntry = mContact.emails.get(i); 
   		
    		// Emails with an empty or null value are skipped in the same way as phones.
    		if (StringUtils.isEmpty(mEntry.value) == true) continue;
    		
    	    int     nType =  GetConvertEmailType(mEntry.type);
    		
    	 	ContentProviderOperation.Builder emailUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactID).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, mEntry.value).withValue(ContactsContract.CommonDataKinds.Email.TYPE, nType);
    		operations.add(emailUpdateBuilder.build());
     	 }
    
//----------------------------------- POST
       	for(int i=0;i < mContact.addresses.size();i++)
       	{
       		PostalAddress    mAddress = mContact.addresses.get(i);
  		
       		// Addresses have no emptiness check, so an address whose parts are all null still adds
       		// a row of the converted type.
       		int     nType =  GetConvertAddressType(mAddress.type);

			ContentProviderOperation.Builder addressUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	    	
			addressUpdate.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactID);
	    	addressUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	    	
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mAddress.poBox);
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddress.street);
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mAddress.city);
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mAddress.region);
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mAddress.postalCode);
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mAddress.country);
	    	
	    	addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(nType));
	    	
	    	operations.add(addressUpdate.build());
       	 }

//-------------------------------ORGANIZATION
    	
	   	if (StringUtils.isEmpty(mContact.organization) == false)
	   		mContact.company = mContact.organization;
     	
    	// A non-empty organization has just overwritten mContact.company, so the caller's Contact
    	// changes as a side effect. The row is added even when every organization field is null,
    	// with TYPE written as "0".
    	ContentProviderOperation.Builder organizationUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactID).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, mContact.company).withValue(ContactsContract.CommonDataKinds.Organization.TITLE, mContact.title).withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, mContact.department).withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, mContact.jobDescription).withValue(Organization.TYPE, "0");
    	
    	operations.add(organizationUpdateBuilder.build());

//----------------------------   NOTE
    	
    	ContentProviderOperation.Builder noteUpdate =        	ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    	// Note and website rows are added on every insert and hold null when the Contact has no
    	// note or web page.
    	noteUpdate.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactID);
    	noteUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
    	noteUpdate.withValue(ContactsContract.CommonDataKinds.Note.NOTE, mContact.note);
    	operations.add(noteUpdate.build());
    	
//---------------------------------- WEBSITE
      
    	ContentProviderOperation.Builder webUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    	webUpdate.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactID);
    	webUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
    	webUpdate.withValue(ContactsContract.CommonDataKinds.Website.URL, mContact.webPage);
    	operations.add(webUpdate.build());
    	
//----------------------------------PHOTO
    	
	   	if (StringUtils.isEmpty(mContact.photo) == false)
    	{
	   		Log.d("...........", String.format("PHOTO PICTURE %s", mContact.photo));

	   		// getPictureEncodeBitmap accepts either a content URI or Base64 text. A null result
	   		// leaves the photo out of the batch, and the insert still proceeds.
	   		Bitmap mPhoto = getPictureEncodeBitmap(mContact.photo);
	   		
    		if (mPhoto != null)
    		{
    			try
    			{
	   		    // Convert the image into byte array and store it to database
	   		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
 	   		    
	   		    // JPEG at quality 100 keeps the most detail. The resulting bytes go into
	   		    // Photo.PHOTO, and a failure here is caught so that the other rows are still
	   		    // inserted.
	   		    mPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	   		    
	   	    	ContentProviderOperation.Builder photoUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	   	    	photoUpdate.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactID);
	   	    	photoUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
	   	    	
	   	    	photoUpdate.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
	   	    	
	   	    	operations.add(photoUpdate.build());
    			}
    			catch (Exception e) 
    			{
    				e.printStackTrace();
        
    				Log.d("............", String.format("Exception %s", e.getMessage()));
    			}
    		}
    	}
               
    	try
    	{
    		// applyBatch runs the operations in list order and resolves each back reference from
    		// the results of earlier operations.
    		ContentProviderResult[] ret = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        
    		// ret[0] is the result of the raw contact insert. The last segment of its URI is the
    		// new raw contact id, and that id becomes m_key.serverId.
    		int     nID = Integer.parseInt(ret[0].uri.getLastPathSegment());
     
           	// A parsed id of 0 or less leaves m_key.serverId as it was, and the method still returns
           	// true.
           	if (nID > 0)
    			mContact.m_key.serverId = String.valueOf(nID);
           	
           	return true;
    	}
    	catch (RemoteException e)
    	{
    		e.printStackTrace();

    		return false;
    	}
    	catch (OperationApplicationException e)
    	{
    		e.printStackTrace();

    		return false;
    	}
	}
	
    /**
     * Reads the stored rows of each kind and queues inserts, updates and deletes so the provider
     * matches mContact. m_key.serverId must hold the contact id. Returns false if applyBatch
     * throws.
     */
    public boolean updateContact(ContentResolver mContentResolver, Contact mContact)
    {
    	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
//------------------------------------------------------ Name
    	
    	ContentProviderOperation.Builder nameUpdateBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
    	
    	// The name update selects by contact id and the StructuredName type, so every name row
    	// under the contact is rewritten. If no name row exists, nothing is inserted in its place.
    	nameUpdateBuilder.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "=?", new String[] { mContact.m_key.serverId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });

    	nameUpdateBuilder.withValue(StructuredName.DISPLAY_NAME, mContact.fullName);
    	nameUpdateBuilder.withValue(StructuredName.FAMILY_NAME, mContact.lastName);
    	nameUpdateBuilder.withValue(StructuredName.GIVEN_NAME,  mContact.firstName);
       	
	   	operations.add(nameUpdateBuilder.build());

	   	// mKey only feeds the log line below.
	   	FolderKey mKey = mContact.m_key;

	   	Log.d("............", String.format("updateContact NAME %s -> %s -> %s", mKey.serverId, mKey.parentId,  mContact.fullName));
//--------------------------------Phone

    	
    	String szSelection;
	    String[] argsArray;
    	
	   	String id = mContact.m_key.serverId;
	   	// Inserts need a RAW_CONTACT_ID, so the contact id is mapped once through getRawContactId.
	   	// Updates and deletes keep selecting by CONTACT_ID and row _ID.
	   	String rawId = getRawContactId(mContentResolver, id);

	   	
	   	ArrayList<PhoneEntry>   phoneList = new ArrayList<PhoneEntry>();
	   	
	   	// phoneList is a fresh snapshot of the stored phone rows. hasPhone marks matched entries
	   	// in it, and the delete pass after this loop removes the rest.
	   	getPhone(mContentResolver, mContact.m_key.serverId, phoneList);
	   	
    	for(int i=0;i < mContact.phones.size();i++)
    	{
    		PhoneEntry   mEntry = mContact.phones.get(i); 
 
        	Log.d("............", String.format("PHONE %d -> %s", mEntry.type, mEntry.value));
     
    		// An empty incoming number is skipped before hasPhone runs, so it never marks its
    		// stored row, and that row is deleted by the pass below.
    		if (StringUtils.isEmpty(mEntry.value) == true) continue;
    		
        	Log.d("............", String.format("...PHONE %d -> %s", mEntry.type, mEntry.value));
        
    		int     nType =  GetConvertPhoneType(mEntry.type);
    		
    		 ContentProviderOperation.Builder phoneUpdateBuilder;

    		 // Entries pair with stored rows by data row id. With stored ids 10 and 11 and
    		 // incoming entries whose ids are 10 and one id that matches no stored row, row 10 is
    		 // updated, a new row is inserted and row 11 is deleted.
    		 if ( hasPhone(phoneList, mEntry.id) == false)
    		 {
            	Log.d("............", String.format("...PHONE INSERT %d:%d -> %s", mEntry.type, mEntry.id, mEntry.value));
            	 
               	// New phones attach to the raw contact found above, not to the aggregate id.
               	phoneUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        	    	.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
        	       	.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                	.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mEntry.value)
                	.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nType);
    		 }
    		 else
    		 {
    			Log.d("............", String.format("...PHONE UPDATE %d:%d -> %s", mEntry.type, mEntry.id, mEntry.value));
   			
    			szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
    			// Both the contact id and the row id must match, so an incoming id that belongs to
    			// another contact's row updates nothing.
    			argsArray = new String[] {id, String.valueOf(mEntry.id)};
    	    	
    			phoneUpdateBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    	         	.withSelection(szSelection, argsArray)
    	         	.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mEntry.value)
    	         	.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(nType));
    		 }
    			
    		operations.add(phoneUpdateBuilder.build());
    		 
    		Log.d("............", String.format("...PHONE %d:%d -> %s", mEntry.type, mEntry.id, mEntry.value));
    	 }
        
	   	for(int i=0;i < phoneList.size();i++)
	   	{
	   		PhoneEntry   mLocal = phoneList.get(i);   	
     	
	   		Log.d("............", String.format("...phone DELETE %d . %d -> %s", mLocal.type, mLocal.id, mLocal.value));
     	
   			// matchedId equals id only for rows that hasPhone marked, so every other stored phone
   			// gets a delete keyed by contact id and row _ID.
   			if (mLocal.matchedId != mLocal.id)
   			{
    			szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
    			argsArray = new String[] {id, String.valueOf(mLocal.id)};
    			
    			ContentProviderOperation.Builder phoneDeleteBuilder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(szSelection, argsArray);
    		 		
    			operations.add(phoneDeleteBuilder.build());
   			}
	   	 }
    	
	   	ArrayList<PhoneEntry>   emailList = new ArrayList<PhoneEntry>();
	   	
	   	// Emails follow the same snapshot, match, update-or-insert and delete steps as phones,
	   	// using hasEmail for the marking.
	   	getEmail(mContentResolver, mContact.m_key.serverId, emailList);

	   	for(int i=0;i < mContact.emails.size();i++)
    	{
    		PhoneEntry   mEntry = mContact.emails.get(i); 
   		
    		if (StringUtils.isEmpty(mEntry.value) == true) continue;
    		
    	    int     nType =  GetConvertEmailType(mEntry.type);
   		
        	Log.d("............", String.format("...email %d . %d -> %s", mEntry.type, nType, mEntry.value));
	
			if ( hasEmail(emailList, mEntry.id) == false)
			{
				ContentProviderOperation.Builder emailUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, mEntry.value).withValue(ContactsContract.CommonDataKinds.Email.TYPE, nType);
	
				operations.add(emailUpdateBuilder.build());

				Log.d("............", String.format("...email NEW %d . %d -> %s", mEntry.type, nType, mEntry.value));
			}
			else
			{
			
	    		String szSelect = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
				String[] settingArgsArray = new String[] {id, String.valueOf(mEntry.id)};

				// Email.DATA is the same column as the Email.ADDRESS used for inserts, so both
				// branches write the address.
				ContentProviderOperation.Builder emailUpdateBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(szSelect, settingArgsArray)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA, mEntry.value)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(nType));

				operations.add(emailUpdateBuilder.build());
					
				Log.d("............", String.format("...email UPDATE %d . %d -> %s", mEntry.type, mEntry.id, mEntry.value));
			}
    	 }
	
	   	
	   	for(int i=0;i < emailList.size();i++)
	   	{
	   		PhoneEntry   mLocal = emailList.get(i);

	   		Log.d("............", String.format("...email DELETE %d . (%d %d) -> %s", mLocal.type, mLocal.id, mLocal.matchedId, mLocal.value));

	   		// Stored emails not marked by hasEmail, including those whose incoming entry had an
	   		// empty value, are deleted.
	   		if (mLocal.matchedId != mLocal.id)
   			{
	   			szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
				argsArray = new String[] {id, String.valueOf(mLocal.id)};
    	    		
				ContentProviderOperation.Builder phoneDeleteBuilder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(szSelection, argsArray);
    		 		
				operations.add(phoneDeleteBuilder.build());
    		 }
	   	 }
	   	
	   	ArrayList<PostalAddress>   addressList = new ArrayList<PostalAddress>();
	   	
	   	// addressList is the stored snapshot that hasAddress marks and the delete pass below
	   	// walks.
	   	getAddress(mContentResolver, mContact.m_key.serverId, addressList);
	   	
		for(int i=0;i < mContact.addresses.size();i++)
       	{
       		PostalAddress    mAddress = mContact.addresses.get(i);
  		
       		int     nType =  GetConvertAddressType(mAddress.type);

        	ContentProviderOperation.Builder addressUpdate;

        	// Addresses have no emptiness check, so every incoming address is either updated in
        	// place by its row id or inserted as a new row.
        	if (hasAddress(addressList, mAddress.id) == false)
        	{
				addressUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        	
				addressUpdate.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				addressUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
  				  	
				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mAddress.poBox);
				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddress.street);
				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mAddress.city);
				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mAddress.region);
				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mAddress.postalCode);
 				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mAddress.country);
 				addressUpdate.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(nType));
        	}
        	else
        	{
    			String szSelect = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
    			String[] settingArgsArray = new String[] {id, String.valueOf(mAddress.id)};

    				addressUpdate = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    			.withSelection(szSelect, settingArgsArray)
    			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mAddress.poBox)
       			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddress.street)
       			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mAddress.city)
      			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mAddress.region)
     			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mAddress.postalCode)
 				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mAddress.country)
 				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(nType));
        	}
    			
        	operations.add(addressUpdate.build());
        }
	   	       
	   	for(int i=0;i < addressList.size();i++)
	   	{
	   		PostalAddress   mLocal = addressList.get(i);
     	
	   		Log.d("............", String.format("...address DELETE %d . %d -> %s", mLocal.type, mLocal.id, mLocal.country));
     	
   			// Stored addresses not matched in the loop above get a delete operation.
   			if (mLocal.matchedId != mLocal.id)
   			{
    			szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data._ID + " = ?";
    			argsArray = new String[] {id, String.valueOf(mLocal.id)};
    			
    			ContentProviderOperation.Builder addressDeleteBuilder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(szSelection, argsArray);
    		 		
    			operations.add(addressDeleteBuilder.build());
   			}
	   	 }
       
       	Log.d(".........", String.format("RECORD getDetail %d", 6));

    		
       	String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
       	String[] whereParameters = new String[]{ id,  ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
       	
       	// Only the first Note row is read. Its _ID decides between inserting a note row and
       	// updating that one row; any further note rows stay as they are.
       	Cursor noteCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters,null);
        String     szNoteID = null;
        String     szNote = null;
       
       	if(noteCur.moveToFirst())
        {
           	szNote =  noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
           	szNoteID = noteCur.getString(noteCur.getColumnIndex(ContactsContract.Data._ID));
        }
       	
      	noteCur.close();
   		
      	Log.d(".........", String.format("RECORD getDetail %s -> %s", szNote, szNoteID));
    		
      	// With no stored note row a new one is inserted, even when mContact.note is null.
      	if (szNoteID == null)
      	{
    		ContentProviderOperation.Builder noteUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    		
    		noteUpdate.withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawId);
    		noteUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
    		noteUpdate.withValue(ContactsContract.CommonDataKinds.Note.NOTE, mContact.note);

    		operations.add(noteUpdate.build());
    	}
    	else
    	{
    			szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data._ID + " = ?";
    			argsArray = new String[] {id, szNoteID};

    			ContentProviderOperation.Builder noteUpdate = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
    			
    			noteUpdate.withSelection(szSelection, argsArray);
    			noteUpdate.withValue(ContactsContract.CommonDataKinds.Note.NOTE, mContact.note);
    		
    			operations.add(noteUpdate.build());
    	}
    	
	   	where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
    	whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
    	
    	// Website handling mirrors the note: the first stored row is updated by its _ID, or a new
    	// row is inserted against rawId.
    	Cursor webCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters, null);

        String szWebID = null;
        // falls back to the note value when no website row exists
        String szWeb = szNote;

        if(webCur.moveToFirst())
        {
        	szWeb =  webCur.getString(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
           	szWebID = webCur.getString(webCur.getColumnIndex(ContactsContract.Data._ID));
        }

        webCur.close();
           		
       	Log.d(".........", String.format("RECORD getDetail %s -> %s", szWeb, szWebID));
    		
       	// When no website row exists one is inserted with mContact.webPage. Otherwise the first
       	// stored row is updated.
       	if (szWebID == null)
       	{
    		ContentProviderOperation.Builder webUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    		
    		webUpdate.withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawId);
    		webUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
    		webUpdate.withValue(ContactsContract.CommonDataKinds.Website.URL, mContact.webPage);

    		operations.add(webUpdate.build());
    	}
    	else
    	{
       		szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data._ID + " = ?";
			argsArray = new String[] {id, szWebID};

			ContentProviderOperation.Builder webUpdate = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			
			webUpdate.withSelection(szSelection, argsArray);
			webUpdate.withValue(ContactsContract.CommonDataKinds.Website.URL, mContact.webPage);

			operations.add(webUpdate.build());
       	}

    	where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
   
        whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        
        // Only the _ID of the first Organization row is needed, since its fields are rewritten
        // from mContact.
        Cursor organizationCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,null, where, whereParameters,null);

        String szOrganizationID = null;       

        if(organizationCur.moveToFirst())
        {
            szOrganizationID = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.Data._ID));
        }

        organizationCur.close();
        
    	Log.d(".........", String.format("RECORD getDetail %s -> %s", szWeb, szOrganizationID));

	   	// As in insertContact, a non-empty organization replaces company on the passed Contact
	   	// before the row is written.
	   	if (StringUtils.isEmpty(mContact.organization) == false)
	   		mContact.company = mContact.organization;
		
    	if (szOrganizationID == null)
       	{
    		ContentProviderOperation.Builder organizationUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    	
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawId);
    		organizationUpdateBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, mContact.company);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, mContact.title);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, mContact.department);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, mContact.jobDescription);
    		organizationUpdateBuilder.withValue(Organization.TYPE, "0");
      	
    		operations.add(organizationUpdateBuilder.build());
    	}
    	else
    	{
       		szSelection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data._ID + " = ?";
			argsArray = new String[] {id, szOrganizationID};

			ContentProviderOperation.Builder organizationUpdateBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			
			organizationUpdateBuilder.withSelection(szSelection, argsArray);
    		// The update also sets MIMETYPE, which already equals the Organization type for the
    		// selected row.
    		organizationUpdateBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, mContact.company);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, mContact.title);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, mContact.department);
    		organizationUpdateBuilder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, mContact.jobDescription);
    	    organizationUpdateBuilder.withValue(Organization.TYPE, "0");
    		
    		operations.add(organizationUpdateBuilder.build());
       	}  
       	

    	Log.d("...........", String.format("NOTE %s", mContact.note));
    	
//----------------------------------PHOTO
    	
		Contact    tContact = GetContact(mContentResolver, id, true);

		// photo change
		
		if (tContact != null && StringUtils.isEqualOrBothEmpty(mContact.photo, tContact.photo) == false)
    	{
	   		// The stored contact was reloaded with a full detail read, so tContact.photo holds the
	   		// Base64 text of the provider photo. A photo operation is queued only when that text
	   		// differs from mContact.photo and mContact.photo yields a bitmap. The reload runs
	   		// every detail query again before the batch.
	   		Log.d("...........", String.format("PICTURE %s", mContact.photo));
	   		
	   		Bitmap mPhoto = getPictureEncodeBitmap(mContact.photo);

    		if (mPhoto != null)
    		{
    			try
    			{
	    		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		    
	    		    mPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
     		    
	    		    Log.d("...........", String.format("PICTURE %s -> %d", tContact.photo, mPhoto.getByteCount()));

	    		    ContentProviderOperation.Builder photoUpdate;
    		    
	    		    // An empty stored photo means there is no Photo row to update, so a new row is
	    		    // inserted against rawId. Otherwise every Photo row of the contact is updated,
	    		    // selected by contact id and mime type.
	    		    if (StringUtils.isEmpty(tContact.photo))
	    		    {
	    		    	photoUpdate = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	    		    
	    		    	photoUpdate.withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawId);
	    		    	photoUpdate.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    		    
	    		    	photoUpdate.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
     		    
   		    		operations.add(photoUpdate.build());
	    		    }
	    		    else
	    		    {
	    		    	photoUpdate = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

	    		    	photoUpdate.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
		    		    
	    		    	photoUpdate.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

   		    		operations.add(photoUpdate.build());
	    		    }
	    		}
	    		catch (Exception e) 
	    		{
	    			e.printStackTrace();
	        
	    			Log.d("............", String.format("Exception %s", e.getMessage()));
	    		}
    		}
    	}
//----------------------------------PHOTO
    	       	
     	Log.d("...........", String.format("AUTHORITY %s", mContact.note));
     	
     	// complete changes
     	
    	try
    	{
    		// All queued operations run in one batch after every read above, so the reads saw the
    		// state before any change. Any exception from applyBatch leads to false, and the
    		// results are not inspected.
    		@SuppressWarnings("unused")
			ContentProviderResult[] mResults = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);

    		return true;
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		
    		Log.d("............", String.format("Exception %s", e.getMessage()));

    		return false;
    	}
    }
    
}
