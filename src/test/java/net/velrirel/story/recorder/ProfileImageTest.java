package net.velrirel.story.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageTest {

    @Test
    public void aPhotoFromTheCameraIsCroppedSquareAndBecomesTheProfileImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CommonVariables.IsApplicationLoaded = true;
        StoryRecorderMainActivity home = Robolectric.buildActivity(StoryRecorderMainActivity.class).setup().get();

        home.loginButton.getCircleButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("net.velrirel.story.recorder.camera", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new java.io.File(home.tempImagePath));
        long photoLength = new java.io.File(home.tempImagePath).length();
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(home.tempImagePath, crop.getStringExtra("filename"));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(cropper).clickMenuItem(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        String cropped = shadowOf(cropper).getResultIntent().getStringExtra("filename");
        assertFalse(new java.io.File(cropped).exists());
        assertTrue(new java.io.File(home.tempImagePath).length() != photoLength);
        assertNotNull(home.loginButton.getCircleButton().getDrawable());
    }
}
