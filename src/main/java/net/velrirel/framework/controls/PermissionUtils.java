package net.velrirel.framework.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.velrirel.story.recorder.R;

/**
 * Runtime permissions. Every request uses request code 2, the only code the screens'
 * onRequestPermissionsResult act on.
 */
public class PermissionUtils {

	public static final int REQUEST_CODE = 2;

	public static boolean checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity, String permission) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
	}

	/**
	 * Called when a permission was refused: tells the user and offers the app's settings page,
	 * where the permission can still be granted.
	 */
	public static void shouldShowRequestPermissionRationale(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.permission_denied_message)
				.setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
