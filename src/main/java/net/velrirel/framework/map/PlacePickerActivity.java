package net.velrirel.framework.map;

// Stands in for the map-based place picker, which needs a map service that can't be had here: the
// user types a place, the platform Geocoder finds it, and the result is returned as the picker
// returns it (address, latitude, longitude, and the file of a picture of the place; here a plain
// card with the address on it instead of a map).

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.velrirel.story.recorder.R;

public class PlacePickerActivity extends Activity {

    private EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchEdit = new EditText(this);
        searchEdit.setHint(R.string.place_autocomplete_search_hint);
        searchEdit.setSingleLine(true);
        layout.addView(searchEdit);
        Button searchButton = new Button(this);
        searchButton.setText(R.string.search_hint);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(searchEdit.getText().toString());
            }
        });
        layout.addView(searchButton);
        setContentView(layout);
    }

    private void search(final String query) {
        new Thread() {
            public void run() {
                Address found = null;
                try {
                    List<Address> addresses = new Geocoder(PlacePickerActivity.this).getFromLocationName(query, 1);
                    if (addresses != null && !addresses.isEmpty())
                        found = addresses.get(0);
                } catch (Exception e) {
                    found = null;
                }
                final Address address = found;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (address == null)
                            Toast.makeText(PlacePickerActivity.this, R.string.place_not_found, Toast.LENGTH_SHORT).show();
                        else
                            pick(query, address);
                    }
                });
            }
        }.start();
    }

    private void pick(String query, Address address) {
        String text = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
        File file = new File(getCacheDir(), "location.png");
        Bitmap card = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.rgb(0xE3, 0xEE, 0xDA));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        canvas.drawText(text, 16, 120, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Toast.makeText(this, R.string.place_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("filename", file.getAbsolutePath());
        data.putExtra("address", text);
        data.putExtra("latitude", address.getLatitude());
        data.putExtra("longitude", address.getLongitude());
        setResult(RESULT_OK, data);
        finish();
    }
}
