/*
 * Shows the device's contacts in a sectioned, indexed list so the user can invite some of them,
 * pick one, or open one. onCreate reads the TYPE extra bits and builds the adapter and index bar.
 * InviteTaskContacts then reads contacts off the main thread, drops those already in the workgroup
 * or friends table, and fills the adapter on the main thread. In check mode, taps toggle entries
 * in insertRecords and the menu action sends them through ContactsSyncer, whose messages reach
 * mAfterSync to count results and show a summary dialog.
 */
package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.file.LoadRequest;
import app.file.CellTemplate;
import app.file.ItemCallback;
import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.mail.activesync.Recipient;
import app.util.StringUtils;
import app.auth.ServiceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Contact.ContactViewer;
import net.velrirel.framework.Contact.ContactsHelper;
import net.velrirel.framework.bulletin.FriendsTable;
import net.velrirel.framework.bulletin.MemberWorkgroupDatabase;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.IndexBar;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.SectionListAdapter;
import net.velrirel.framework.items.ContactItem;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.framework.itemview.ContactItemView;
import net.velrirel.framework.itemview.SeparatorItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class InviteMember extends AppCompatActivity {
	private String m_szCollectionId;
	private static final int PICK_MEMBERS = 9;
	private static final int MENU_SAVE_ITEM = Menu.FIRST;
	/**
	 * Section header characters; the same string is given to SectionListAdapter and IndexBar, so a
	 * tap on the index bar lines up with the list's sections.
	 */
	private static String SECTIONS = "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎA#";
	private ItemCallback callback;

	/**
	 * Backing list handed to SectionListAdapter in onCreate; items reach it only through the
	 * adapter's addItem and clear.
	 */
	private List<CellTemplate> arItem;

	SectionListAdapter contactAdapter;
	private List<String> cmds;
	private ContactItem selectItem;
	private View selectView;
	/**
	 * Stays View.GONE unless the TYPE extra has bit 8. It is passed to every ContactItem as its
	 * check-box visibility and also serves as the check-mode flag for clicks and the options menu.
	 */
	private int nCheckVisible = View.GONE;
	/**
	 * Bit set from the TYPE extra: 0x10 selects the workgroup member list over the friends list, 8
	 * turns on multi-select inviting, and 4 returns one picked email to the caller.
	 */
	private int nIntentType = 0;

	private boolean bInternal = true;
	private ProgressDialog waitDialog;
	private RestProgressBar mActivity;

	private SyncAction m_nDataSync = SyncAction.SYNC_EXISTS;
	private long nRecordSyncKey = 0;

	/**
	 * Contacts checked for inviting, at most one per serverId; addMemberRecord maintains it and
	 * InviteMemberSync sends it.
	 */
	private ArrayList<SyncRecord> insertRecords;
	private ContactsSyncer restContact;
	/**
	 * Both counters are reset in InviteMembers and incremented by mAfterSync for each created
	 * record, then read by resultMessage.
	 */
	private int m_nCount;
	private int m_nRetryCount;
	private TimerTask onTask;
	
	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return onListItemLongClick((ListView) parent, view, position, id);

		}
	};

	/**
	 * Receives ContactsSyncer progress. what 1 shows the progress bar, 2 reports one record, 0
	 * ends with the invited count, and a negative value ends with -1; any other code is ignored.
	 */
	Handler mAfterSync = new Handler() {
		public void handleMessage(Message msg) {
			SyncRecord pRecord;
			int key;
			int nCallResult = -1;
			int result, index;

			switch (msg.what) {
			case 0:
				mActivity.setVisibility(View.INVISIBLE);
				// The number of invitations counted by case 2 becomes the result, so a run where
				// every record failed reports 0 and takes the failure dialog.
				nCallResult = m_nCount;
				break;
			case 1:
				mActivity.setVisibility(View.VISIBLE);
				return;
			case 2:	/// 레코드별 처리 결과
				if(msg.arg1 == SyncAction.SYNC_CREATE.ordinal()) {
					pRecord = (SyncRecord)msg.obj;
					// Only key types 1 and 16 are counted; records of any other type leave both
					// counters unchanged.
					key = pRecord.m_key.type;
					if(key == 1) m_nCount++;	///// 초대된 동료
					else if(key == 16) m_nRetryCount++;	///// 초대 재시도한 동료

					return;
				}
				return;
			default:
				// Negative codes fall through with nCallResult still -1, so the run ends in the
				// failure dialog unless retries were counted.
				if (msg.what < 0)
					break;
				return;
			}
			
			// The bar may already be hidden by case 0, so it is only hidden here when still
			// visible.
			if (mActivity.getVisibility() == View.VISIBLE)
				mActivity.setVisibility(View.INVISIBLE);

			resultMessage(nCallResult);
		}
	};

	/**
	 * Posted to after the list is filled or when there are no contacts. It hides the progress bar
	 * and refreshes the adapter, so it needs contactAdapter and mActivity set up in onCreate
	 * first.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mActivity.setVisibility(View.INVISIBLE);
			contactAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Notification is on while clearing so the view drops its rows at once, then turned off so
	 * later batches of addItem calls refresh only on an explicit notifyDataSetChanged.
	 */
	private void ClearList() {
		contactAdapter.setNotifyOnChange(true);
		contactAdapter.clear();
		contactAdapter.setNotifyOnChange(false);
	}

	// 지사화 동료 표시
	private void InviteMemberList(String szDomain) {
		ContactsHelper helper = new ContactsHelper();
		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();

		ArrayList<SyncRecord> contacts = helper.GetContacts(getContentResolver(), false);
		// GetContacts gives null when the device holds no contacts; the list then stays empty.
		if (contacts == null) {
			mHandler.obtainMessage(1).sendToTarget();
			return;
		}
		// Each member with a non-empty first email is matched against every device contact. A
		// contact is dropped if any of its emails lacks szDomain or equals that member's email.
		MemberWorkgroupDatabase mMembers = app.workgroupTable;

		if (mMembers != null) {
			ArrayList<Contact> members = mMembers.GetMembersList();
			if (members != null && members.size() > 0) {
				int i, j;
				String szFriend;
				Contact item;
				for (Contact candidate : members) {
					szFriend = null;
					if (candidate.emails.size() > 0)
						szFriend = candidate.emails.get(0).value;
					if (StringUtils.isEmpty(szFriend))
						continue;

					// Walking from the end keeps the indices of contacts not yet visited valid
					// after a remove.
					for (i = contacts.size() - 1; i >= 0; i--) {
						item = (Contact) contacts.get(i);
						int nIndex = -1;
						if (item.emails.size() > 0) {
							for (j = 0; j < item.emails.size(); j++) {
								// Example with szDomain "corp" and a member email a@corp: a
								// contact holding only b@corp is kept, while one holding a@corp,
								// or one holding x@mail, is removed.
								if (!item.emails.get(j).value.contains(szDomain)
										|| item.emails.get(j).value.compareTo(szFriend) == 0) {
									nIndex = i;
									break;
								}
							}
						}

						if (nIndex >= 0)
							contacts.remove(nIndex);
					}
				}

			}
		}

		// The list fills on the main thread, where the list view reads the adapter, and is
		// notified in the same step; mHandler then hides the progress bar.
		runOnUiThread(new Runnable() {
			public void run() {
				contactAdapter.setNotifyOnChange(false);

				for (SyncRecord contact : contacts) {
					contactAdd((Contact)contact, false);
				}

				contactAdapter.notifyDataSetChanged();
				mHandler.obtainMessage(1).sendToTarget();
			}
		});
	}
	
	/**
	 * Same flow as InviteMemberList, but it only removes contacts that share an email with a saved
	 * friend; there is no domain test.
	 */
	private void InviteFriendsList() {
		ContactsHelper helper = new ContactsHelper();
		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();

		ArrayList<SyncRecord> contacts = helper.GetContacts(getContentResolver(), false);
		if (contacts == null) {
			mHandler.obtainMessage(1).sendToTarget();
			return;
		}
		FriendsTable mFriends = app.friendsTable;

		if (mFriends != null) {
			ArrayList<Contact> friends = mFriends.GetFriendsList();
			if (friends != null && friends.size() > 0) {
				int i, j;
				String szFriend;
				Contact item;
				for (Contact candidate : friends) {
					szFriend = null;
					if (candidate.emails.size() > 0)
						szFriend = candidate.emails.get(0).value;
					if (StringUtils.isEmpty(szFriend))
						continue;

					for (i = contacts.size() - 1; i >= 0; i--) {
						item = (Contact) contacts.get(i);
						int nIndex = -1;
						if (item.emails.size() > 0) {
							for (j = 0; j < item.emails.size(); j++) {
								if (item.emails.get(j).value.compareTo(szFriend) == 0) {
									nIndex = i;
									break;
								}
							}
						}

						if (nIndex >= 0)
							contacts.remove(nIndex);
					}
				}

			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				contactAdapter.setNotifyOnChange(false);

				for (SyncRecord contact : contacts) {
					contactAdd((Contact)contact, false);
				}

				contactAdapter.notifyDataSetChanged();

				mHandler.obtainMessage(1).sendToTarget();
			}
		});
	}


	/**
	 * Asks for confirmation before sending the checked contacts; with none checked it only shows a
	 * notice, and the cancel button does nothing.
	 */
	private void InviteMemberSync() {
		if (insertRecords.size() > 0) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.MSG_INVITE_MEMBER_REQUEST))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InviteMembers(insertRecords);
					}
				})
				.setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.MSG_INVITE_MEMBER_NONE))
				.setPositiveButton(getString(R.string.confirm_title), null)
				.show();
		}
	}

	/**
	 * Each call builds a new ContactsSyncer bound to mAfterSync and points it at the "Invite"
	 * service settings, so all progress and results arrive through that handler.
	 */
	private void InviteMembers(ArrayList<SyncRecord> insertRecords) {
		restContact = new ContactsSyncer(mAfterSync);

		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
		ServiceSettings server = app.GetServiceLoginInfo("Invite", false);
		server.serviceKey = "Invite";

		restContact.SetConnectPoint(server);

		// Reset before InsertRecords starts so the per-record messages count only this run.
		m_nCount = 0;
		m_nRetryCount = 0;

		restContact.InsertRecords(insertRecords);
	}

	private void InviteTaskContacts() {
		mActivity.setVisibility(View.VISIBLE);

		onTask = new TimerTask() {
			public void run() {
				GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
				// Bit 0x10 picks the member list filtered by the application's domain; any other
				// TYPE shows the friends list.
				if((nIntentType & 0x10) == 0x10) {
					InviteMemberList(app.m_szDomain);
				} else
					InviteFriendsList();
			}
		};

		// Reads the contacts on a Timer thread after 100 ms rather than blocking onCreate while
		// they are read; the list itself fills on the main thread.
		new Timer().schedule(onTask, 100);
	}

	/**
	 * Builds one list row from a contact, using its first phone and first email. The first email
	 * also overwrites the contact's serverId, which then keys the photo URL, the cached photo file
	 * "Photo/<id>", the ID extra and the dedup in addMemberRecord.
	 */
	private void contactAdd(Contact contact, boolean bFinish) {
		String szTitle = contact.fullName;
		String szPhone = null;
		String szEmail = null;
		if (contact.phones.size() > 0)
			szPhone = contact.phones.get(0).value;
		if (contact.emails.size() > 0) {
			szEmail = contact.emails.get(0).value;
			contact.m_key.serverId = szEmail;
		}

		String szId = contact.m_key.serverId;

////////////// 이미지 가져오기
		String szImage = UrlBuilder.getPhotoUrl(szId, contact.imageSync, "Invite", bInternal, getBaseContext());

		LoadRequest request = new LoadRequest(szImage, GlobalVelrirel.getStorageFilename(String.format("%s/%s", "Photo", szId)),
				contact.imageSync, null, getBaseContext(), R.drawable.user, false);
		ContactItem item = new ContactItem(szTitle, szPhone, szEmail, nCheckVisible, false, request);

		item.enabled = true;
		item.setBridge(callback);
		item.setTag(contact);
		// The adapter chooses the section from the title's first character; bFinish is passed
		// through to that lookup.
		int nIndex = contactAdapter.getSection(szTitle, bFinish);
		contactAdapter.addItem(item, nIndex);
	}

	/**
	 * Rewrites the text of the row last selected by a click or long click and, when that row's
	 * view is known, rebinds the view so the change shows without refreshing the whole list.
	 */
	private void contactModify(Contact contact) {
		String szTitle = contact.fullName;
		String szPhone = null;
		String szEmail = null;
		if (contact.phones.size() > 0)
			szPhone = contact.phones.get(0).value;
		if (contact.emails.size() > 0)
			szEmail = contact.emails.get(0).value;

		if (selectItem != null) {
			selectItem.text = szTitle;
			selectItem.subtitle = szPhone;
			selectItem.subtitle2 = szEmail;

			if (selectView != null) {
				ContactItemView itemView = (ContactItemView) selectView;
				itemView.setObject(selectItem);
			}

		}
	}

	/**
	 * In email pick mode the choice goes back to the caller; otherwise it opens ContactViewer for
	 * the contact's serverId and waits for a PICK_MEMBERS result.
	 */
	private void contactViewer(ContactItem item) {
		// Email pick mode hands the chosen recipient back through CommonVariables.RestDataSync
		// plus the contact id, then closes with RESULT_OK.
		if((nIntentType & 4) != 0) {
			Recipient recipient = new Recipient();
			recipient.emailAddress = item.subtitle2;
			recipient.displayName = item.text;

			Intent intent = new Intent();
			GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
			CommonVariables.RestDataSync.SetObject(ContactField.EMAIL, SyncAction.SYNC_EXISTS, recipient);

			intent.putExtra("ID", ((Contact)item.getTag()).m_key.serverId);
			setResult(RESULT_OK, intent);
			finish();
		} else {
	
			Intent intent = new Intent(this, ContactViewer.class);
			intent.putExtra(GlobalVelrirel.actionBarTitleKey, item.text);
			intent.putExtra("ID", ((Contact)item.getTag()).m_key.serverId);
			
			intent.putExtra("Inbox", m_szCollectionId);
			
			if((nIntentType & 4) != 0)	////// Email 목록에서 선택해서 사용할 경우
				intent.putExtra("TYPE", 0x204);
			
			startActivityForResult(intent, PICK_MEMBERS);
		}
	}

	private void longClickAction(int nMenuIndex) {
		if (cmds.size() <= nMenuIndex)
			return;

		String szCmd = cmds.get(nMenuIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from ContactViewer is passed on with the same data URI, and this screen
		// closes; other results leave it open.
		if (requestCode == PICK_MEMBERS) {	/// 피요청자 선택
			if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.setData(data.getData());
                setResult(RESULT_OK, intent);
                finish();
			}
		}
	}

	// / Activity Life Cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When recreated from saved state while the application has not finished loading, the
		// screen closes at once instead of building the list.
		if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}

		setContentView(R.layout.with_contact_list_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
////////// 내부 사용자 여부 (기본값 true)
		bInternal = getIntent().getBooleanExtra("INTERNAL", true);

		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.MSG_PROGRESS_WAIT));
		waitDialog.setCancelable(false);
		
		mActivity = (RestProgressBar) findViewById(R.id.progress);
		arItem = new ArrayList<CellTemplate>();
		insertRecords = new ArrayList<SyncRecord>();

		// The adapter is set up before InviteTaskContacts runs, because the background task and
		// its main-thread fill both use it.
		contactAdapter = new SectionListAdapter(this, arItem, SECTIONS, false);

		ListView contact_list = (ListView) findViewById(R.id.list);
		contact_list.setAdapter(contactAdapter);
		contact_list.setOnItemClickListener(mOnClickListener);
		contact_list.setOnItemLongClickListener(mOnLongClickListener);
		contact_list.setCacheColorHint(0);
		
		IndexBar mBar = (IndexBar) findViewById(R.id.indexbar);
		mBar.setListView(contact_list);
		mBar.setIndex(SECTIONS);

		callback = new ItemCallback() {
			
			@Override
			public void selectView(View v, int radiokit) {

			}

			@Override
			public void selectView(View v) {
			    ImageView img = (ImageView)v;
			}

			@Override
			public boolean IsLastItem(CellTemplate cell) {
				return false;
			}

			@Override
			public void setChecked(CellTemplate cell, boolean checked) {

			}
		};

		nIntentType = getIntent().getIntExtra("TYPE", 0);	/// (16) 지사화 사용자 추가, (8) 피초대자 선택, (4) Email 선택
		// Check mode shows a check box on every row and adds the save action to the menu.
		if((nIntentType & 8) != 0)	nCheckVisible = View.VISIBLE;
				
		GlobalVelrirel app = (GlobalVelrirel) getApplicationContext();
		String szTitle = getString((nIntentType & 0x10) == 0x10 ?  R.string.INVITE_MEMBER_TITLE : R.string.INVITE_FRIENDS_TITLE);
		getSupportActionBar().setTitle(szTitle);
		
		InviteTaskContacts();
	}
	
	///// Activity Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Outside check mode no menu item is added, but true is still returned so the menu stays
		// enabled.
		if(nCheckVisible != View.VISIBLE) return true;

		MenuItem menuItem;

		menuItem = menu.add(0, MENU_SAVE_ITEM, 0, "Check");
		menuItem.setIcon(R.drawable.ic_menu_ok);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 13:
			return true;
		case MENU_SAVE_ITEM:
			// Sends the checked contacts only in check mode; the menu item is not added in any
			// other mode.
			if((nIntentType & 8) != 0)	{		/// 선택한 동료 초대
				InviteMemberSync();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Section separator rows are skipped. In check mode a tap toggles the row's check and syncs
	 * insertRecords with the new state; otherwise the row is remembered for contactModify and
	 * shown through contactViewer.
	 */
	protected void onListItemClick(ListView listView, View clickView, int position, long id) {
		if (clickView instanceof SeparatorItemView)
			return;

		ContactItem item = (ContactItem) listView.getAdapter().getItem(position);
		
		if(nCheckVisible == View.VISIBLE) {

			// setCheck updates the item first, so item.check already holds the new state when
			// addMemberRecord reads it.
			ContactItemView itemView = (ContactItemView) clickView;
			itemView.setCheck();
			addMemberRecord((Contact)item.getTag(), item.check);
			return;
		}

		selectItem = (ContactItem) listView.getAdapter().getItem(position);
		selectView = clickView;

		contactViewer(selectItem);
	}

	/**
	 * Chooses the summary dialog: failure when nothing was invited and nothing retried, otherwise
	 * completion with the retry count appended when there is one.
	 */
	private void resultMessage(int nCallResult) {
		AlertDialog.Builder alert = null;

		// Example: 3 invited and 1 retried gives the completion text followed by the retry label
		// and "(1)"; 0 invited and 0 retried gives the failure dialog.
		if (nCallResult <= 0 && m_nRetryCount <= 0) {
			alert = new AlertDialog.Builder(this).setTitle(getString(R.string.confirm_title))
				.setMessage(getString(R.string.MSG_INVITE_MEMBER_FAILED))
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			alert.show();
		} else {
			String szMsg = getString(R.string.MSG_INVITE_MEMBER_COMPLETE);

			if (m_nRetryCount > 0)
				szMsg += String.format(" %s(%d)", getString(R.string.MSG_INVITE_MEMBER_RETRY_INCLUDE), m_nRetryCount);

			alert = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_title))
				.setMessage(szMsg)
				.setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                // Confirming the completion dialog closes the screen; cancel keeps it
		                // open.
		                finish();
					}
				}).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			alert.show();
	
		}
	}

	// / Context Menu
	protected boolean onListItemLongClick(ListView listView, View clickView, int position, long id) {

		// The pressed row is remembered, and a dialog offers three commands whose index goes to
		// longClickAction; cmds is rebuilt on every long press.
		selectItem = (ContactItem) listView.getAdapter().getItem(position);
		selectView = clickView;

		cmds = new ArrayList<String>();
		cmds.add(getString(R.string.RECORD_GROUP));
		cmds.add(getString(R.string.RECORD_MODIFY));
		cmds.add(getString(R.string.RECORD_DELETE));

		new AlertDialog.Builder(this).setTitle(selectItem.text)
				.setItems(cmds.toArray(new String[cmds.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						longClickAction(which);
					}
				})
				.setNegativeButton(getString(R.string.CANCEL_BUTTON), null).show();

		return true;
	}

	/**
	 * Contacts without a serverId are never queued. Presence is tested by serverId, so a contact
	 * with the same id already queued is not added again.
	 */
	private void addMemberRecord(Contact record, boolean bCheck) {
		if(StringUtils.isNull(record.m_key.serverId))	return;

		boolean bFound = false;
		for(SyncRecord item : insertRecords) {
			if(item.m_key.serverId.compareTo(record.m_key.serverId) == 0) {
				bFound = true;
				break;
			}
		}

		// Adds only when newly checked and absent, and removes only when unchecked and present; a
		// repeated state changes nothing.
		if(bCheck && !bFound) insertRecords.add(record);
		else if(!bCheck && bFound) insertRecords.remove(record);
	}
}
