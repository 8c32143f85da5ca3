package net.velrirel.framework.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.StringUtils;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.story.recorder.R;

/**
 * Crops the image named by the "filename" extra to its centred square and returns the new file
 * under "filename" with RESULT_OK. Without the extra the user first picks an image. Back cancels.
 */
public class CropImageActivity extends AppCompatActivity {
    private static final int PICK_IMAGE = 1;
    private static final int MAX_SIZE = 512;

    private ImageView preview;
    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(preview);

        String filename = getIntent().getStringExtra("filename");
        if (StringUtils.isEmpty(filename)) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        } else {
            showImage(filename);
        }
    }

    private void showImage(String filename) {
        source = BitmapFactory.decodeFile(filename);
        if (source == null) {
            Toast.makeText(this, "...Unknown path", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        preview.setImageBitmap(source);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE)
            return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            showImage(copyToStorage(data.getData()));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private String copyToStorage(Uri uri) throws IOException {
        File file = new File(BasicApplication.getStorageFilename(BasicApplication.DEFAULT_TEMPORARY), "crop_source");
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        return file.getAbsolutePath();
    }

    /**
     * The centred square of the image, at most MAX_SIZE pixels on a side.
     */
    static Bitmap cropSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return side > MAX_SIZE ? Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true) : square;
    }

    private void saveCrop() {
        File file = new File(BasicApplication.getStorageFilename(CommonVariables.DEFAULT_IMAGE_CROP),
                String.format("crop_%d.jpg", System.currentTimeMillis()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            cropSquare(source).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("filename", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save && source != null) {
            saveCrop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
