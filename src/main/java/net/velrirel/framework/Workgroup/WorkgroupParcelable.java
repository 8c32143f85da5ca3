/*
 * Carries one workgroup between screens as a Parcelable. The constructors flatten a Workgroup into
 * scalar fields, writeToParcel and the Parcel constructor copy those fields in one fixed order,
 * and GetRecord turns them back into a Workgroup when asked. The callback and the cached record
 * are never written, so a copy read back from a parcel holds neither, and GetRecord rebuilds the
 * record from the fields.
 */
package net.velrirel.framework.Workgroup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.util.StringUtils;
import app.util.SyncListener;

import net.velrirel.framework.sync.Workgroup;

public class WorkgroupParcelable implements Parcelable
{

	public int							nIntentType		= 1;
	public int							nOrganizeID		= 0;
	public String						szCollectionId;
	public SyncListener					mainCallback	= null;
	private int							nAccessType;
	private long						nSequence;
	private int							nPrivilege;
	private int							nConferenceType;
	private int							nServiceType;
	private String						szDisplayName;

	
	/**
	 * Returns the cached record when one was given or already built; otherwise it builds one from
	 * the copied fields when a collection id is set. Later calls return that same built object.
	 */
	public Workgroup GetRecord()
	{
		Log.d("...........", String.format(".....1RECORD (%d) %s",nIntentType, szCollectionId));

		if (groupRecord == null && !StringUtils.isEmpty(szCollectionId))
		{

			groupRecord = new Workgroup();
			groupRecord.nAccessMode = nAccessType;
			groupRecord.m_key.serverId = szCollectionId;
			groupRecord.nSequence = nSequence;
			groupRecord.nMemberRole = nPrivilege;

			groupRecord.nConferenceType = nConferenceType;
			groupRecord.nServiceType = nServiceType;
			groupRecord.szGroupName = szDisplayName;
		}

		Log.d("...........", String.format(".....2RECORD %s", szCollectionId));

		return groupRecord;
	}

	/**
	 * Set only by the three-argument record constructor or by the first GetRecord call; the other
	 * constructors leave it null.
	 */
	private Workgroup groupRecord;

	// constructor
	public WorkgroupParcelable(int nViewType, String szCollection, int nOrgan)
	{

		// Keeps just the id and the organize id, so GetRecord later builds a record whose other
		// fields are zero or null.
		super();

		nIntentType = nViewType;
		szCollectionId = szCollection;
		nOrganizeID = nOrgan;

		Log.d("...........", String.format(".....3RECORD WRITE %d %s", nViewType, szCollectionId));

	}

	/**
	 * Copies the record's fields without keeping the record itself, so GetRecord later builds a
	 * separate Workgroup; a null record leaves every copied field at its default.
	 */
	public WorkgroupParcelable(int nViewType, Workgroup pRecord)
	{

		super();

		nIntentType = nViewType;
		nOrganizeID = 0;

		if (pRecord != null)
		{
			nAccessType = pRecord.nAccessMode;
			szCollectionId = pRecord.m_key.serverId;

			nSequence = pRecord.nSequence;
			nPrivilege = pRecord.nMemberRole;
			nConferenceType = pRecord.nConferenceType;
			nServiceType = pRecord.nServiceType;
			szDisplayName = pRecord.szGroupName;
		}

		Log.d("...........", String.format(".....1RECORD WRITE %d %s", nViewType, szCollectionId));

	}

	/**
	 * Unlike the two-argument form, this keeps pRecord itself, so GetRecord returns that very
	 * object.
	 */
	public WorkgroupParcelable(int nViewType, Workgroup pRecord, int nOrgan)
	{

		super();
		Log.d("...........", String.format(".....WorkgroupParcelable %d", 1));

		nIntentType = nViewType;
		Log.d("...........", String.format(".....WorkgroupParcelable %d", 2));

		nOrganizeID = nOrgan;
		Log.d("...........", String.format(".....WorkgroupParcelable %d", 3));

		groupRecord = pRecord;
		Log.d("...........", String.format(".....WorkgroupParcelable %d", 4));

		if (pRecord != null)
		{
			nAccessType = pRecord.nAccessMode;
			szCollectionId = pRecord.m_key.serverId;
			nSequence = pRecord.nSequence;
			nPrivilege = pRecord.nMemberRole;
			nConferenceType = pRecord.nConferenceType;
			nServiceType = pRecord.nServiceType;
			szDisplayName = pRecord.szGroupName;
		}

		Log.d("...........", String.format(".....2RECORD WRITE %d %s", nViewType, szCollectionId));

	}

	public int GetGroupType()
	{
		return nIntentType;
	}

	// Parcelling part
	public WorkgroupParcelable(Parcel parcel)
	{

		// Reads in exactly the order writeToParcel writes: int, int, string, int, long, int, int,
		// int, string; changing one side alone misreads every later field.
		nIntentType = parcel.readInt();
		nOrganizeID = parcel.readInt();
		szCollectionId = parcel.readString();
		nAccessType = parcel.readInt();
		nSequence = parcel.readLong();
		nPrivilege = parcel.readInt();
		nConferenceType = parcel.readInt();
		nServiceType = parcel.readInt();
		szDisplayName = parcel.readString();

	}

	// Parcelable part...

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag)
	{
		dest.writeInt(nIntentType);
		dest.writeInt(nOrganizeID);
		dest.writeString(szCollectionId);
		dest.writeInt(nAccessType);
		dest.writeLong(nSequence);
		dest.writeInt(nPrivilege);
		dest.writeInt(nConferenceType);
		dest.writeInt(nServiceType);
		dest.writeString(szDisplayName);

	}

	// Parcelable.Creator 인터페이스를 구현하는 static CREATOR 변수 선언
	public static final Parcelable.Creator	CREATOR	= new Parcelable.Creator()
													{
														@Override
														public WorkgroupParcelable createFromParcel(Parcel src)
														{
															return new WorkgroupParcelable(src);
														}

														@Override
														public WorkgroupParcelable[] newArray(int size)
														{
															return new WorkgroupParcelable[size];
														}
													};

}
