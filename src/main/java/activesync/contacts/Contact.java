/*
 * Holds one contact or member record as public fields on a SyncRecord, mixing address-book data,
 * member profile data and sync bookkeeping. The constructor sets syncStatus, changeCount, version
 * and uid to 0, stamps modifiedDate with the current time and creates empty email, phone and
 * address lists, so callers can append at once. addEmail appends an address to emails only when
 * StringUtils accepts it and no stored entry matches it. copy builds a new Contact, fills its key
 * through copyFrom, assigns the fields it names one by one and fills the fresh lists with copies
 * of each entry, while Date fields stay shared with the source.
 */
package activesync.contacts;

import app.util.StringUtils;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

public class Contact extends SyncRecord {

	public String fileAs;
	public String company;
	public String jobTitle;
	public String department;
	public Date birthday;
	public String restInitial;
	public String webPage;
	public String nickname;
	public String officeLocation;
	public String assistantName;
	public String managerName;
	public String customerId;
	public Date anniversary;
	public String colorPosition;
	public String lastRecordDate;
	public String cloudFlagA;
	public String cloudFlagB;
	public String purchaseDate;
	public String accountResetCount;
	public String talkPushCount;
	public String bulletinPushCount;
	public String todoPushCount;
	public String pictureUrl;

	// Device contacts, member profiles and registration
	public String firstName;
	public String middleName;
	public String lastName;
	public String phoneNumber;
	public String note;
	public String photo;
	public String photoUri;
	public String picture;
	public String organization;
	public String jobDescription;
	public String team;
	public String role;
	public String yomiFirstName;
	public String yomiLastName;
	public String yomiCompanyName;
	public String governmentId;
	public String accountName;
	public String mms;
	public String host;
	public String extraInfo;
	public String language;
	public String relationId;
	// set by member registration: a phone number was given (1), signed in through another service (1)
	public int phoneCheck;
	public int sexual;
	public int nMemberRole;
	public int countryCode;
	public int syncFlags;
	public int selectState;
	public int subscribeFlag;

	public String displayName;
	public String suffix;
	public String title;

	public int syncStatus;
	public int changeCount;
	public Date modifiedDate;
	public int version;
	public boolean deleted;
	public long uid;

	/**
	 * Email addresses reuse PhoneEntry: addEmail puts the address in value and the caller's type
	 * code in type, leaving label, flags and both ids at 0.
	 */
	public ArrayList<PhoneEntry> emails;
	public ArrayList<PostalAddress> addresses;
	public ArrayList<PhoneEntry> phones;

	public int priority;
	public int maritalStatus;
	public String spouse;

	// Member and recipient rows (FriendsTable, MemberWorkgroupDatabase, BulletinDatabase)
	public String fullName;
	public String nickName;
	public String email;
	public String emailAddress;
	public String friendId;
	public String result;
	public Date revision;
	public int status;
	public int imageSync;
	public int privilege;

	/**
	 * The lists are created here because addEmail and copy call size and add on them without
	 * checking for null.
	 */
	public Contact() {
		syncStatus = 0;
		changeCount = 0;
		modifiedDate = new Date();
		version = 0;
		deleted = false;
		uid = 0;

		emails = new ArrayList<PhoneEntry>();
		addresses = new ArrayList<PostalAddress>();
		phones = new ArrayList<PhoneEntry>();
	}

	/**
	 * Returns true only when s was appended. Blank or rejected text, or an address already stored,
	 * returns false and leaves emails untouched; adding the same valid address twice gives true,
	 * then false, with one entry kept.
	 */
	public boolean addEmail(String s, int nEmailType)
	{
		// isBlank runs first, so isValidEmail only sees non-blank text.
		if (StringUtils.isBlank(s) || !StringUtils.isValidEmail(s))
			return false;
		boolean bFound = false;
		for (int i = 0; i < this.emails.size(); i++) {
			if (StringUtils.isEqualOrBothEmpty(this.emails.get(i).value, s)) {
				bFound = true;
				break;
			}
		}
		if (!bFound) {
			PhoneEntry e = new PhoneEntry();
			e.value = s;
			e.type = nEmailType;
			this.emails.add(e);
		}
		return !bFound;
	}


	public Contact copy() {
		int i;
		Contact c = new Contact();
		// The copy keeps its own key object and has it filled through copyFrom instead of taking
		// this key's reference.
		c.m_key.copyFrom(this.m_key);
		c.nSyncType = this.nSyncType;
		c.fileAs = fileAs;
		c.company = company;
		c.jobTitle = jobTitle;
		c.department = department;
		c.birthday = birthday;
		c.restInitial = restInitial;
		c.webPage = webPage;
		c.nickname = nickname;
		c.officeLocation = officeLocation;
		c.assistantName = assistantName;
		c.managerName = managerName;
		c.customerId = customerId;

		// Each entry goes through its own copy() into the copy's fresh list, in the same order; a
		// PhoneEntry copy is a new object with the same six field values.
		for (i = 0; i < emails.size(); i++)
			c.emails.add(emails.get(i).copy());
		for (i = 0; i < phones.size(); i++)
			c.phones.add(phones.get(i).copy());
		for (i = 0; i < addresses.size(); i++)
			c.addresses.add(addresses.get(i).copy());

		c.anniversary = anniversary;
		c.colorPosition = colorPosition;
		c.lastRecordDate = lastRecordDate;
		c.cloudFlagA = cloudFlagA;
		c.cloudFlagB = cloudFlagB;
		c.purchaseDate = purchaseDate;
		c.subscribeFlag = subscribeFlag;
		c.accountResetCount = accountResetCount;
		c.talkPushCount = talkPushCount;
		c.bulletinPushCount = bulletinPushCount;
		c.todoPushCount = todoPushCount;
		c.pictureUrl = pictureUrl;

		c.displayName = displayName;
		c.suffix = suffix;
		c.title = title;

		c.syncStatus = syncStatus;
		c.changeCount = changeCount;
		// Replaces the construction time set by the new Contact, so the copy carries the source's
		// modification time; the Date object is shared, as are birthday, anniversary and revision.
		c.modifiedDate = modifiedDate;
		c.version = version;
		c.deleted = deleted;
		c.uid = uid;

		c.priority = priority;
		c.maritalStatus = maritalStatus;
		c.spouse = spouse;

		c.fullName = fullName;
		c.firstName = firstName;
		c.middleName = middleName;
		c.lastName = lastName;
		c.nickName = nickName;
		c.email = email;
		c.phoneNumber = phoneNumber;
		c.note = note;
		c.photo = photo;
		c.photoUri = photoUri;
		c.picture = picture;
		c.organization = organization;
		c.jobDescription = jobDescription;
		c.team = team;
		c.role = role;
		c.friendId = friendId;
		c.relationId = relationId;
		c.revision = revision;
		c.status = status;
		c.privilege = privilege;
		c.imageSync = imageSync;
		c.nMemberRole = nMemberRole;
		c.countryCode = countryCode;
		c.yomiFirstName = yomiFirstName;
		c.yomiLastName = yomiLastName;
		c.yomiCompanyName = yomiCompanyName;
		c.governmentId = governmentId;
		c.accountName = accountName;
		c.language = language;
		c.emailAddress = emailAddress;
		c.syncFlags = syncFlags;

		return c;
	}

}
