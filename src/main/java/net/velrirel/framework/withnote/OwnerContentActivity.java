/*
 * Hosts an OwnerBulletinFragment that shows and edits one contact record, and runs an in-app
 * subscription prompt drawn as an overlay ("toast") layout. onCreate builds the toolbar, the
 * fragment, the overlay buttons and the BillingProcessor in that order, then sets the fragment's
 * record a moment later through setDisplay. The fragment reports service events through
 * restInterface, which reloads content, opens the login confirm page or shows the subscription
 * prompt. readyToPurchase is shared by the billing callbacks, the overlay buttons, subscribeAction
 * and setSubscribe. Back and Up both go through finishAndCheck, which passes a changed record to
 * the caller through CommonVariables.RestDataSync.
 */
package net.velrirel.framework.withnote;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;

import app.util.DateUtil;
import app.util.SyncAction;
import app.util.SyncListener;
import app.util.SyncRecord;
import activesync.contacts.Contact;
import app.service.contact.FolderType;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Register.RegisterConfirmPage;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.LoginActivity;
import net.velrirel.story.recorder.R;

public class OwnerContentActivity extends AppCompatActivity
{
	private OwnerBulletinFragment		channelFragment;

	private Menu _menu;
	private FrameLayout			toastLayout;
	private TextView			messageView;
	private Button				confirmButton;
	private Button				subscribeButton;
	private Button				afterSubscribeButton;
	private ImageView			cancelImage;
	/**
	 * Holds one of ERROR, NOT_READY, READY or SUBSCRIBED. It stays NOT_READY until a billing
	 * callback or refreshBillingSubscribe sets it.
	 */
	private int					readyToPurchase = NOT_READY;
	
	/**
	 * The codes are ordered so that a positive value (READY or SUBSCRIBED) means billing can be
	 * used; setSubscribe tests readyToPurchase > 0.
	 */
	private static int			ERROR = -1;
	private static int			NOT_READY = 0;
	private static int			READY = 1;
	private static int			SUBSCRIBED = 2;
	/**
	 * Used two ways: as the day count the "subscribe later" button passes to closeToastView, and
	 * times 6 (30 days) as the first grace period in toastContent.
	 */
	private static int			TOAST_INVOKE_DAYS	= 5;
	
	private BillingProcessor					billingProcess;
	private static final String PRODUCT_ID = "net.velrirel.story.recorder.share";
	private static final String SUBSCRIPTION_ID = "net.velrirel.story.recorder.share";

	public static final int		CREATE_CONTENT 		= 9;
	/**
	 * A RESULT_OK for this request code makes onActivityResult query ownership again through
	 * refreshBillingSubscribe.
	 */
	private static final int    PURCHASE_FLOW_REQUEST_CODE = 32459;
	/**
	 * Passing INDEXPAGE_HOME (0) to closeToastView only hides the overlay, because a recharge of 0
	 * skips the date extension.
	 */
	public final static int		INDEXPAGE_HOME		= 0;
	public final static int 	PICK_MEMBERS 		= 1;
	
	final public static String EXTRA_POSITION = "position";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A restore with the application's shared data not yet loaded would leave RestDataSync and
		// the auth record empty, so the activity closes instead of drawing.
		if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded)
		{
			finish();
			return ;
	    }
		
		setContentView(R.layout.with_coordinator_frame_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// contentInitial must run first, because the overlay buttons and the billing callbacks use
		// channelFragment. setDisplay is then posted 100 ms later, after the asynchronously
		// committed fragment transaction has had a chance to run.
		contentInitial();
		InAppInitial();

		setBillingProcess();

		(new Handler()).postDelayed(new Runnable() {public void run() { setDisplay(); }}, 100);
	}

	/**
	 * Chooses the record to show. The pending contact in RestDataSync is used first. An "ID"
	 * intent extra overrides it with a new Contact that holds only serverId and fullName. If
	 * neither gives a record, the user's own auth record is used. The store is cleared at the end.
	 */
	private void setDisplay()
	{
		channelFragment.setRefreshing(true);
		// get the local records
		CommonVariables applicationContext = (CommonVariables) getApplicationContext();

		Contact localRecord = (Contact) CommonVariables.RestDataSync.GetRecord(FolderType.CONTACTS_FOLDER);
		// Example: an intent with ID "a1" and Name "Ann" gives a Contact with serverId "a1",
		// fullName "Ann", and every other field left at the Contact constructor's defaults.
		if(getIntent().getStringExtra("ID") != null)
		{
			localRecord = new Contact();
			localRecord.m_key.serverId = getIntent().getStringExtra("ID");
			localRecord.fullName = getIntent().getStringExtra("Name");
		}
				
		if(localRecord != null)
		{
			Log.d(".....", String.format("..NICKNAME : %s %s", localRecord.nickname, localRecord.m_key.serverId));
			channelFragment.setAuthRecord(localRecord.copy());
			Log.d(".....", String.format("1NICKNAME : %s %s", localRecord.nickname, localRecord.m_key.serverId));
		}
		else
		{
			Contact tempRecord = ((CommonVariables) getApplicationContext()).getAuthRecord().toSyncItem();
			Log.d(".....", String.format("1NICKNAME :.. (%s) %s", tempRecord.nickname, tempRecord.m_key.serverId));							
			channelFragment.setAuthRecord(tempRecord);
		}

		applicationContext = (CommonVariables) getApplicationContext();
		// Clearing after the read leaves the store empty, so a later finishAndCheck writes the
		// only record the caller will find.
		CommonVariables.RestDataSync.Clear();
	}
	
	/**
	 * Runs for both Back and Up. A record whose action is anything other than SYNC_EXISTS is
	 * stored under CONTACTS_FOLDER and RESULT_OK is set. Otherwise no result is set, so the caller
	 * gets the default canceled result.
	 */
	private void finishAndCheck()
	{
		Contact localContactRecord = channelFragment.getRecord();
		if(localContactRecord != null)
		{
			SyncAction datasync = channelFragment.getDataSync();
			if(datasync != SyncAction.SYNC_EXISTS)
			{
				CommonVariables applicationContext = (CommonVariables) getApplicationContext();
				CommonVariables.RestDataSync.SetSyncRecord(FolderType.CONTACTS_FOLDER, datasync, localContactRecord);
				setResult(RESULT_OK, null);
			}
			Log.d("......", String.format("RESULT DATASYNC : %d", datasync.ordinal()));
		}
		OwnerContentActivity.this.finish();
	}
	
	private void contentInitial()
	{
		channelFragment = new OwnerBulletinFragment();
		// Handing restInterface to the fragment routes the fragment's service callbacks into this
		// activity.
		channelFragment.setBundle(0, restInterface);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();            //   Begin Fragment transactions..

		ft.replace(R.id.content_frame, channelFragment);
 
		ft.commit();   
	}

	/**
	 * Only RESULT_OK results are handled here; every other result code is passed to super. Request
	 * codes 1, 21 (createContent) and 23 refresh the fragment. Code 4096 returns from agentLogin,
	 * and the purchase code re-reads the subscription.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
	{
		Log.d("********", String.format("**...onActivityResult GENERAL %d %d -> %d %d %d %d (%d)", resultCode, 23, RESULT_OK, requestCode, 5, 7, 100));

		if (resultCode == RESULT_OK)
		{
			Log.d("...........", String.format("SHARED SYNC_EXISTS : (%d) %d", requestCode, 23));

			if (requestCode == PICK_MEMBERS || requestCode == 21 || requestCode == 23 )
			{
				channelFragment.activityResult();
			}
			else if (requestCode == 4096)
			{
				// A missing extra defaults to 0, which counts as success.
				int result = data.getIntExtra("ResultStatus", 0);
				
				Log.d("........", String.format("WithServiceType.ONLINE : %d", result));
				if( result > 0)
				{
					ErrorLoginInit(result);
				}
				else
				{
					GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
					// Replays the status the service would send for request 4. If online,
					// connectStatus(0, 4) calls resetContentLoad(true); if offline, (-1, 4) calls
					// resetContentLoad(false).
					restInterface.connectStatus( applicationContext.IsOnline() ? 0 : -1, 4);
				}
			}
			else if( requestCode == PURCHASE_FLOW_REQUEST_CODE)
			{
				refreshBillingSubscribe();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is kept so that resetContentLoad can toggle item 0 later. Item 0 is Create, the
		// only item added here.
		_menu = menu;
		menu.add(0, CREATE_CONTENT, 0, "Create").setIcon(R.drawable.gd_action_bar_plus)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
		
		if (!applicationContext.IsOnline())
		{
			MenuItem editItem = _menu.getItem(0);
			if( editItem != null ) editItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case (CREATE_CONTENT) :
				createContent();
				return true;
			// Up is treated the same as Back, so the record is saved in both cases.
			case android.R.id.home:
				finishAndCheck();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
	
	private void createContent()
	{
		Intent intent = new Intent(this, CloudboardContentEditor.class);
		startActivityForResult(intent, 21);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back is consumed so that finishAndCheck can set the result before finishing.
	    if ((keyCode == KeyEvent.KEYCODE_BACK))
	    {
			finishAndCheck();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// callback from the service
	SyncListener restInterface = new SyncListener()
	{
		@Override
		public void ResponseRecord(SyncRecord record, int datasync)
		{
			// get information from the service messages
			if(record != null)
			{
				SyncAction.SYNC_DELETE.ordinal();
			}
			else if( datasync == 0 )
			{
				// A null record with datasync 0 is taken as a request to show the subscription
				// prompt; the returned state is ignored.
				subscribeAction();
			}
		}

		// Status 0 and -1 reload content only when serviceRequest is 4. Status 3 with a positive
		// serviceRequest opens the login confirm page. All other codes are ignored.
		@Override
		public void connectStatus(int statuscode, int serviceRequest)
		{
			switch (statuscode)
			{
				case 0 :
					if( serviceRequest == 4 )
					{
						resetContentLoad(true);
					}
					break;

				case -1 :
					if( serviceRequest == 4 )
					{
						resetContentLoad(false);
					}
					break;

				case 3 :
					Log.d("........", String.format("agentLogin: %d %d", statuscode, serviceRequest));
					if (serviceRequest > 0) {
						agentLogin(serviceRequest);
					}

					break;

			}
		}
	};

	/**
	 * Refreshes the fragment with the current auth record, reloads it, updates the prompt, and
	 * shows or hides Create to match the online flag.
	 */
	private void resetContentLoad(boolean online)
	{
		CommonVariables applicationContext = (CommonVariables) getApplicationContext();
		channelFragment.setAuthRecord(applicationContext.getAuthRecord().toSyncItem());
	
		channelFragment.resetContentLoad(online, false);

		toastContent(online);
		
		MenuItem editItem = _menu.getItem(0);
		if( editItem != null ) editItem.setVisible(online);
	}

	private void agentLogin(int serviceRequest)
	{
		Log.d("...........", String.format("...agentLogin... %d", serviceRequest));

		Intent intent = new Intent(this, RegisterConfirmPage.class);
		// The confirm page gets serviceRequest as "Type", and its result comes back under request
		// code 4096.
		intent.putExtra("Type", serviceRequest);

		startActivityForResult(intent, 4096);
	}

	/**
	 * recharge is a number of days. purchaseDate moves to LOADED_AT plus recharge only when the
	 * app is online, the auth revision is set, more than 90 days have passed since that revision,
	 * and purchaseDate already exists. The overlay is always hidden.
	 */
	public void closeToastView(final int recharge)
	{
		if( recharge > 0)
		{
			GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();
			if( applicationContext.IsOnline())
			{
				Date dateLast = applicationContext.getAuthRecord().revision;
				if( dateLast != null )
				{
					long lastday = DateUtil.dayNumber(DateUtil.LOADED_AT);
					long productDuration = DateUtil.dayNumber(dateLast) + 90;		// 3 months
					// Example: revision on day 100 gives productDuration 190. If LOADED_AT is day
					// 200, then 200 > 190, so with recharge 5 purchaseDate becomes LOADED_AT + 5
					// days and is saved under the "PurcharseDate" key as spelled.
					if( lastday > productDuration && applicationContext.purchaseDate != null)
					{
						applicationContext.purchaseDate = DateUtil.addDays(DateUtil.LOADED_AT, recharge);
						applicationContext.SetStorageEditLong("PurcharseDate", applicationContext.purchaseDate.getTime());
					}
				}
			}
		}

		toastLayout.setVisibility(View.INVISIBLE);

	}

	/**
	 * Offline hides both the subscribe icon and the overlay. Online, the overlay's visibility is
	 * set 500 ms later from bToastAction.
	 */
	private void toastContent(boolean online)
	{
		if(!online)
		{
			channelFragment.getSubscribeIcon().setVisibility(View.INVISIBLE);
			toastLayout.setVisibility(View.INVISIBLE);
			return ;
		}
		
		GlobalVelrirel applicationContext = (GlobalVelrirel) getApplicationContext();

		Date dateFrom = applicationContext.purchaseDate;
		final boolean bToastAction;
		// First run: no purchaseDate yet, so it is set to LOADED_AT + 30 days and saved, and no
		// prompt is shown this time.
		if( dateFrom == null)
		{
			dateFrom = DateUtil.addDays(DateUtil.LOADED_AT, TOAST_INVOKE_DAYS*6);
			applicationContext.purchaseDate = dateFrom;	
			applicationContext.SetStorageEditLong("PurcharseDate", applicationContext.purchaseDate.getTime());
			bToastAction = false;
		}
		else
		{
			// The threshold is the later of revision + 90 days and purchaseDate, or just
			// purchaseDate when there is no revision. Example: revision + 90 is day 300 and
			// purchaseDate is day 310, so the threshold is 310. LOADED_AT day 311 shows the
			// prompt; day 310 does not, because the test is strictly greater.
			dateFrom = (applicationContext.getAuthRecord().revision != null ? DateUtil.addDays(applicationContext.getAuthRecord().revision, 90) : applicationContext.purchaseDate);
			if(  applicationContext.purchaseDate != null && dateFrom.getTime() <= applicationContext.purchaseDate.getTime() )
				dateFrom = applicationContext.purchaseDate;
			bToastAction = ( DateUtil.dayNumber(DateUtil.LOADED_AT) > DateUtil.dayNumber(dateFrom) );
		}
		
		Log.d(".........", String.format("TOAST PURCHASE : %s %s", applicationContext.purchaseDate, applicationContext.getAuthRecord().revision));
		(new Handler()).postDelayed(new Runnable() {public void run() { toastLayout.setVisibility(bToastAction ? View.VISIBLE : View.INVISIBLE); }}, 500);
	
	}

	/**
	 * Finds the overlay views and wires their buttons. Confirm starts hidden. Subscribe hides the
	 * overlay and starts the subscription flow. Later adds TOAST_INVOKE_DAYS.
	 */
	private void InAppInitial()
	{
		toastLayout = (FrameLayout)findViewById(R.id.toast_layout);
		messageView = (TextView)findViewById(R.id.messageTextView);
		messageView.setText(getString(R.string.MSG_INAPP_REQUEST_MESSAGE));
		
		confirmButton = (Button)findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View mView)
			{
				closeToastView(OwnerContentActivity.INDEXPAGE_HOME);
			}
		});
		confirmButton.setVisibility(View.GONE);
		
		subscribeButton = (Button)findViewById(R.id.subscribeButton);
		subscribeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View mView)
			{
				closeToastView(INDEXPAGE_HOME);
				billingProcess.subscribe(channelFragment.getActivity(), SUBSCRIPTION_ID);
			}
		});
		
		afterSubscribeButton = (Button)findViewById(R.id.afterSubscribeButton);
		afterSubscribeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View mView)
			{
				closeToastView(TOAST_INVOKE_DAYS);
			}
		});
		
		cancelImage = (ImageView)findViewById(R.id.cancel_icon);
		cancelImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View mView)
			{
				// Cancel passes 0 when READY, which only hides the overlay; in any other state it
				// passes 1, which can push purchaseDate one day past LOADED_AT.
				closeToastView(readyToPurchase == READY ? 0 : 1);
			}
		});
		
		// With no billing service the state becomes ERROR, which sends subscribeAction to its
		// final branch.
		if (!BillingProcessor.isIabServiceAvailable(this))
		{
			readyToPurchase = ERROR;
		}
	}

	private void showToast(String message)
	{
		Context context = this;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}
	
	// sets up the billing client and tracks the subscription state
	private void setBillingProcess()
	{

		BillingProcessor.isIabServiceAvailable(this);

		// Each callback updates readyToPurchase and then calls setSubscribe, so the fragment's
		// subscribe icon follows the billing state.
		billingProcess = new BillingProcessor(this, LICENSE_KEY, PRODUCT_ID, new BillingProcessor.IBillingHandler()
		{
			@Override
			public void onProductPurchased(String productId, TransactionDetails details)
			{
				Log.d("...........", String.format("setBillingProcess onProductPurchased : %s", productId));

				showToast("onProductPurchased: " + productId);
				
				setSubscribe();

			}

			@Override
			public void onPurchaseHistoryRestored()
			{
				Log.d("...........", String.format("setBillingProcess onPurchaseHistoryRestored : %d", readyToPurchase));
			}

			@Override
			public void onBillingError(int errorCode, Throwable error)
			{
				Log.d("...........", String.format("setBillingProcess onBillingError : %s", Integer.toString(errorCode)));

				showToast("onBillingError: " + Integer.toString(errorCode));
				// ERROR is not positive, so setSubscribe hides the icon.
				readyToPurchase = ERROR;
				setSubscribe();
			}

			@Override
			public void onBillingInitialized()
			{
				// SUBSCRIBED only when loading owned purchases succeeds and SUBSCRIPTION_ID is
				// owned; a failed load also gives READY.
				readyToPurchase = billingProcess.loadOwnedPurchasesFromGoogle() && billingProcess.isSubscribed(SUBSCRIPTION_ID) ? SUBSCRIBED : READY;

				Log.d("...........", String.format("setBillingProcess onBillingInitialized : %d", readyToPurchase));

				setSubscribe();
			}
        });
	}
	
	/**
	 * When READY: offline shows a sign-in message; a visible overlay is hidden after 250 ms, so
	 * repeated calls toggle it; a hidden overlay is set up with Subscribe and Later, confirm and
	 * cancel hidden, and shown. When SUBSCRIBED, the status is shown as a toast. In ERROR or
	 * NOT_READY, the icon and overlay are hidden. Returns the state.
	 */
	private int subscribeAction()
	{
		boolean bOnline = ((GlobalVelrirel) getApplicationContext()).IsOnline();

		if( readyToPurchase == READY )
		{
			if(!bOnline)
			{
				showToast(getString(R.string.MSG_AFTER_SIGNIN_REQUEST));
				return readyToPurchase;
			}
			
			if( toastLayout.getVisibility() == View.VISIBLE )
			{
				(new Handler()).postDelayed(new Runnable() {public void run() { toastLayout.setVisibility(View.INVISIBLE); }}, 250);
				return readyToPurchase;
			}
			messageView.setText(getString(R.string.MSG_INAPP_REQUEST_MESSAGE));
			confirmButton.setVisibility(View.GONE);
			cancelImage.setVisibility(View.INVISIBLE);
			subscribeButton.setVisibility(View.VISIBLE);
			afterSubscribeButton.setVisibility(View.VISIBLE);
			toastLayout.setVisibility(View.VISIBLE);
		}
		else if( readyToPurchase == SUBSCRIBED)
		{
			showToast(String.format("%s %s", getString(R.string.MSG_CURRENT_SUBSCRIBE_STATUS_MESSAGE), getString(R.string.MSG_SUBSCRIPTION_CANCEL_MESSAGE)));
		}
		else
		{
			if(!BillingProcessor.isIabServiceAvailable(this) )
			{
				showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
			}
			channelFragment.getSubscribeIcon().setVisibility(View.INVISIBLE);
			toastLayout.setVisibility(View.INVISIBLE);
		}
		return readyToPurchase;
	}

	/**
	 * READY shows the subscriptions title and SUBSCRIBED shows the subscribed title; ERROR and
	 * NOT_READY hide the icon.
	 */
	private void setSubscribe()
	{
		Button subscribeIcon = channelFragment.getSubscribeIcon();

		int visStatus = View.INVISIBLE;
		if( readyToPurchase > 0 )
		{
			visStatus = View.VISIBLE;
			CommonVariables applicationContext = (CommonVariables) getApplicationContext();
			subscribeIcon.setText(getString(readyToPurchase == SUBSCRIBED ? R.string.TITLE_SUBSCRIBED : R.string.TITLE_SUBSCRIPTIONS));
		}
		subscribeIcon.setVisibility(visStatus);
	}
	
	public void refreshBillingSubscribe()
	{
		// Repeats the onBillingInitialized check, so a finished purchase flow updates the icon
		// without a new BillingProcessor.
		readyToPurchase = billingProcess.loadOwnedPurchasesFromGoogle() && billingProcess.isSubscribed(SUBSCRIPTION_ID) ? SUBSCRIBED : READY;
		
		Log.d("...........", String.format("setBillingProcess onBillingInitialized : %d", readyToPurchase));

		setSubscribe();

	}

	/**
	 * Read in setBillingProcess when the BillingProcessor is built.
	 */
	private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

	/**
	 * Maps a login result status from the confirm page to a message by LoginResult ordinal.
	 * INVALID_DESTINATIONID and INVALID_REQUEST share one message, and any other code keeps the
	 * auth-required text. The close button has no listener, so it only dismisses the dialog.
	 */
	private void ErrorLoginInit(int errorcode)
	{ 
		String warning = getString(R.string.AUTH_REQUIRED_MESSAGE);		// unexpected errors

		if( errorcode == LoginActivity.LoginResult.INVALID_DESTINATIONID.ordinal())
		{
			warning = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
		}
		else if( errorcode == LoginActivity.LoginResult.INVALID_PASSWORD.ordinal())
		{
			warning = getString(R.string.INVALID_PASSWORD_CONFIRM_MESSAGE);
		}
		else if( errorcode == LoginActivity.LoginResult.INVALID_REQUEST.ordinal())
		{
			warning = getString(R.string.INVALID_REQUEST_CONFIRM_MESSAGE);
		}
		else if( errorcode == LoginActivity.LoginResult.INVALID_LICENSE.ordinal())
		{
			warning = getString(R.string.INVALID_LICENSE_CONFIRM_MESSAGE);
		}
		
		new AlertDialog.Builder(OwnerContentActivity.this).setTitle(R.string.warning_title).setMessage(warning)
																					.setPositiveButton(R.string.close_title, null).show();

	}
}
