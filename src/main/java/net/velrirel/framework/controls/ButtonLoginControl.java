/*
 * Shows the user's round profile image with a login progress bar and runs a login through that
 * bar. init inflates the layout and loads storage settings. If the app is not initialized, it
 * tries to recover a nickname from the most recent dat file before preparing the bar. LoginConfirm
 * starts the login. Its callback stores the returned auth record in the application state and, on
 * connect status 0, records the domain and loads the nickname photo through NickImageSync. Most
 * image-setting paths and several statuses hide the progress bar afterwards.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.file.AttachmentImageLoader;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.LoadRequest;
import app.file.NickImageLoader;
import app.util.StringUtils;
import app.util.SyncListener;
import app.util.SyncRecord;
import app.auth.AuthRecord;
import net.velrirel.common.controls.AuthLoginProgressBar;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class ButtonLoginControl extends LinearLayout {
	private AuthLoginProgressBar loginControl;
	private CircularImageView userLoginView;
	/**
	 * Becomes true only after ResponseRecord has stored an auth record; LoginConfirm clears it.
	 */
	private boolean m_bAuthConfirm = false;
	private GlobalVelrirel appState;

	public ButtonLoginControl(Context context) {
		this(context, null);
	}

	public ButtonLoginControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setPaintBoarder(int r, int g, int b) {
	}
	/**
	 * Whatever bConfirm holds, the flag goes back to false until the callback confirms.
	 */
	public void LoginConfirm(boolean bConfirm) {
		m_bAuthConfirm = false;
		loginControl.startLogin(CommonVariables.DEFAULT_SERVICENAME, callback);
	}

	/**
	 * As a field initializer, this is assigned before init runs in the constructor.
	 */
	SyncListener callback = new SyncListener() {
		
		@Override
		public void ResponseRecord(SyncRecord ret, int gatewayCode) {
			
			Log.d("---------------", String.format("..DATABASE FULLNAME EXIST %s", "RESPONSE"));
			// The record must be an AuthRecord; any other SyncRecord type makes this cast throw.
			AuthRecord recObj = (AuthRecord)ret;
			appState.setAuthRecord(recObj, false);
			// Configures the stored record with the app's REST URL and leaves the other three
			// settings null.
			appState.getAuthRecord().configure(appState.m_szRestUrl, null, null, null);
			m_bAuthConfirm = true;
			
		}
		
		@Override
		public void connectStatus(int nStatus, int option) {
			Log.d(".............", String.format("REST INTERFACE %d -> %d", nStatus, option));
			// Status -1 and any unlisted value hide the bar, 1 shows it, 2 and 3 leave it as is,
			// and 0 goes on to load the profile image.
			switch(nStatus) {
				case -1:
					loginControl.setVisibility(View.INVISIBLE);
					break;
				case 0:
					appState.m_szDomain = loginControl.getUserDomain();
					
					NickImageSync();
					break;
				case 1:
					loginControl.setVisibility(View.VISIBLE);
					break;
				case 2:
				case 3:
					break;
				default:
					loginControl.setVisibility(View.INVISIBLE);
			}
		}
	};

	public void NickImageSync() {
		
		// This local shadows the field, but both come from the same application context.
		GlobalVelrirel appState = (GlobalVelrirel)getContext().getApplicationContext();
		
		// Without an auth record no image loads, but the progress bar is still hidden at the end.
		if ( appState.getAuthRecord() != null ) {
			int enabled = appState.getAuthRecord().imageSync;
				// An imageSync value above zero marks the request valid; otherwise the URL and
				// file name are still built from the nickname.
				boolean isValid = enabled > 0;
				String btnUrl = UrlBuilder.getPhotoUrl(CommonVariables.m_szNickName,
						enabled, false, getContext());
				String fileName = GlobalVelrirel.getStorageFilename(CommonVariables.m_szNickName);
				
				LoadRequest _req = new LoadRequest(btnUrl, fileName, enabled	, null, getContext(), R.drawable.user, isValid);
				_req.imageView = userLoginView;
				
				NickImageLoader _disp = new NickImageLoader( _req, false );
				_disp.setListener(syncBridge);
				Bitmap btnImg = null;
				// A positive request index loads by key, index and URL; otherwise the image loads
				// by key alone, with syncBridge as the listener in both cases.
				if ( _req.index > 0 ) {
					btnImg = _disp.loadNickImage(_req.key, _req.index, _req.url);
				} else {
					btnImg = _disp.loadByUrl(_req.key);
				}
				// A null bitmap returns here and leaves the progress bar as it is, unlike the
				// other paths.
				if ( btnImg == null ) {
					return;
				}
				BitmapDrawable d = new BitmapDrawable(getResources(), btnImg);
				
				userLoginView.setImageDrawable(d);
		}
		loginControl.setVisibility(View.INVISIBLE);
	}
	
	public CircularImageView getCircleButton() {
		return this.userLoginView;
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_round_login_control, this, true);

		userLoginView = (CircularImageView) findViewById(R.id.circularUserView);
		loginControl = (AuthLoginProgressBar) findViewById(R.id.login_control);
		appState = (GlobalVelrirel)getContext().getApplicationContext();
		// Storage is prepared and settings are read before IsInitialized is checked.
		appState.prepareStorage();
		appState.GetStorageSetting();
		if(!appState.IsInitialized()) {
			Log.d(".........", String.format(".....NICKNAME FIND : [%s]", (appState.IsInitialized() ? "true" : "false")));
			
			DocumentUrlBuilder builder = new DocumentUrlBuilder(appState, CommonVariables.DEFAULT_SERVICENAME); 
			// Takes the nickname of the most recent file with the dat extension under the path
			// from getStorageFilename(null).
			String nick = builder.GetRecentFileNickname(GlobalVelrirel.getStorageFilename(null), "dat");
			Log.d(".........", String.format(".....NICKNAME FIND : [%s]", nick));
			// An empty result leaves the settings unchanged; either way the settings are read
			// again afterwards.
			if(!StringUtils.isEmpty(nick)) {
				appState.SetStorageEditString("Nick", nick);
				appState.SetStorageEditBoolean("HelpCheck", true);
			}
			appState.GetStorageSetting();
		}
		
		Log.d("............", String.format("FULLNAME LOGIN INITIAL %s -> %s", appState.m_szFullName, CommonVariables.m_szNickName));
		loginControl.initForApp(CommonVariables.DEFAULT_SERVICENAME);
		
	}
	
	public void setImageFile(String path) {
		AttachmentImageLoader bim = new AttachmentImageLoader(this.getContext(), null);
		Bitmap bitmap = bim.loadPath(path);
		BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
		
		userLoginView.setImageDrawable(d);
		// A file image replaces the profile picture and ends the progress display.
		loginControl.setVisibility(View.INVISIBLE);
	}
	
	public void setImageResource(int resId) {
		// A throwaway ImageView resolves the resource into a drawable for the circular view; the
		// progress bar is left as it is.
		ImageView imageView = new ImageView(this.getContext());
		imageView.setImageResource(resId);
		userLoginView.setImageDrawable(imageView.getDrawable());
	}
	
	/**
	 * Only the two-argument selectView acts, by hiding the progress bar; the other callbacks do
	 * nothing, and IsLastItem always answers false.
	 */
	ItemCallback syncBridge = new ItemCallback() {
		@Override
		public void setChecked(CellTemplate cell, boolean bChecked) { }
		
		@Override
		public void selectView(View v) {}
		
		@Override
		public boolean IsLastItem(CellTemplate cell) { return false; }
		@Override
		public void selectView(View v, int nPost) {
			loginControl.setVisibility(View.INVISIBLE);
			Log.d("..............", String.format(".....SELECTED VIEW %d", nPost));
		}
	};

}
