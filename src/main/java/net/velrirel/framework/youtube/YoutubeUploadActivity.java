/*
 * Hosts a YoutubeUploadFragment in the content frame and passes a successful upload result back to
 * its caller. onCreate builds the layout and installs a new fragment. When the activity is
 * recreated from saved state while CommonVariables.IsApplicationLoaded is false, it finishes at
 * once instead. A RESULT_OK with request code 24 is forwarded with its data and closes the
 * activity; the home button also closes it, and menu item 12 asks the fragment to navigate.
 */
package net.velrirel.framework.youtube;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import net.velrirel.framework.CommonVariables;
import net.velrirel.story.recorder.R;

public class YoutubeUploadActivity extends AppCompatActivity
{
	private LinearLayout contentLinearLayout;
	private YoutubeUploadFragment videoFragment;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
    }	
	
	/**
	 * Creates a new fragment and replaces whatever is in content_frame, so a fragment restored by
	 * the framework is swapped out on recreation too.
	 */
	private void contentInitial()
	{
		videoFragment = new YoutubeUploadFragment();		
		
		FragmentTransaction fractions = getSupportFragmentManager().beginTransaction();
		
		fractions.replace(R.id.content_frame, videoFragment);
		fractions.commit();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		Log.d("********",String.format("**...onActivityResult GENERAL %d %d %d %d", resultCode, RESULT_OK, requestCode, 24));
		
		// handle activity results
		if(resultCode == RESULT_OK && requestCode == 24)
		{
			setResult(RESULT_OK, data);
			finish();
		}	
	}			

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null) && (CommonVariables.IsApplicationLoaded == false))
		{
			finish();
			return;
		}	

		setContentView(R.layout.with_local_board_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		contentLinearLayout = (LinearLayout)findViewById(R.id.content_frame);
		contentInitial();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        return true;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
            case 12:
            {
            	// videoFragment is set only in contentInitial, so this depends on onCreate having
            	// reached that call.
            	videoFragment.CreateNavigate();
            	
            	return true; 
            }
            
            case android.R.id.home: 
            {
            	finish();
            	
            	return true; 
            }
	    }	
	    
	    return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onPause() 
	{
        super.onPause();
	}  

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
        super.onResume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	} 	
}
