/*
 * Lets the user pick photos and returns their paths to the calling activity. A grid shows either
 * every image in the MediaStore or the contents of one folder under external storage, and the
 * action-bar toggle switches between the two. Both loaders fill one shared backing list through an
 * ItemAdapter. Tapping a photo adds it to or removes it from an ordered selection. Tapping a
 * folder reloads the grid for that folder. The check menu item joins the selected paths into the
 * "FILES" result extra and finishes.
 */
package net.velrirel.framework.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.util.FolderKey;
import app.mail.activesync.attachment.Attachment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.RestProgressBar;
import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.framework.items.GalleryFolderItem;
import net.velrirel.framework.items.GalleryItem;
import net.velrirel.framework.itemview.GalleryItemView;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class PhotoPickerActivity extends AppCompatActivity {

    private ToggleIconTextView toggleIcon;
    private GridView gridView;
    private RestProgressBar mActivity;
    private ItemAdapter recordAdapter;

    private Handler handler;

    /**
     * Photos in the order they were picked; the position here matches each item's pick number.
     */
    private List<CellTemplate> selectedItems;
    /**
     * Backing list shared by every ItemAdapter the activity creates, so replacing the adapter
     * keeps the same storage.
     */
    private List<CellTemplate> arItem;

    private int checkCount = 0;

    // gallery folder view
    //
    private String pathCurrent;
    /**
     * Folder entry last opened in folder mode; null means the storage root, and switching modes
     * with the toggle resumes from here.
     */
    private Attachment currentRecord = null;

    /**
     * Levels below the storage root for the folder shown; 0 is the root, where no parent entry is
     * listed.
     */
    private int pathDepth = 0;
    /**
     * Next insert position for folder entries, so folders stay ahead of photos in listing order;
     * it must be reset before each folder load.
     */
    private int directoryCount = 0;
    private int fileCount = 0;

    private boolean waiting = false;
    private ProgressDialog waitDialog;

    /**
     * Turns one File into an Attachment and adds it to the grid. Directories become folder
     * entries. Files are added only when they have a photo extension and a MediaStore _ID for that
     * exact path.
     */
    private void GetDocumentRecord(File file, int level, boolean isParent) {
        Attachment record = new Attachment();
        record.inline = (file.isDirectory());
        record.contentId = isParent ? getString(StringResources.PARENT_FOLDER_TITLE) : file.getName();
        record.size = file.length();
        record.fileName = file.getPath();
        file.isHidden();
        record.m_key.parentId = file.getParent();
        record.m_key.serverId = file.getAbsolutePath();
        // Type 1 marks the "parent folder" entry, which is built from the current folder itself;
        // runGalleryFolderPhotos uses it to step up a level.
        record.m_key.type = isParent ? 1 : 0; // parent item
        // Depth this entry leads to; a child of a depth-0 folder gets 1.
        record.method = level;

        if (record.inline) { // folder
            // insert at directoryCount, not add: with two folders already listed the third goes to
            // index 2, ahead of every photo appended after them.
            recordAdapter.insert(createFolderItem(record), directoryCount++);

        }
        else {
            int lastDot = file.getName().lastIndexOf('.');
            // Skips names with no dot (lastIndexOf gives -1) and names whose only dot is the first
            // character (index 0), such as ".nomedia".
            if (lastDot <= 0)
                return;

            String ext = file.getName().substring(lastDot + 1).toUpperCase();
            if (IsPhoto(ext)) {
                String path = file.getAbsolutePath();
                String[] projection = {MediaStore.Images.Media._ID};
                ContentResolver contentResolver = getContentResolver();
                // Looks up the image row whose _data column equals this path; files the MediaStore
                // has not indexed produce no row and are left out.
                Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", new String[]{path}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long Id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        insertRecord(record.m_key.serverId, Id);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Exact match against six upper-case extensions; the caller upper-cases first, so "jpg" and
     * "Jpg" both pass.
     */
    private boolean IsPhoto(String ext) {
        return (ext.compareTo("JPG") == 0 || ext.compareTo("JPEG") == 0 || ext.compareTo("BMP") == 0 ||
                ext.compareTo("GIF") == 0 || ext.compareTo("WEBP") == 0 || ext.compareTo("PNG") == 0);
    }

    /**
     * Clears the flag that keeps the WaitStart thread looping and closes the dialog; it does
     * nothing while no dialog was ever created.
     */
    private void WaitEnd() {
        if (waitDialog != null) {
            waiting = false;
            waitDialog.dismiss();
        }
    }

    /**
     * Shows the wait dialog through the handler, then polls every 100 ms until WaitEnd clears the
     * flag.
     */
    private void WaitStart() {
        waiting = true;

        Thread thread = new Thread() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        waitProgress();
                    }
                });

                while (waiting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }

    private void addItem(GalleryItem item) {
        selectedItems.add(item);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Parent entries (type 1) get the parent-folder icon and all others the files icon; the
     * Attachment is kept as the tag so a click can navigate.
     */
    private GalleryFolderItem createFolderItem(Attachment record) {
        GalleryFolderItem item = new GalleryFolderItem(record.contentId,
                (record.m_key.type == 0) ? R.drawable.icon_blue_files :
                        R.drawable.icon_blue_parent_folder
        );
        item.enabled = true;
        item.setTag(record);
        return item;
    }

    /**
     * Lists pathCurrent: first the parent entry when below the root, then each child at one level
     * deeper. It then refreshes the grid and hides the progress bar.
     */
    private void getGalleryFolderPhotos() {
        File fi = new File(pathCurrent);
        // The parent entry is built from the current folder, so its parentId is the folder one
        // level up.
        if (this.pathDepth > 0)
            GetDocumentRecord(fi, this.pathDepth, true); // parent

        File[] lFile = fi.listFiles();
        // listFiles returns null for unreadable folders
        if (lFile != null) {
            for (File file : lFile) {
                GetDocumentRecord(file, this.pathDepth + 1, false);
            }
        }

        recordAdapter.notifyDataSetChanged();
        mActivity.setVisibility(View.INVISIBLE);

    }

    /**
     * Loads every external image, walking the cursor from last to first over an _ID-ascending
     * sort. The highest _ID is shown first.
     */
    private void getGalleryPhotos() {
        long Id = 0;
        String filePath;
        Log.d("................", String.format("IMAGE INDEX %s", "getGalleryPhotos"));
        try {
            final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            final Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media._ID);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                cursor.moveToLast();
                do {
                    filePath = cursor.getString(dataColumnIndex);
                    Id = cursor.getLong(columnIndex);
                    insertRecord(filePath, Id);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        recordAdapter.notifyDataSetChanged();
        mActivity.setVisibility(View.INVISIBLE);
    }

    private void insertRecord(String filePath, long Id) {
        GalleryItem item = new GalleryItem(filePath, Id);
        Log.d("................", String.format("IMAGE INDEX %s %d", filePath, Id));
        item.enabled = true;
        // The path is the tag; selectedItems() reads the path back from the item's filename when
        // building the result.
        item.setTag(filePath);
        recordAdapter.add(item);
    }

    /**
     * Unchecked toggle means picture mode. The toggle text always names the other mode, so
     * pressing it states where it leads.
     */
    private void loadToggleClick() {
        if (!toggleIcon.ToggleButton().isChecked()) {
            getSupportActionBar().setTitle(StringResources.TITLE_PICTURE_SELECTOR);
            toggleIcon.SetText(getString(StringResources.TITLE_FOLDER_SELECTOR));
            runGalleryPhotos(true);

        }
        else {
            getSupportActionBar().setTitle(StringResources.TITLE_FOLDER_SELECTOR);
            toggleIcon.SetText(getString(StringResources.TITLE_PICTURE_SELECTOR));
            // Folder mode resumes at the last opened folder, or at the root when none was opened.
            runGalleryFolderPhotos(currentRecord, true);
        }
    }

    /**
     * Drops a pick and renumbers the later ones. With picks 1, 2 and 3, releasing 2 clears that
     * item and makes 3 become 2, so numbers stay gap-free.
     */
    private void releaseItem(GalleryItem item) {
        GalleryItem cr;
        int i, j, remv;
        Log.d("......", String.format("SELECT ITEM COUNT : %d", selectedItems.size()));
        remv = -1; // no delete item

        for (i = 0; i < selectedItems.size(); i++) {
            cr = (GalleryItem) selectedItems.get(i);
            Log.d("......", String.format("SELECT ITEM : %d %d", cr.order, item.order));
            if (cr.order == item.order) { // delete
                cr.order = 0;
                cr.checked = false;
                remv = i;
            }
            else {
                if (cr.order > item.order) {
                    j = cr.order - 1;
                    cr.order = j;
                }
            }
        }

        if (remv >= 0)
            selectedItems.remove(item);
        recordAdapter.notifyDataSetChanged();
    }

    /*
     * ##############################     thread    ##################################
     * */
    private void runGalleryFolderPhotos(Attachment item, boolean init) {
        recordAdapter.clear();
        recordAdapter.notifyDataSetChanged();
        // A fresh adapter over the same arItem list replaces the old one before loading.
        recordAdapter = new ItemAdapter(this, arItem);
        gridView.setAdapter(recordAdapter);

        mActivity.setVisibility(View.VISIBLE);
        currentRecord = item;

        // load folder photos
        directoryCount = 0; // reset directory number
        if (currentRecord == null) {
            pathCurrent = Environment.getExternalStorageDirectory().toString();
            pathDepth = 0;
        }
        else {
            FolderKey key = currentRecord.m_key;
            if (key.type == 0) {
                pathCurrent = key.serverId;
                pathDepth = currentRecord.method;
            }
            else {
                pathCurrent = key.parentId;
                pathDepth = currentRecord.method - 1;
            }
        }

        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                // handler was created on the main thread in onCreate, so getGalleryFolderPhotos
                // runs there, not on this thread.
                handler.post(new Runnable() {
                    public void run() {
                        getGalleryFolderPhotos();
                    }
                });

                // Quitting before loop() makes loop() return at once, so the thread ends after
                // posting.
                Looper.myLooper().quit();
                Looper.loop();
            }
        };

        thread.start();
    }

    private void runGalleryPhotos(boolean newAdapter) {
        mActivity.setVisibility(View.VISIBLE);
        recordAdapter.clear();
        recordAdapter.notifyDataSetChanged();

        // onCreate passes false because its adapter is already attached; the toggle passes true to
        // attach a fresh one.
        if (newAdapter) {
            recordAdapter = new ItemAdapter(this, arItem);
            gridView.setAdapter(recordAdapter);
        }

        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    public void run() {
                        getGalleryPhotos();
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();
            }
        };

        thread.start();
    }

    // ===========================================================================

    private void selectedItems() {
        GalleryItem item;

        waitProgress();
        String strFiles = "";
        for (int i = 0; i < selectedItems.size(); i++) {
            item = (GalleryItem) selectedItems.get(i);
            if (i > 0)
                strFiles += ";";
            strFiles += item.filename;
        }

        Log.d(".........", String.format("FILES: %s", strFiles));
        Intent intent = new Intent();
        intent.putExtra("FILES", strFiles);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void waitProgress() {
        waitDialog = new ProgressDialog(this);

        waitDialog.setMessage(getString(StringResources.MSG_PROGRESS_WAIT));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restore after the app's shared state was lost closes the picker instead of rebuilding
        // it.
        if (savedInstanceState != null && !CommonVariables.IsApplicationLoaded) {
            finish();
            return;
        }

        int selectType = 0;
        Log.d("...........", String.format("PhotoPickerActivity : %d", selectType));

        setContentView(R.layout.with_photo_picker_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        selectedItems = new ArrayList<CellTemplate>();
        arItem = new ArrayList<CellTemplate>();
        recordAdapter = new ItemAdapter(this, arItem);
        mActivity = (RestProgressBar) findViewById(WithNoteResourceIds.progress);

        gridView = (GridView) findViewById(WithNoteResourceIds.grid_view);
        gridView.setAdapter(recordAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("...........", String.format("SELECT ITEM : %d", position));
                onListItemClick((GridView) parent, view, position, id);
            }
        });

        // The handler must exist before runGalleryPhotos, whose thread posts to it.
        handler = new Handler();
        runGalleryPhotos(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 4 holds the mode toggle; id 18 is the confirm action handled in
        // onOptionsItemSelected.
        MenuItem pickerItem = menu.add(Menu.NONE, 4, Menu.NONE, getString(StringResources.TITLE_PICTURE_SELECTOR));
        pickerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The toggle is built only once, so a rebuilt menu keeps its state and listener.
        if (toggleIcon == null) {
            toggleIcon = new ToggleIconTextView(this);
            pickerItem.setActionView(toggleIcon);
            toggleIcon.ToggleButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadToggleClick();
                }
            });

            getSupportActionBar().setTitle(StringResources.TITLE_PICTURE_SELECTOR);
            toggleIcon.SetText(getString(StringResources.TITLE_FOLDER_SELECTOR));
        }

        MenuItem item = menu.add(Menu.NONE, 18, Menu.NONE, getString(StringResources.select_title));
        item.setIcon(R.drawable.gd_action_bar_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public void onDestroy() {
        // Closes any open wait dialog before the activity goes away.
        WaitEnd();
        super.onDestroy();
    }

    /**
     * Photos toggle selection and folders navigate; other item types are ignored.
     */
    protected void onListItemClick(GridView l, View v, int position, long id) {

        // getting listview values
        CellTemplate r = (CellTemplate) l.getAdapter().getItem(position);

        if (r instanceof GalleryItem) {
            GalleryItem item = (GalleryItem) r;
            GalleryItemView view = (GalleryItemView) v;

            Log.d("...........", String.format("SELECT ITEM : %d", position));

            if (item.checked) {
                releaseItem(item);
            }
            else {
                // The new pick number is one past the current count, so the third pick shows 3; it
                // matches its index after addItem.
                view.setChecked(selectedItems.size() + 1);
                addItem(item);
            }
        }
        else if (r instanceof GalleryFolderItem) {
            Attachment t = (Attachment) r.getTag();
            runGalleryFolderPhotos(t, false);
        }
    }

    // Menu
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Confirm: return the selection to the caller.
            case 18:
                this.selectedItems();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
