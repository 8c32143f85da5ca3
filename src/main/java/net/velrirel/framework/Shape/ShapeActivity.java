/*
 * Hosts a shape editor made of a drawing fragment and an option fragment, with a bottom toolbar
 * that picks circle, polygon or line and opens a color picker. Option messages reach the activity
 * through a Handler given to the option fragment. Stroke and fill color requests open the picker
 * with that style, and all other messages pass on to the drawing fragment. The check action asks
 * the drawing fragment for the current shape's description, writes it to a temporary SVG file and
 * returns that file's path as the activity result.
 */
package net.velrirel.framework.Shape;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;

import net.velrirel.framework.CommonVariables;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.MenuIds;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ShapeActivity extends AppCompatActivity {

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity. It logs msg.what but dispatches on msg.arg1.
     */
    Handler optionHandler =  new Handler() {
        public void handleMessage(android.os.Message msg) {
            Log.d("##############", String.format("handleMessage : %d", msg.what));
            if (msg.arg1 == ShapeOptions.STROKE_COLOR) {
                openColorPicker(ShapeOptions.STROKE_COLOR);
            } else if (msg.arg1 == ShapeOptions.FILL_COLOR) {
                openColorPicker(ShapeOptions.FILL_COLOR);
            } else {
                // Any arg1 other than the two color styles goes to the drawing fragment, which
                // must already exist.
                contentFragment.optionHandler(msg);
            }
        }
    };

    private  Toolbar                bottomToolbar = null;
    private ShapeDrawerFragment     contentFragment = null;
    ShapeOptionFragment             optionFragment = null;
    private FrameLayout             optionFramelayout = null;
    private FrameLayout             optionContent = null;
    private  FrameLayout            optionTouch = null;
    /**
     * Style passed with each color change. The toolbar's color button reuses whatever style the
     * last handler request set, which starts at NONE.
     */
    private int                     shapeStyle = ShapeOptions.NONE;
    private final int               CONFIRM_CHECK = 1;
    /**
     * Last color picked, used as the picker's initial color; it starts at 0.
     */
    int                             tColor;

    /**
     * Each selector switches the drawing mode and records the matching shape type in the option
     * fragment, which is where confirmCheck and the color picker later read the type from.
     */
    private void circleSelector() {
        contentFragment.circleSelector();
        optionFragment.setShapeType(ShapeOptions.SHAPE_CIRCLE_TYPE);
    }

    private void ploygonSelector() {
        contentFragment.ploygonSelector();
        optionFragment.setShapeType(ShapeOptions.SHAPE_POLYGON_TYPE);
    }

    private void lineSelector() {
        contentFragment.lineSelector();
        optionFragment.setShapeType(ShapeOptions.SHAPE_LINE_TYPE);
    }

    /**
     * Toggles between VISIBLE and INVISIBLE, so the hidden panel keeps its layout space.
     */
    private void optionExpand() {
        if(optionContent.getVisibility() == View.VISIBLE) {
            optionContent.setVisibility(View.INVISIBLE);
        } else {
            optionContent.setVisibility(View.VISIBLE);
        }
    }

    private void contentInitial() {
        Log.d(".......", String.format("COMMIT CALLBACK2 %d", 2));
        contentFragment = new ShapeDrawerFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(WithNoteResourceIds.content_frame, contentFragment);
        transaction.commit();
    }

    private void  optionInitial() {
        optionFragment = new ShapeOptionFragment();
        optionFragment.setHandler(optionHandler);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(WithNoteResourceIds.option_drawer, optionFragment);
        transaction.commit();
    }

    private void setBottomMenuInitial() {
        bottomToolbar = findViewById(WithNoteResourceIds.bottom_toolbar);
        bottomToolbar.setTitle(null);
        bottomToolbar.inflateMenu(MenuIds.shape_make_menu);

        bottomToolbar.setOnMenuItemClickListener( new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == WithNoteResourceIds.lesson_menu) {
                    optionExpand();
                } else if (menuItem.getItemId() == WithNoteResourceIds.action_circle) {
                    circleSelector();
                } else if (menuItem.getItemId() == WithNoteResourceIds.action_color) {
                    openColorPicker();
                } else if (menuItem.getItemId() == WithNoteResourceIds.action_polygon) {
                    ploygonSelector();
                } else if (menuItem.getItemId() == WithNoteResourceIds.action_line) {
                    lineSelector();
                }

                // Returning false reports the click as unhandled, after the selected action has
                // already run.
                return false;
            }
        });
    }

    public void OpenLesson() {
        optionContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is restored but the application is not marked loaded, it closes at
        // once instead of rebuilding.
        if ((savedInstanceState != null) && (CommonVariables.IsApplicationLoaded != true)) {
            finish();
            return;
        }

        setContentView(R.layout.with_shape_make_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(StringResources.pushtalk));

        optionFramelayout = findViewById(WithNoteResourceIds.option_drawer);
        // The empty listener makes the drawer clickable, so taps on it are consumed instead of
        // passing to views underneath.
        optionFramelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        optionContent = findViewById(WithNoteResourceIds.option_layout);
        optionTouch = findViewById(WithNoteResourceIds.option_touch);
        optionTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionExpand();
            }
        });

        // The drawing fragment is created first because the handler and the toolbar actions call
        // into both fragments, and the option fragment is given the handler before it is
        // committed.
        contentInitial();
        optionInitial();
        setBottomMenuInitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id CONFIRM_CHECK is what onOptionsItemSelected matches to run confirmCheck.
        MenuItem confirmItem = menu.add(0, CONFIRM_CHECK, 0, "Check");
        confirmItem.setIcon(R.drawable.gd_action_bar_check);
        confirmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case CONFIRM_CHECK:
                confirmCheck();
                return  true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An empty description leaves the activity open with no result. Otherwise the path
     * Temporary/temporary.svg is resolved to a storage filename, created if absent, and
     * overwritten with the description in the platform default charset. Any exception is printed
     * and the method returns without a result; success returns the path in the filename extra with
     * RESULT_OK.
     */
    private void confirmCheck() {
        String description = contentFragment.getDescription(optionFragment.getShapeType());
        Log.d(".........", String.format("CONTENT : %s", description));
        if (description.length() > 0) {
            String filename = String.format("%s/temporary.svg", "Temporary");
            filename = net.velrirel.framework.BasicApplication.getStorageFilename(filename);
            File svgFile = new File(filename);

            try {
                svgFile.createNewFile();

                byte[] desc = description.getBytes();

                FileOutputStream bos = new FileOutputStream(svgFile);
                bos.write(desc, 0, desc.length);
                bos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("filename", filename);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Returns the JSON description itself in the Description extra instead of a file, again only
     * when it is non-empty.
     */
    private void confirmJsonCheck() {
        String description = contentFragment.getJsonDescription(optionFragment.getShapeType());
        Log.d(".........", String.format("CONTENT : %s", description));
        if (description.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("Description", description);
            setResult(RESULT_OK, intent);

            finish();
        }
    }


    /**
     * OK stores the color in tColor and applies it to both fragments with the current shape type
     * and shapeStyle; cancel changes nothing.
     */
    public void openColorPicker() {
        Log.d("##############", String.format("openColorPicker : %d", 1));
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, tColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // leave this doing nothing
            }

            @Override
            public void onOk(final AmbilWarnaDialog dialog, final int color) {
                tColor = color;
                optionFragment.setColor(optionFragment.getShapeType(), shapeStyle, color);
                contentFragment.setColor(
                        optionFragment.getShapeType(),
                        shapeStyle, color);
            }
        });

        dialog.show();
    }

    /**
     * Sets the style before opening the picker so its OK handler uses it. For example, FILL_COLOR
     * followed by OK with color c calls setColor(type, FILL_COLOR, c) on both fragments, and the
     * style stays FILL_COLOR for later toolbar color picks.
     */
    public void openColorPicker(final int style) {
        Log.d("##############", String.format("openColorPicker : %d", 0));
        shapeStyle = style;
        openColorPicker();
    }
}
