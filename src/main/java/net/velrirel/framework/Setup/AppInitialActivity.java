package net.velrirel.framework.Setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.story.recorder.R;

/**
 * Confirmation screen for resetting local storage. It performs no reset itself; it only reports
 * the user's choice back to the activity that started it.
 */
public class AppInitialActivity extends AppCompatActivity
{
    /**
     * 프로세스
     */
    private RestProgressBar mActivity;

    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private Button requestButton;

    /**
     * 경로 초기화
     */
    private void LocalStorageClear()
    {
        // The reset is reported only through the positive button. Cancel just closes the dialog,
        // so the activity stays open and no result is set.
        new AlertDialog.Builder(this).setTitle(getString(R.string.warning_title))
                .setMessage(getString(R.string.REGISTER_DATA_STORAGE_RESET)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        ResetAccount();
                    }
                }).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // 아무것도 안함
                    }
                })
                .show();
    }

    /**
     * 계정 초기화
     */
    private void ResetAccount()
    {
        // RESULT_OK is the only result this screen sets. Leaving by the home button finishes
        // without a result, so the caller gets RESULT_CANCELED and must not reset.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void displayInit()
    {
        Log.d("...........", String.format("WithgroupEditor %d", 0));
        mActivity = (RestProgressBar) findViewById(R.id.progress);

        titleView = (TextView) findViewById(R.id.gd_text);
        titleView.setText(getString(R.string.RESET_LOCAL_STORAGE));
        Log.d("...........", String.format("WithgroupEditor %d", 1));
        messageView = (TextView) findViewById(R.id.gd_message);
        messageView.setText(getString(R.string.HELP_LOCAL_STORAGE_INITIAL_MESSAGE));
        Log.d("...........", String.format("WithgroupEditor %d", 2));
        subMessageView = (TextView) findViewById(R.id.sub_message);
        Log.d("...........", String.format("WithgroupEditor %d", 4));
        requestButton = (Button) findViewById(R.id.requset_button);
        requestButton.setText(getString(R.string.RESET_LOCAL_STORAGE));
        requestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalStorageClear();
            }
        });
        Log.d("...........", String.format("WithgroupEditor %d", 10));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After the process is restored while the application is not loaded, the screen closes
        // before inflating its layout. The views and the app state it relies on would not be
        // ready.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }
        setContentView(R.layout.with_default_message_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        displayInit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true with no items inflated. The only action handled is the home (up) button
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
